package de.tortavex.trafficos.device.api;

import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marked as a provider type, so bundles that only call this interface stay compatible when methods
 * are added; only implementers must change.
 */
@ProviderType
public interface DeviceService {

    /**
     * Format pattern with a single %s placeholder, to be filled with String.format before it is
     * used as a topic.
     */
    String TOPIC_DATA_ENTRY = "dataEntry/%s";
    String PROP_DATA_ENTRY = "device.dataEntry";
    String PROP_CYCLE_COUNTER = "device.cycleCounter";

    /**
     * return the associated device
     *
     * @return Current device
     */
    Device getDevice();

    /**
     * update device information
     * @param deviceDto device information
     * @return updated device
     */
    Device updateDevice(Device deviceDto);

    /**
     * update device configuration
     * @param deviceConfigurationDto configuration
     * @return updated config
     */
    DeviceConfiguration updateDeviceConfiguration(DeviceConfiguration deviceConfigurationDto);

    /**
     * update device information
     * @param deviceInfoDto information
     * @return updated info
     */
    DeviceInfo updateDeviceInformation(DeviceInfo deviceInfoDto);

    /**
     * return the available device configuration information
     * @return configuration List
     */
    List<DeviceConfiguration> getConfigurations();

    boolean isRunning();

    void startDevice() throws DeviceException;

    void stopDevice() throws DeviceException;
}
