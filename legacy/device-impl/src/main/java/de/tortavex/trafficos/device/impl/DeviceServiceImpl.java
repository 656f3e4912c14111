/*
 * Backs one device per component instance, created from a TOSDevice configuration whose device id
 * selects a device in the EMF repository. Each instance holds the device, a history of accepted
 * configurations and at most one simulator. It moves the device's life cycle between
 * UNPROVISIONED, PROVISIONED and RUNNING: a configuration with a non-empty intersection list makes
 * the device provisioned, startDevice runs a simulator on the first intersection and stopDevice
 * ends it. Simulator output is republished through Event Admin. Stored data entries are read back
 * from the repository and filtered by device and time range.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;
import de.tortavex.trafficos.model.device.TOSDevicePackage;
import de.tortavex.trafficos.simulator.api.DeviceSimulator;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.callera.emf.repository.EMFRepository;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(configurationPolicy = ConfigurationPolicy.REQUIRE, configurationPid="TOSDevice")
public class DeviceServiceImpl implements DeviceService {
	@Reference
	private EMFRepository repository;
	
	@Reference
	private EventAdmin eventAdmin;
	
	private static final Logger logger = Logger.getLogger(DeviceServiceImpl.class.getName());
	
	//Device getting simulated
	private volatile AtomicReference<Device> deviceRef = new AtomicReference<>();
	//Device Configurations
	private volatile List<DeviceConfiguration> configurations = new CopyOnWriteArrayList<>();
	//Simulator 
	private volatile AtomicReference<DeviceSimulator> deviceSimulatorRef = new AtomicReference<>();
	
	/**
	 * A failure to load the device is rethrown unchecked, so activation fails and the component
	 * does not come up without a device.
	 */
	@Activate
	public void activate(Map<String, Object> properties) {
		
		try {
			loadDevice(properties);
		} catch (DeviceException e) {
			logger.severe("Error retrieving Device");
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Unlike activation, a load failure here is only logged. loadDevice throws before touching
	 * deviceRef, so the previously loaded device stays in place.
	 */
	@Modified
	public void modify(Map<String, Object> properties) {
		//TODO check what changes?
		//TODO notify admin? 
		try {
			loadDevice(properties);
		} catch (DeviceException e) {
			logger.severe("Error retrieving Device");
		}
	}
	
	/**
	 * Only an active simulation is stopped; the device record itself is left as it is.
	 */
	@Deactivate
	public void deactivate() {
		Device device = deviceRef.get();
		if(isRunning()) {
			try {
				stopDevice();
			} catch (DeviceException e) {
				logger.severe("Error stopping the Device "+device.getId());
			}
		}
	}
	
	/**
	 * Requires the device id property. A missing id, or an id unknown to the repository, throws
	 * DeviceException before deviceRef changes.
	 */
	private void loadDevice(Map<String, Object> properties) throws DeviceException {
		
		Device oldDevice = deviceRef.get();
		
		if(properties.containsKey(DeviceService.PROP_DEVICE_ID)) {
			String deviceId = (String) properties.get(DeviceService.PROP_DEVICE_ID);
			Device device = (Device) repository.getEObject(TOSDevicePackage.Literals.DEVICE, deviceId);
			// The life cycle chosen below is only set on this in-memory object; this method does
			// not save it.
			if(device!=null) {
				deviceRef.compareAndSet(oldDevice, device);	
			}else {
				throw new DeviceException("No Device with ID "+deviceId);
			}
			//Upon Activation, the Device is ready for Simulation if a Configuration has a non-empty Intersection
			if(device.getConfiguration()!=null && !device.getConfiguration().getIntersection().isEmpty()) {
				//TODO makes no sense, has to be somewhere else 
				device.setLifeCycleType(isRunning() ? LifeCycleDeviceType.RUNNING : LifeCycleDeviceType.PROVISIONED);
			}else {
				// Without a usable configuration, a simulation still running for the previous
				// device is stopped first. stopDevice marks the current device PROVISIONED, so
				// UNPROVISIONED has to be set after that call.
				if(oldDevice!=null && LifeCycleDeviceType.RUNNING.equals(oldDevice.getLifeCycleType())) {
					stopDevice();
				}
				device.setLifeCycleType(LifeCycleDeviceType.UNPROVISIONED);
			}
		} else {
			throw new DeviceException("Configuration does not contain property device.prop.id"); 
		}
	}

	/**
	 * Returns null while no device is loaded.
	 */
	public DeviceActivationType getStatus() {
		Device device = deviceRef.get();
		if(device!=null) {
			return device.getActivationState();
		}
		return null;
	}

	@Override
	public Device getDevice() {
		Device device = deviceRef.get();
		if(device!=null) {
			return device;
		}
		return null;
	}
	
	@Override
	public String getDeviceId() {
		Device device = deviceRef.get();
		if(device!=null) {
			return device.getId();
		}
		logger.severe("Device id not set.");
		return null;
	}

	/**
	 * Saves only when the incoming device is the first one, or when it differs structurally from
	 * the current one by EcoreUtil.equals. The return value is whatever deviceRef holds
	 * afterwards. That is the old device when nothing changed or when another thread swapped it
	 * first.
	 */
	public Device updateDevice(Device device) {
		
		Device old = deviceRef.get();
		
		if(device!=null && device.getId()!=null) {
			
			if(old==null) {
				deviceRef.set(device);
				repository.save(device);			
			} else if(!EcoreUtil.equals(old, device)) {
				deviceRef.compareAndSet(old, device);
				repository.save(device);
			}
		}else {
			logger.severe("Cannot update the Device with a null object or with a null id.");
		}
		
		return deviceRef.get();		
	}

	/**
	 * Applies a configuration only when it differs from the current one by deep comparison. An
	 * equal configuration returns the old one without saving anything or touching the life cycle.
	 */
	@Override
	public DeviceConfiguration updateDeviceConfiguration(DeviceConfiguration configuration) {
		
		Device device = deviceRef.get();
		DeviceConfiguration newConfig;
		DeviceConfiguration oldConfig = device.getConfiguration();
		Intersection intersection = null;
		
		if(oldConfig!=null) {
			//Compare old and the new one to update only when they are not equal
			if(!EcoreUtil.equals(oldConfig, configuration)) {
				newConfig = configuration;
			}else {
				newConfig = null;
			}
		}else {
			newConfig = configuration;
		}
		
		if(newConfig!=null) {
			//TODO check if something changed before saved, notify AdminEvent
			synchronized (device) {
				
				// The configuration is set before any restart because startDevice reads the
				// intersections from the device's current configuration.
				device.setConfiguration(newConfig);
				
				// Upon Configuration Update, the Device is ready for Simulation if a Configuration has a non-empty Intersection
				if(!newConfig.getIntersection().isEmpty()) {
					
					intersection = newConfig.getIntersection().get(0);
					
					if(LifeCycleDeviceType.RUNNING.equals(device.getLifeCycleType())) {
						
						// The running simulator was started from the earlier configuration's first
						// intersection. Only a change of that first intersection forces a restart.
						Intersection oldIntersection = oldConfig.getIntersection().get(0);
						//Device is running, Intersection has changed?	
						if(!EcoreUtil.equals(oldIntersection, intersection)) {		
							try {
								stopDevice();
							} catch (DeviceException e) {
								logger.severe("Error stopping the Device after Configuration Updated");
							}
							// startDevice refuses any state but PROVISIONED, so the state is reset
							// between stop and start. Example: a device running on intersection A
							// receives a configuration with B first. It is stopped, set to
							// PROVISIONED and started on B, which makes it RUNNING; the check
							// below then leaves it running.
							device.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
							try {
								startDevice();
							} catch (DeviceException e) {
								logger.severe("Error restarting the Device after Configuration Updated");
							}
						}
					}
					// Covers a device that was not running and a restart that failed; both end
					// PROVISIONED.
					if(!LifeCycleDeviceType.RUNNING.equals(device.getLifeCycleType())) {
						device.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
					}
				}else {
					//New intersection is empty, stop the simulation
					if(LifeCycleDeviceType.RUNNING.equals(device.getLifeCycleType())) {	
						try {
							stopDevice();
						} catch (DeviceException e) {
							logger.severe("Error stopping the Device after Configuration Updated");
						}				
					}
					device.setLifeCycleType(LifeCycleDeviceType.UNPROVISIONED);
				}
				// The configuration is saved before the device that refers to it.
				repository.save(newConfig);
				repository.save(device);
				
			}
			// Added outside the device lock; the copy-on-write list takes concurrent adds and
			// reads on its own.
			configurations.add(newConfig);
			return newConfig;
		}
			
		return oldConfig;
	}

	/**
	 * Follows the same compare-then-save rule as updateDeviceConfiguration but changes no life
	 * cycle. Locking on the device keeps it from interleaving with a configuration update.
	 */
	@Override
	public DeviceInfo updateDeviceInformation(DeviceInfo info) {
		Device device = deviceRef.get();
		DeviceInfo newInfo;
		DeviceInfo oldInfo = device.getDeviceInformation();
		
		if(oldInfo!=null) {
			//Compare old and the new one to update only when they are not equal
			if(!EcoreUtil.equals(oldInfo, info)) {
				newInfo = info;
			}else {
				newInfo = null;
			}
		}else {
			newInfo = info;
		}
		
		if(newInfo!=null) {
			//TODO check if something changed before saved, notify AdminEvent
			synchronized (device) {
				device.setDeviceInformation(newInfo);
				repository.save(newInfo);
				repository.save(device);
			}
			return newInfo;
		}
			
		return oldInfo;
	}

	@Override
	public DeviceConfiguration getConfiguration() {
		Device device = deviceRef.get();
		return device.getConfiguration();
	}

	/**
	 * The unmodifiable wrapper is a view, so configurations added later also appear in lists
	 * already handed out.
	 */
	@Override
	public List<DeviceConfiguration> getConfigurations() {
		return Collections.unmodifiableList(this.configurations);
	}

	@Override
	public boolean isRunning() {
		return deviceSimulatorRef.get()!=null && deviceSimulatorRef.get().isRunning();
	}

	@Override
	public void startDevice() throws DeviceException {
		//TODO we are using here just the first of the list of intersection
		
		Device device = deviceRef.get();
		
		DeviceConfiguration config = device.getConfiguration();
		// Only a PROVISIONED device starts; any other state logs and returns without throwing.
		if(!LifeCycleDeviceType.PROVISIONED.equals(device.getLifeCycleType())) {
			 logger.severe("Cannot start a Device in status "+ device.getLifeCycleType());
			 return;
		}

		List<Intersection> intersections = config.getIntersection();
		
		//create a new Simulator
		DeviceSimulator simulator = new DeviceSimulator();
		// Installing the simulator with compareAndSet from null allows at most one simulation per
		// instance. A second start only logs a warning.
		if (deviceSimulatorRef.compareAndSet(null, simulator)) {
			//setup simulator
			simulator.initializeSimulation(intersections.get(0));
			//set notify consumer
			simulator.setNotifyConsumer(this::handleDataEntry);
			//start simulation
			simulator.startSimulation();
			device.setLifeCycleType(LifeCycleDeviceType.RUNNING);
			logger.fine(String.format("[%s] Started new simulation", device.getId()));
		} else {
			logger.warning(String.format("[%s] There is already a simulation, nothing to start", device.getId()));
		}

	}

	@Override
	public void stopDevice() throws DeviceException {
		
		Device device = deviceRef.get();
		
		DeviceSimulator simulator = deviceSimulatorRef.get();
		// compareAndSet lets only one of several concurrent stop calls detach and stop a given
		// simulator. The others log that there is nothing to stop.
		if(simulator == null || !deviceSimulatorRef.compareAndSet(simulator, null)) {
			logger.warning(String.format("[%s] There is no simulation to stop", device.getId()));
		}else{
			simulator.stopSimulation();
			simulator.setNotifyConsumer(null);
			// Stopping returns the device to PROVISIONED, so it can be started again.
			device.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
			logger.fine(String.format("[%s] Stopped simulation", device.getId()));
		}
	}

	@Override
	public List<DataEntry> getDataEntries(Date startDate, Date endDate) {
		
		Device device = deviceRef.get();
		String deviceId = device.getId();
		
		List<DataEntry> dataList = new LinkedList<>();

		if(deviceId == null) {
			logger.severe("Cannot retrieve data associated with a device of null id.");
			return dataList;
		}
		
		//Filter by start & end time
		if(dateIsOK(startDate, endDate)){
			// All data entries in the repository are loaded and filtered in memory. Both time
			// bounds are exclusive: for 10:00 to 11:00, an entry at 10:30 is kept, while entries
			// at exactly 10:00 or 11:00 are dropped. Equal start and end dates yield an empty
			// list.
			dataList.addAll(repository.getAllEObjects(TOSDevicePackage.Literals.DATA_ENTRY));
			dataList = dataList
					.stream()
					.filter(d -> deviceId.equals(d.getDevice())
							&& d.getTimestamp().after(startDate)
							&& d.getTimestamp().before(endDate))
					.collect(Collectors.toList());			
			if(dataList.isEmpty()) {
				logger.warning("No data within the provided time range.");
			}
		}else {
			logger.severe("Start and End dates are not consistent.");
		}
		return dataList;
	}
	
	/**
	 * Equal dates are accepted; only nulls and a start after the end are rejected.
	 */
	private boolean dateIsOK(Date start, Date end) {

		if (start == null || end == null)
			return false;

		if (start.after(end))
			return false;

		return true;
	}
	
	/**
	 * Callback for simulator output. It posts asynchronously on the topic dataEntry/ followed by
	 * the device id, carrying the entry and the simulator's cycle counter tx. The device used is
	 * the one in deviceRef at call time.
	 */
	private void handleDataEntry(DataEntry entry, Integer tx) {
		
		Device device = deviceRef.get();
		
		String topic = String.format("dataEntry/%s", device.getId());
		Map<String, Object> properties = new HashMap<>();
		properties.put("device.dataEntry", entry);
		properties.put("device.cycleCounter", tx);
		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}

}
