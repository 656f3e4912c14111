package de.tortavex.trafficos.device.api;

import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;

import java.util.Date;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * OSGi provider type: the providing bundle implements it and other bundles only call it, so
 * methods can be added in a minor version without breaking callers.
 */
@ProviderType
public interface DeviceService {

    /**
     * Format template taking one argument; String.format(TOPIC_DEVICE, "a1") gives "device/a1",
     * while publishing it unformatted sends the literal %s.
     */
    String TOPIC_DEVICE = "device/%s";
    /**
     * These three topics have no placeholder and are used exactly as written.
     */
    String TOPIC_DEVICE_UPDATE = "device/topic/update";
    String TOPIC_DEVICE_REMOVE = "device/topic/remove";
    String TOPIC_DEVICE_LIFECYCLE = "device/topic/lifecycle";


    /**
     * Property keys are matched by exact name, so publishers and listeners should both use these
     * constants rather than literals.
     */
    String PROP_DEVICE_ID = "deviceId";
    String PROP_DEVICE_STATUS = "deviceStatus";

    //data entry
    String TOPIC_DATA_ENTRY = "dataEntry/%s";
    /**
     * Each data entry template takes one argument; their first segments differ, so no argument
     * makes two of them produce the same topic.
     */
    String TOPIC_ALL_DATA_ENTRY = "allDataEntry/%s";
    String TOPIC_CHANGE_DATA_ENTRY = "changedDataEntry/%s";
    /**
     * No placeholder, unlike the data entry templates above.
     */
    String TOPIC_DEVICE_ALL_ENTRIES = "device/topic/all/entries";

    //custom key for dataentry
    String PROP_DATA_ENTRY = "device.dataEntry";

    //custom key for cyclecounter
    String PROP_CYCLE_COUNTER = "device.cycleCounter";

    /**
     * Returns the current status of the device
     *
     * @return the current device status
     */
    LifeCycleDeviceType getStatus();

    /**
     * Returns the device with its data.
     *
     * @return the device
     */
    Device getDevice();

    /**
     * Returns the device id associated with this service.
     *
     * @return The unique device identifier.
     */
    String getDeviceId();

    /**
     * Initializes the device.
     *
     * @param resetDevice If true, resets the device.
     * @param start       If true, starts the device after initialization.
     * @throws DeviceException is thrown when a service error occurs.
     */
    void initialize(boolean resetDevice, boolean start) throws DeviceException;

    /**
     * Updates metadata of an existing device.
     *
     * @param device the device entity to update
     * @return the updated device entity
     */

    Device updateDevice(Device device);

    /**
     * Updates the configuration of a specific device.
     *
     * @param configuration the new configuration to set for the given device
     * @return the updated configuration
     */
    DeviceConfiguration updateDeviceConfiguration(DeviceConfiguration configuration);


    /**
     * Updates the information of a specific device.
     *
     * @param deviceInfo the new info to set for the given device
     * @return the updated device information
     */
    DeviceInfo updateDeviceInformation(DeviceInfo deviceInfo);

    /**
     * Retrieves the configuration of a specific device.
     *
     * @return the configuration for the given device
     */
    DeviceConfiguration getConfiguration();

    /**
     * Retrieves the configurations of a specific device.
     *
     * @return the configurations for the given device
     */
    List<DeviceConfiguration> getConfigurations();


    /**
     * Checks if a device is currently running.
     *
     * @return true if the device is running, false otherwise
     */
    boolean isRunning();

    /**
     * Starts a specific device.
     *
     * @return true if the device started successfully, false otherwise
     */
    boolean startDevice() throws DeviceException;

    /**
     * Stops a specific device.
     *
     * @return true if the device was stopped successfully, false otherwise
     */
    boolean stopDevice() throws DeviceException;

    /**
     * Retrieves all DataEntry objects assigned to the specified device between two dates.
     *
     * @param startDate the start date
     * @param endDate   the end date
     * @return a list of DataEntry instances
     */
    List<DataEntry> getDataEntries(Date startDate, Date endDate);

    /**
     * Retrieves the current DataEntry for the specified device and date.
     *
     * @param today the date to look up
     * @return the matching DataEntry
     */
    DataEntry getCurrentDataEntry(Date today);
}
