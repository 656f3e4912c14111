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
 * OSGi provider type: the providing bundle implements it and other bundles only call it. Adding a
 * method is therefore a minor package version change that callers tolerate but every
 * implementation must follow. DeviceService covers the single device whose id it returns from
 * getDeviceId. This interface covers all devices, so each per-device operation from DeviceService
 * appears here with a leading deviceId parameter. When either interface gains or changes an
 * operation, keep the two in step. Some names differ between them. getConfiguration and initialize
 * there correspond to getCurrentConfiguration and initializeDevice here. This interface also adds
 * getActiveDevices, getAllDevices, getDeviceById and removeDevice, which have no per-device
 * counterpart.
 */
@ProviderType
public interface DevicesService {
    /**
     * Fixed topic with no placeholder, used unformatted. It is a separate string from
     * DeviceService.TOPIC_DEVICE_LIFECYCLE and from the fixed device/topic/ topics. Because topics
     * are matched as strings, a listener registered for one of them does not receive events posted
     * on another.
     */
    String TOPIC_DEVICE_STATUS = "device/status";


    /**
     * Retrieves all active devices.
     *
     * @return a list of active {@link Device} objects
     */
    List<Device> getActiveDevices();


    /**
     * Retrieves all devices.
     *
     * @return a list of all devices
     */
    List<Device> getAllDevices();

    /**
     * Returns the current status of the device.
     *
     * @param deviceId the ID of the device for which the status is to be returned
     * @return the current device status
     */
    LifeCycleDeviceType getStatus(String deviceId);


    /**
     * Returns a device by its unique identifier.
     *
     * @param deviceId the ID of the device to retrieve
     * @return the corresponding {@link Device} instance
     */
    Device getDeviceById(String deviceId);

    /**
     * Updates metadata of an existing device.
     *
     * @param device the device entity to update
     * @return the updated device entity
     */
    Device updateDevice(Device device);

    /**
     * Removes a device by its unique identifier.
     *
     * @param deviceId the ID of the device to remove
     */
    void removeDevice(String deviceId);

    /**
     * Updates the configuration of a specific device.
     *
     * @param deviceId      the ID of the device whose configuration is to be updated
     * @param configuration the new configuration to set for the given device
     * @return the updated configuration
     */
    DeviceConfiguration updateDeviceConfiguration(String deviceId, DeviceConfiguration configuration);

    /**
     * Updates the information of a specific device.
     *
     * @param deviceId   the ID of the device whose information is to be updated
     * @param deviceInfo the new device information to set for the given device
     * @return the updated device information
     */
    DeviceInfo updateDeviceInformation(String deviceId, DeviceInfo deviceInfo);


    /**
     * Retrieves the  current (active) configuration of a specific device.
     *
     * @param deviceId the ID of the device whose configuration is requested
     * @return the configuration for the given device
     */
    DeviceConfiguration getCurrentConfiguration(String deviceId);

    /**
     * Retrieves the configurations of a specific device.
     *
     * @param deviceId the ID of the device whose configurations are requested
     * @return the configurations for the given device
     */
    List<DeviceConfiguration> getConfigurations(String deviceId);


    /**
     * Checks if a device is currently running.
     *
     * @param deviceId the ID of the device to check
     * @return true if the device is running, false otherwise
     */
    boolean isRunning(String deviceId);

    /**
     * Starts a specific device.
     *
     * @param deviceId the ID of the device to start
     * @return true if the device started successfully, false otherwise
     */
    boolean startDevice(String deviceId) throws DeviceException;

    /**
     * Stops a specific device.
     *
     * @param deviceId the ID of the device to stop
     * @return true if the device was stopped successfully, false otherwise
     */
    boolean stopDevice(String deviceId) throws DeviceException;

    /**
     * Initializes a specific device with the option to reset it and optionally start it.
     *
     * @param deviceId    the ID of the device to initialize
     * @param resetDevice if true, the device will be reset
     * @param startDevice if true, the device will be started after initialization
     */
    void initializeDevice(String deviceId, boolean resetDevice, boolean startDevice) throws DeviceException;

    /**
     * Retrieves all DataEntry objects assigned to the specified device between two dates.
     *
     * @param deviceId  the ID of the device whose data entries are to be retrieved
     * @param startDate the start date
     * @param endDate   the end date
     * @return a list of DataEntry instances
     */
    List<DataEntry> getDataEntries(String deviceId, Date startDate, Date endDate);

    /**
     * Retrieves the current DataEntry for the specified device and date.
     *
     * @param deviceId the ID of the device
     * @param today    the date to look up
     * @return the matching DataEntry
     */
    DataEntry getCurrentDataEntry(String deviceId, Date today);
}
