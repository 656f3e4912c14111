package de.tortavex.trafficos.device.api;

import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;

import java.util.Date;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface for devices.
 */
@ProviderType
public interface DevicesService {

    /**
     * Returns all active devices (running).
     *
     * @return the active devices
     */
    public List<Device> getActiveDevices();

    /**
     * Returns all devices.
     *
     * @return the all devices
     */
    public List<Device> getAllDevices();

    /**
     * Returns a device by it's id.
     *
     * @param id the device id
     * @return the device
     */
    public Device getDeviceById(String id);

    /**
     * Updates the device.
     *
     * @param device the device
     * @return the updated device
     */
    public Device updateDevice(Device device);

    /**
     * Removes a device.
     *
     * @param id the device id
     */
    public void removeDevice(String id);

    /**
     * Updates the configuration of a device.
     *
     * @return the device configuration
     */
    public DeviceConfiguration updateDeviceConfiguration(String deviceId, DeviceConfiguration configuration);

    /**
     * Update device information.
     *
     * @param information the information
     * @return the device information
     */
    public DeviceInfo updateDeviceInformation(String deviceId, DeviceInfo information);

    /**
     * Returns the current configuration of the device.
     *
     * @return the configuration
     */
    public DeviceConfiguration getCurrentConfiguration(String deviceId);

    /**
     * Returns all configurations for the device.
     *
     * @return the configurations
     */
    public List<DeviceConfiguration> getConfigurations(String deviceId);

    /*Device/App Control*/

    /**
     * Returns {@code true} if the device is running, {@code false} otherwise.
     *
     * @return the boolean
     */
    public boolean isRunning(String deviceId);

    /**
     * Starts a device.
     *
     * @throws DeviceException if there is an error
     */
    public void startDevice(String deviceId) throws DeviceException;

    /**
     * Stops a device.
     *
     * @throws DeviceException if there is an error
     */
    public void stopDevice(String deviceId) throws DeviceException;

    /*Device Data*/

    /**
     * Returns data for a device.
     *
     * @param startDate the start date
     * @param endDate   the end date
     * @return the data entries
     */
    public List<DataEntry> getDataEntries(String deviceId, Date startDate, Date endDate);
}
