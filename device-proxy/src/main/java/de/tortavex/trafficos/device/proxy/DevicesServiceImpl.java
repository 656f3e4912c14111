/*
 * Acts as the single entry point for devices. It tracks every registered DeviceService by device
 * id and forwards per-device operations to it. For reading, saving and deleting a device that has
 * no registered service, it falls back to the EMF repository. Lifecycle statuses are read from
 * DeviceLifeCycleHandler's shared map and stamped onto returned devices, with NONE as the default.
 * Repository writes post update or remove events through EventAdmin, which
 * DeviceServiceConfigHandler turns into configuration changes. Binding or unbinding a service
 * posts a device/service/update event.
 */
package de.tortavex.trafficos.device.proxy;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceLifeCycleHandler;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.device.api.DevicesService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;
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
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(service = DevicesService.class)
public class DevicesServiceImpl implements DevicesService {

	/**
	 * PROTOTYPE_REQUIRED gives this component its own repository instance rather than a shared
	 * one.
	 */
	@Reference(scope = ReferenceScope.PROTOTYPE_REQUIRED)
	private EMFRepository repository;

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private DeviceLifeCycleHandler lifeCycleHandler;

	/**
	 * Filled and emptied by the dynamic bind and unbind methods, which can run concurrently with
	 * callers; hence a ConcurrentHashMap.
	 */
	private final Map<String, DeviceService> deviceServiceMap = new ConcurrentHashMap<String, DeviceService>();

	/** Logger */
	public static final Logger logger = Logger.getLogger(DevicesServiceImpl.class.getName());

	@Activate
	public void activate() {
		logger.fine("DevicesService Activated!");
	}

	/**
	 * The map key comes from the service's getDeviceId(), while the notification uses the deviceId
	 * service property.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeDeviceService")
	public void addDeviceService(DeviceService service, Map<String, Object> properties) {
		logger.fine(String.format("[%s][%s] DeviceService added ", this, service.getDeviceId()));
		deviceServiceMap.put(service.getDeviceId(), service);
		String deviceId = (String) properties.get("deviceId");
		notifyMQTTDevService(deviceId);
	}

	/**
	 * Unbinding removes by the deviceId service property, so the entry only disappears if that
	 * property equals the id used as the key at bind time.
	 */
	public void removeDeviceService(Map<String, Object> properties) {
		String deviceId = (String) properties.get("deviceId");
		logger.fine(String.format("[%s][%s] DeviceService pre-remove id", this, deviceId));
		deviceServiceMap.remove(deviceId);
		notifyMQTTDevService(deviceId);
	}

	@Override
	public List<Device> getActiveDevices() {
		List<Device> devices = getAllDevices();
		// getAllDevices already returns stamped copies; this keeps only those whose activation
		// state is ACTIVE.
		devices = devices.stream().filter(d -> DeviceActivationType.ACTIVE.equals(d.getActivationState()))
				.collect(Collectors.toList());
		if (devices.isEmpty()) {
			logger.warning("No active devices were found.");
		}
		// map lifecycle status
		devices.forEach(d -> {
			// Repeats the stamping done in getAllDevices. The result differs only if the status
			// map changed in between.
			if(lifeCycleHandler.getStatusMap().containsKey(d.getId())) {
				d.setLifeCycleType(lifeCycleHandler.getStatusMap().get(d.getId()));
			} else {
				d.setLifeCycleType(LifeCycleDeviceType.NONE);
			}
		});
		return devices;
	}

	@Override
	public List<Device> getAllDevices() {
		List<Device> devices = new LinkedList<>();
		// Lists only devices that have a registered service. Devices stored in the repository
		// without one are not included.
		deviceServiceMap.values().forEach(s -> {
			// Do not change the live object
			Device d = EcoreUtil.copy(s.getDevice());
			// map lifecycle status
			if (lifeCycleHandler.getStatusMap().containsKey(d.getId())) {
				// Example: if the map holds "d1", the copy of d1 gets that status; a device
				// missing from the map gets NONE. Only the copy is changed.
				d.setLifeCycleType(lifeCycleHandler.getStatusMap().get(d.getId()));
			} else {
				d.setLifeCycleType(LifeCycleDeviceType.NONE);
			}
			devices.add(d);
		});
		return devices;
	}

	@Override
	public LifeCycleDeviceType getStatus(String deviceId) {
		//map lifecycle status
		if (lifeCycleHandler.getStatusMap().containsKey(deviceId)) {
			// A status from the lifecycle map takes precedence. The service's own getStatus is
			// used only when the map has no entry, and null is returned when neither source knows
			// the id.
			return lifeCycleHandler.getStatusMap().get(deviceId);
		}
		//fallback
		if(deviceServiceMap.containsKey(deviceId)) {
			return deviceServiceMap.get(deviceId).getStatus();
		} 
		logger.severe(String.format("[%s] DeviceService not registered.", deviceId));
		return null;
	}

	@Override
	public Device getDeviceById(String deviceId) {
		if (deviceId == null) {
			logger.severe("Cannot retrieve a Device with null id.");
			return null;
		}
		DeviceService service = deviceServiceMap.get(deviceId);
		if (service != null) {
			// Returns the service's live object as is: not copied and not stamped with the
			// lifecycle status, unlike the repository path below.
			return service.getDevice();
		}
		logger.warning(
				String.format("[%s] DeviceService is not registered. Trying to retrieve Device from DB", deviceId));
		Device device = (Device) repository.getEObject(TOSDevicePackage.Literals.DEVICE, deviceId);
		if (device == null) {
			logger.severe(String.format("[%s] No Device with such ID.", deviceId));
		} else {
			//map lifecycle status
			if (lifeCycleHandler.getStatusMap().containsKey(device.getId())) {
				// Stamps the status onto the object returned by the repository itself.
				device.setLifeCycleType(lifeCycleHandler.getStatusMap().get(device.getId()));
			}else {
				device.setLifeCycleType(LifeCycleDeviceType.NONE);
			}
		}
		return device;
	}

	@Override
	public Device updateDevice(Device device) {
		if (device == null) {
			logger.severe("Cannot update a null Device");
			return null;
		}
		if (device.getId() == null) {
			logger.severe("Cannot update Device with null id");
			return null;
		}
		if (deviceServiceMap.containsKey(device.getId())) {
			// With a registered service, the update is entirely the service's job; the repository
			// path below runs only when no service exists.
			return deviceServiceMap.get(device.getId()).updateDevice(device);
		}
		logger.warning(String.format("[%s] No DeviceService registered. Trying to update Device from the DB.",
				device.getId()));
		// Handle the case for No DeviceService present
		Device oldDevice = getDeviceById(device.getId());
		if (oldDevice == null) {
			logger.warning(String.format("[%s] No Device with such ID. Saving it as new.", device.getId()));
			repository.save(device);
			// The update event leads DeviceServiceConfigHandler to create the TOSDevice
			// configuration for the new id.
			notifyEventAdmin(device.getId(), DeviceService.TOPIC_DEVICE_UPDATE);
			return device;
		} else {
			// EcoreUtil.equals compares the two object trees structurally. The save and event
			// happen only when they differ; otherwise the stored device is returned unchanged.
			if (!EcoreUtil.equals(oldDevice, device)) {
				repository.save(device);
				notifyEventAdmin(device.getId(), DeviceService.TOPIC_DEVICE_UPDATE);
				return device;
			} else {
				logger.warning(String.format("[%s] The old and new Device are the same. Nothing to update.", device.getId()));
				return oldDevice;
			}
		}
	}

	@Override
	public void removeDevice(String deviceId) {
		if (deviceId == null) {
			logger.severe("Cannot remove Device with null id");
			return;
		}
		// The device may be a registered service's live object, yet deletion always goes through
		// the repository.
		Device device = getDeviceById(deviceId);
		if (device == null) {
			logger.severe(String.format("[%s] No Device to remove.", deviceId));
			return;
		}
		repository.delete(device);
		// The remove event makes DeviceServiceConfigHandler delete the device's factory
		// configuration.
		notifyEventAdmin(deviceId, DeviceService.TOPIC_DEVICE_REMOVE);
	}

	@Override
	public DeviceConfiguration updateDeviceConfiguration(String deviceId, DeviceConfiguration configuration) {
		if (deviceId == null) {
			logger.severe("Cannot update DeviceConfiguration for Device with null id");
			return null;
		}
		// Like the forwarding methods below, there is no repository fallback: a null id or a
		// missing service yields null and a severe log entry.
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.updateDeviceConfiguration(configuration);
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return null;
	}

	@Override
	public DeviceInfo updateDeviceInformation(String deviceId, DeviceInfo info) {
		if (deviceId == null) {
			logger.severe("Cannot update DeviceInfo for Device with null id");
			return null;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.updateDeviceInformation(info);
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return null;
	}

	@Override
	public DeviceConfiguration getCurrentConfiguration(String deviceId) {
		if (deviceId == null) {
			logger.severe("Cannot retrieve Configuration for Device with null id");
			return null;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.getConfiguration();
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return null;
	}

	@Override
	public List<DeviceConfiguration> getConfigurations(String deviceId) {
		if (deviceId == null) {
			logger.severe("Cannot retrieve Configurations for Device with null id");
			return null;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.getConfigurations();
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return null;
	}

	@Override
	public boolean isRunning(String deviceId) {
		if (deviceId == null) {
			logger.severe("Cannot check a Device with null id");
			return false;
		}
		// Unknown devices report false, indistinguishable from a registered device that is not
		// running.
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.isRunning();
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return false;
	}

	@Override
	public boolean startDevice(String deviceId) throws DeviceException {
		if (deviceId == null) {
			logger.severe("Cannot start Device with null id");
			return false;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			// A DeviceException thrown by the service propagates to the caller; the
			// missing-service case returns false instead.
			return deviceService.startDevice();
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return false;
	}

	@Override
	public boolean stopDevice(String deviceId) throws DeviceException {
		if (deviceId == null) {
			logger.severe("Cannot stop Device with null id");
			return false;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.stopDevice();
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return false;
	}

	@Override
	public void initializeDevice(String deviceId, boolean forceReload, boolean forceRestart) throws DeviceException {
		if (deviceId == null) {
			logger.severe("Cannot initialize Device with null id");
			return;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			deviceService.initialize(forceReload, forceRestart);
			return;
		}
		// A missing service is only logged; the caller gets no exception and no result.
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
	}

	@Override
	public List<DataEntry> getDataEntries(String deviceId, Date startDate, Date endDate) {
		if (deviceId == null) {
			logger.severe("Cannot retrieve DataEntry for Device with null id");
			return null;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.getDataEntries(startDate, endDate);
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return null;
	}

	@Override
	public DataEntry getCurrentDataEntry(String deviceId, Date timestamp) {
		if (deviceId == null) {
			logger.severe("Cannot retrieve DataEntry for Device with null id");
			return null;
		}
		if (deviceServiceMap.containsKey(deviceId)) {
			DeviceService deviceService = deviceServiceMap.get(deviceId);
			return deviceService.getCurrentDataEntry(timestamp);
		}
		logger.severe(String.format("[%s] DeviceService not registered", deviceId));
		return null;
	}

	private void notifyEventAdmin(String id, String topic) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(DeviceService.PROP_DEVICE_ID, id);
		Event event = new Event(topic, properties);
		// postEvent delivers asynchronously, so listeners may see the event after this method has
		// returned.
		eventAdmin.postEvent(event);
	}

	private void notifyMQTTDevService(String deviceId) {
		String topic = "device/service/update";
		Map<String, Object> properties = new HashMap<>();
		properties.put(DeviceService.PROP_DEVICE_ID, deviceId);
		Event mqttEvt = new Event(topic, properties);
		eventAdmin.postEvent(mqttEvt);
	}
}
