/*
 * Gives one entry point over all devices. Device records are read, created, updated and deleted
 * directly in the EMF repository, and each create, update or delete posts an event carrying the
 * device id. Per-device operations are routed to the DeviceService bound for that id:
 * configuration, information, simulation control and data queries. These services are collected
 * dynamically into a map keyed by device id. An unknown id is logged and answered with null,
 * false, an empty list or no action, depending on the method.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.device.api.DevicesService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.TOSDevicePackage;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.callera.emf.repository.EMFRepository;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Prototype scope allows separate instances, each holding its own map filled by the dynamic
 * reference below.
 */
@Component(scope = ServiceScope.PROTOTYPE)
public class DevicesServiceImpl implements DevicesService {

	@Reference
	private EMFRepository repository;

	@Reference
	private EventAdmin eventAdmin;

	/**
	 * Keyed by the id each service reports when bound; a later service with the same id replaces
	 * the earlier entry.
	 */
	private final Map<String, DeviceService> deviceServiceMap = new ConcurrentHashMap<>();

	public static final Logger logger = Logger.getLogger(DevicesServiceImpl.class.getName());

	@Activate
	public void activate() {
		logger.fine("DevicesService Activated!");
	}

	/**
	 * Called for each DeviceService registered at any time. ConcurrentHashMap rejects a null key,
	 * so a service reporting no device id throws here and is not added.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeDeviceService")
	public void addDeviceService(DeviceService service, Map<String, Object> properties) {
		logger.fine("Adding DeviceService to the List " + service + ", " + service.getDeviceId());
		deviceServiceMap.put(service.getDeviceId(), service);
	}

	/**
	 * Removes by the id the service reports at unbind time, which matches the map key only if it
	 * is still the id reported at binding.
	 */
	public void removeDeviceService(DeviceService service, Map<String, Object> properties) {
		if(service!=null) {
			deviceServiceMap.remove(service.getDeviceId());	
		}else {
			logger.severe("Service is already null");
		}
	}

	/**
	 * Narrows the full repository list to devices whose activation state is ACTIVE.
	 */
	@Override
	public List<Device> getActiveDevices() {
		List<Device> devices = getAllDevices();
		devices = devices.stream()
				.filter(d -> DeviceActivationType.ACTIVE.equals(d.getActivationState()))
				.collect(Collectors.toList());
		if(devices.isEmpty()) {
			logger.warning("No active devices were found in DB.");
		}
		return devices;	
	}

	@Override
	public List<Device> getAllDevices() {

		List<Device> devices = new LinkedList<>();

		// The repository's list is returned as it is.
		devices = repository.getAllEObjects(TOSDevicePackage.Literals.DEVICE);
		
		if(devices.isEmpty()) {
			logger.warning("No active devices were found in DB.");
		}
		return devices;
	}

	/**
	 * Looks in the repository first. A device not stored there falls back to the in-memory device
	 * of a registered DeviceService with that id.
	 */
	@Override
	public Device getDeviceById(String deviceId) {
		
		if (deviceId == null) {
			logger.severe("Cannot retrieve a Device with null id.");
			return null;
		}

		Device device = (Device) repository.getEObject(TOSDevicePackage.Literals.DEVICE, deviceId);
		if (device == null) {
			DeviceService service = deviceServiceMap.get(deviceId);
			if (service != null) {
				return service.getDevice();
			} else {
				logger.severe("No Device with id " + deviceId);
			}
		}

		return device;
	}

	/**
	 * A device that is not found is saved as new, and one that differs by deep comparison is saved
	 * over the old one; both cases post the update event. An equal device is neither saved nor
	 * announced, and the existing instance is returned.
	 */
	@Override
	public Device updateDevice(Device device) {
		//TODO the old one should be saved to check what changes
		if(device == null) {
			logger.severe("Cannot update a null Device");
			return null;
		}
		
		if (device.getId() == null) {
			logger.severe("Cannot update Device with null id");
			return null;
		}

		Device oldDevice = getDeviceById(device.getId());
		
		if(oldDevice == null) {
			logger.severe("There is no Device with id "+device.getId()+" to update. Saving this Device as new.");
			repository.save(device);
			notifyEventAdmin(device.getId(), DeviceService.TOPIC_DEVICE_UPDATE);
			return device;
		}else if(!EcoreUtil.equals(oldDevice, device)) {
			logger.fine("Updating Device with id "+device.getId());
			repository.save(device);
			notifyEventAdmin(device.getId(), DeviceService.TOPIC_DEVICE_UPDATE);
			return device;
		}

		logger.warning("The old and new Device are the same. Nothing to update.");
		return oldDevice;
	}

	@Override
	public void removeDevice(String deviceId) {

		if(deviceId == null) {
			logger.severe("Cannot remove Device with null id");
			return;
		}
		
		Device device = getDeviceById(deviceId);
		
		if(device == null) {
			logger.severe("There is no Device with id "+deviceId);
			return;
		}
		
		// The remove event is posted only after the repository delete has run.
		repository.delete(device);
		notifyEventAdmin(deviceId, DeviceService.TOPIC_DEVICE_REMOVE);
	}

	/**
	 * postEvent delivers asynchronously, so callers return before any handler runs.
	 */
	private void notifyEventAdmin(String id, String topic) {

		Map<String, Object> properties = new HashMap<>();
		properties.put(DeviceService.PROP_DEVICE_ID, id);

		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}

	/**
	 * Unknown ids are logged and yield null; known ids delegate to that device's own service.
	 */
	@Override
	public DeviceConfiguration updateDeviceConfiguration(String deviceId, DeviceConfiguration configuration) {

		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.updateDeviceConfiguration(configuration);
		} else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}

		return null;
	}
	
	@Override
	public DeviceInfo updateDeviceInformation(String deviceId, DeviceInfo info) {

		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.updateDeviceInformation(info);
		} else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}

		return null;
	}

	@Override
	public DeviceConfiguration getCurrentConfiguration(String deviceId) {

		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.getConfiguration();
		} else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}

		return null;
	}

	/**
	 * Unlike getDataEntries, an unknown id returns null here rather than an empty list.
	 */
	@Override
	public List<DeviceConfiguration> getConfigurations(String deviceId) {

		if(deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.getConfigurations();
		}else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}
		
		return null;
	}

	/**
	 * Unknown ids count as not running.
	 */
	@Override
	public boolean isRunning(String deviceId) {

		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.isRunning();
		} else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}
		
		return false;
	}

	/**
	 * An unknown id is only logged; no DeviceException is thrown for it.
	 */
	@Override
	public void startDevice(String deviceId) throws DeviceException {

		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			deviceService.startDevice();
		} else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}
	}

	@Override
	public void stopDevice(String deviceId) throws DeviceException {

		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			deviceService.stopDevice();
		} else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}
	}

	/**
	 * Unknown ids get a new empty list.
	 */
	@Override
	public List<DataEntry> getDataEntries(String deviceId, Date startDate, Date endDate) {

		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.getDataEntries(startDate, endDate);
		} else {
			logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		}

		return new LinkedList<>();
	}
	
}
