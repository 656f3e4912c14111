package de.tortavex.trafficos.device.api;

import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;

import java.util.Date;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface for devices.
 */
@ProviderType
public interface DeviceService {

    /**
     * A format pattern with one %s slot, meant for String.format rather than direct use;
     * String.format(TOPIC_DEVICE, "d7") yields "device/d7".
     */
    public static final String TOPIC_DEVICE = "device/%s";
    /**
     * A fixed topic with no placeholder. It shares the "device/" prefix with TOPIC_DEVICE, so
     * anything matching topics by that prefix also catches update events.
     */
    public static final String TOPIC_DEVICE_UPDATE = "device/topic/update";
    /**
     * A fixed topic with no placeholder. Like the update topic, it starts with "device/", so
     * prefix-based matching cannot tell it apart from per-device topics.
     */
    public static final String TOPIC_DEVICE_REMOVE = "device/topic/remove";

    /**
     * This is the property key itself, not a device id value.
     */
    public static final String PROP_DEVICE_ID = "device.prop.id";

    /**
     * Returns the activation type which represents the current status of the device.
     *
     * @return the type
     */
    public DeviceActivationType getStatus();

    /*Device Data*/

    /**
     * Returns the device.
     *
     * @return the device
     */
    public Device getDevice();

    /**
     * Returns the device id.
     *
     * @return the device id
     */
    public String getDeviceId();

    /**
     * Updates the whole device.
     *
     * @param device the device
     * @return the updated device
     */
    public Device updateDevice(Device device);

    /*Device Configuration*/

    /**
     * Updates the configuration of a device.
     *
     * @param configuration the configuration
     * @return the updated configuration
     */
    public DeviceConfiguration updateDeviceConfiguration(DeviceConfiguration configuration);

    /**
     * Updates the device information.
     *
     * @param information the information
     * @return the updated information
     */
    public DeviceInfo updateDeviceInformation(DeviceInfo information);

    /**
     * Returns the current configuration of the device.
     *
     * @return the configuration
     */
    public DeviceConfiguration getConfiguration();

    /**
     * Returns all configurations for the device.
     *
     * @return the configurations
     */
    public List<DeviceConfiguration> getConfigurations();

    /*Device/App Control*/

    /**
     * Returns {@code true} if the device is running, {@code false} otherwise.
     *
     * @return the boolean
     */
    public boolean isRunning();

    /**
     * Starts a device.
     *
     * @throws DeviceException if there is an error
     */
    public void startDevice() throws DeviceException;

    /**
     * Stops a device.
     *
     * @throws DeviceException if there is an error
     */
    public void stopDevice() throws DeviceException;

    /*Device Data*/

    /**
     * Returns data for a device.
     *
     * @param startDate the start date
     * @param endDate   the end date
     * @return the data entries
     */
    public List<DataEntry> getDataEntries(Date startDate, Date endDate);
}
