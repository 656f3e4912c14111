/*
 * Runs one traffic device as an OSGi component: it loads the Device from an EMF repository by the
 * configured deviceId, works out a LifeCycleDeviceType for it and posts state changes as
 * EventAdmin events. Activation and modification both call initialize, which marks LOADING,
 * reloads and compares the device, then settles the state through checkLifeCycle, stopping or
 * restarting the simulator as needed. startDevice creates a DeviceSimulator, registers a
 * per-device MQTT handler factory configuration through ConfigurationAdmin and forwards each
 * simulated entry as an event via handleDataEntry; stopDevice and statusChanged undo this. Shared
 * state lives in deviceRef, deviceSimulatorRef and the lifecycle field, which is mostly mirrored
 * onto the Device's own lifecycle type. Data entries are read either from the repository by
 * timestamp range or from the running program's cached signal table.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.device.api.DevicesService;
import de.tortavex.trafficos.model.device.CacheDataEntry;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.SignalTable;
import de.tortavex.trafficos.model.device.TOSDevicePackage;
import de.tortavex.trafficos.simulator.api.DeviceSimulator;
import de.tortavex.trafficos.simulator.api.DeviceStatusCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.callera.emf.repository.EMFRepository;
import org.callera.emf.repository.query.IQuery;
import org.callera.emf.repository.query.IQueryBuilder;
import org.callera.emf.repository.query.QueryRepository;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/** This service implementation takes care of the device component state machine.
 * As long as a device is not provisioned, a simulation cannot begin.
 * As soon as a device is properly configured (has a configuration with a current intersection), then the simulation may start.
 * A device that has been properly configured can also be stopped or restarted again.
 * 
 */
@Component(service = DeviceService.class, 
 configurationPolicy=ConfigurationPolicy.REQUIRE, configurationPid="TOSDevice")
public class DeviceServiceImpl implements DeviceService, DeviceStatusCallback {

	/*****************************************************************************/
	/*                             Services                                      */
	/*****************************************************************************/
	@Reference(scope=ReferenceScope.PROTOTYPE)
	private EMFRepository repository;
	
	/**
	 * Carries both lifecycle events (fireLifeCycleEvent) and simulated data entry events
	 * (handleDataEntry), each sent with the asynchronous postEvent.
	 */
	@Reference
	private EventAdmin eventAdmin;
	
	/**
	 * Creates and deletes the per-device MQTTDataEntryHandler factory configuration around each
	 * simulation run.
	 */
	@Reference
	private ConfigurationAdmin configAdmin;
	
	/*****************************************************************************/
	/*                          Local definitions                                */
	/*****************************************************************************/
	private static final Logger logger = Logger.getLogger(DeviceServiceImpl.class.getName());

	/**
	 * Current device, null until a load succeeds; replaced by compareAndSet in
	 * reloadAndCompareDevice and updateDevice. getConfiguration, startDevice, getDataEntries and
	 * the update methods dereference it directly, so they need a loaded device.
	 */
	private volatile AtomicReference<Device> deviceRef = new AtomicReference<Device>();
	/**
	 * Append-only history of configurations seen by compareConfiguration and
	 * updateDeviceConfiguration; the same configuration can appear more than once.
	 */
	private volatile List<DeviceConfiguration> configurations = new CopyOnWriteArrayList<DeviceConfiguration>();
	/**
	 * Holds a simulator only while one is owned; startDevice claims it with compareAndSet from
	 * null, so at most one simulator is installed at a time.
	 */
	private volatile AtomicReference<DeviceSimulator> deviceSimulatorRef = new AtomicReference<DeviceSimulator>();
	
	/**
	 * Component-level state reported by getStatus and fireLifeCycleEvent; the value LOADING also
	 * acts as the in-progress flag checked by initialize.
	 */
	private volatile LifeCycleDeviceType lifecycle = LifeCycleDeviceType.NONE;
	
	/**
	 * Supplies deviceId and forceRestart; it must be set before initialize or any event is fired,
	 * since both read it.
	 */
	private DeviceConfig config;
	

	/**
	 * Options handed to the repository query; getDataEntries overwrites the partition extension
	 * with the current device id before each query.
	 */
	private Map<Object, Object> dbOptions = new HashMap<Object, Object>();

	/*****************************************************************************/
	/*                             Lifecycle                                     */
	/*****************************************************************************/

	/**
	 * Activates this component and initializes the device from the repository.
	 */
	@Activate
	public void activate(DeviceConfig config) throws ConfigurationException {
		// Stored first because initialize and fireLifeCycleEvent read the new configuration.
		this.config = config;
		try {
			initialize(false, false);
		} catch (DeviceException e) {
			// A missing deviceId arrives wrapped as the cause; rethrowing the
			// ConfigurationException itself makes the component runtime fail the activation
			// instead of keeping a half-initialized component.
			if (e.getCause() instanceof ConfigurationException) {
				throw (ConfigurationException) e.getCause();
			}
			logger.log(Level.SEVERE, String.format("[%s] Received error activating this device. Switching to lifecycle EXCEPTIONAL", config.deviceId()), e);
			// Other failures, such as a repository error or a call while LOADING, leave the
			// component active but mark it EXCEPTIONAL and announce that state.
			lifecycle = LifeCycleDeviceType.EXCEPTIONAL;
			fireLifeCycleEvent();
		}
	}
	
	/** As soon as the component configuration is modified, the device is initialized again.
	 */
	@Modified
	public void modify(DeviceConfig config) throws ConfigurationException {
		this.config = config;
		try {
			// Same handling as activate, but with forceReload set and the new forceRestart flag
			// passed through.
			initialize(true, config.forceRestart());
		} catch (DeviceException e) {
			if (e.getCause() instanceof ConfigurationException) {
				throw (ConfigurationException) e.getCause();
			}
			logger.log(Level.SEVERE, String.format("[%s] Received error updating this device. Switching to lifecycle EXCEPTIONAL", config.deviceId()), e);
			lifecycle = LifeCycleDeviceType.EXCEPTIONAL;
			fireLifeCycleEvent();
		}
	}
	
	/**
	 * Also called internally by checkLifeCycle and updateDevice to stop a running simulation, not
	 * only by the component runtime; it does nothing when no simulator reports running.
	 */
	@Deactivate
	public void deactivate() {
		if (isRunning()) {
			try {
				stopDevice();
			} catch (DeviceException e) {
				// The exception is only logged so that deactivation and the internal callers
				// continue.
				logger.severe(String.format("[%s] Error stopping the device", config.deviceId()));
			}
		}
	}
	

	/*****************************************************************************/
	/*                       Configure and Initialization                        */
	/*****************************************************************************/
	/**
	 * Initialize this device component. After activation, the device must be provisioned in order to enter RUNNING. A configuration change may switch its state to: UNPROVISIONED (by setting a null or inconsistent configuration). FORCE_RESTART
	 * informs the device component that once the configuration is received, a previous running device should be put in RUNNING status again. Otherwise it switches to status PROVISIONED.
	 */
	public void initialize(boolean forceReload, boolean forceRestart) throws DeviceException {

		/* Lock process */
		if (LifeCycleDeviceType.LOADING.equals(lifecycle)) {
			// A call arriving while another initialize is in LOADING fails fast; activate and
			// modify turn that DeviceException into EXCEPTIONAL.
			throw new DeviceException("Error, initialization is already in progress");
		}
		
		/* firstly update LifeCycle before checking the deviceId property */
		LifeCycleDeviceType oldState = lifecycle;
		// LOADING is published before validation so listeners see every initialization attempt,
		// even one rejected just below.
		lifecycle = LifeCycleDeviceType.LOADING;
		fireLifeCycleEvent();
		
		if (config.deviceId() == null || config.deviceId().isEmpty()) {
			// Restores and republishes the previous state so listeners are not left seeing
			// LOADING.
			lifecycle = oldState;
			fireLifeCycleEvent();
			// The ConfigurationException cause is what activate and modify unwrap and rethrow.
			ConfigurationException cause = new ConfigurationException("deviceId", "DeviceId is a mandatory property");
			throw new DeviceException("Missing configuration property", cause);
		}

		/* Get old and/or new states */
		Device oldDevice = deviceRef.get();
		// Returns null when the repository has no such device, the old instance when nothing
		// changed or the swap failed, otherwise the new device already stored in deviceRef.
		Device newDevice = reloadAndCompareDevice(oldDevice);
		// By default the old state is kept, so an unchanged device is handed to checkLifeCycle
		// with newState equal to oldState, e.g. RUNNING stays RUNNING.
		LifeCycleDeviceType newState = oldState;
		// An equals test is enough to detect "unchanged", because reloadAndCompareDevice returns
		// the very oldDevice instance in that case.
		if (newDevice == null) {
			/* error loading or retrieving device */
			newState = LifeCycleDeviceType.EXCEPTIONAL;
		} else if (!newDevice.equals(oldDevice)) {
			/* a new device was retrieved and set */
			newState = compareConfiguration(oldDevice, newDevice);
		} 
		
		// Example: old state RUNNING and a reloaded device with a new configuration that has an
		// intersection gives PROVISIONED; checkLifeCycle stops the simulation and, with
		// forceRestart, starts it again and returns RUNNING.
		lifecycle = checkLifeCycle(oldState, newState);
		// Writes to whichever device is current, which is still the old one when the reload found
		// nothing.
		if (deviceRef.get() != null) {
			deviceRef.get().setLifeCycleType(lifecycle);
		}
		fireLifeCycleEvent();
	}

	/**
	 * May return LOADING while an initialize is in progress.
	 */
	public LifeCycleDeviceType getStatus() {
		return lifecycle;
	}
	
	/*****************************************************************************/
	/*                     Update and Description methods                        */
	/*****************************************************************************/
	/**
	 * @see de.tortavex.trafficos.device.api.DeviceService#getDevice()
	 */
	public Device getDevice() {
		Device device = deviceRef.get();
		if (device != null) {
			return device;
		}
		return null;
	}
	/**
	 * @see de.tortavex.trafficos.device.api.DeviceService#getDeviceId()
	 */
	public String getDeviceId() {
		// Comes from the component configuration, so it is available even before any device is
		// loaded.
		return config.deviceId();
	}
	
	/**
	 * @see de.tortavex.trafficos.device.api.DeviceService#updateDevice(de.tortavex.trafficos.model.device.Device)
	 */
	public Device updateDevice(Device device) {
		Device old = deviceRef.get();
		// Rejected input leaves everything unchanged and returns the current device, which may be
		// null.
		if (device == null || device.getId() == null) {
			logger.severe("Cannot update the Device with a null object or with a null id.");
			return deviceRef.get();
		}
		
		if (old == null) {
			deviceRef.set(device);
			repository.save(device);
		} else {
			// EcoreUtil.equals compares content, so the device is only saved when something
			// actually differs.
			if (!EcoreUtil.equals(old, device)) {
				deviceRef.compareAndSet(old, device);
				repository.save(device);
			} 
		}
		
		// A configuration with a current intersection means provisioned; RUNNING is kept so that
		// updating a running device does not demote it.
		if (device.getConfiguration() != null && device.getConfiguration().getCurrentIntersection()!=null) {
			if (! LifeCycleDeviceType.RUNNING.equals(lifecycle)) {
				lifecycle = LifeCycleDeviceType.PROVISIONED;
			}
			deviceRef.get().setLifeCycleType(lifecycle);
			fireLifeCycleEvent();
			
		} else {
			// Stopping a running simulation first posts PROVISIONED from stopDevice, so listeners
			// then see PROVISIONED followed by UNPROVISIONED.
			deactivate();
			lifecycle = LifeCycleDeviceType.UNPROVISIONED;
			deviceRef.get().setLifeCycleType(LifeCycleDeviceType.UNPROVISIONED);
			fireLifeCycleEvent();
		}
		
		return deviceRef.get();
	}

	/**
	 * @see de.tortavex.trafficos.device.api.DeviceService#updateDeviceConfiguration(de.tortavex.trafficos.model.device.DeviceConfiguration)
	 */
	public DeviceConfiguration updateDeviceConfiguration(DeviceConfiguration configuration) {
		Device device = deviceRef.get();
		// A null argument never replaces anything: with an old configuration it fails the equality
		// test but newConfig stays null, and without one the method returns null.
		DeviceConfiguration oldConfig = device.getConfiguration();
		DeviceConfiguration newConfig = null;
		Intersection intersection = null;
		if (oldConfig != null) {
			if (!EcoreUtil.equals(oldConfig, configuration)) {
				newConfig = configuration;
			}
		} else {
			newConfig = configuration;
		}
		
		if (newConfig != null) {
			// Locks on the device instance, the same monitor updateDeviceInformation uses, so the
			// two updates do not interleave on one device.
			synchronized(device) {
				device.setConfiguration(newConfig);
				if (newConfig.getCurrentIntersection() != null) {
					/* a valid configuration is set */
					intersection = newConfig.getCurrentIntersection();
					// Uses the device's own lifecycle type here rather than the component field.
					if (LifeCycleDeviceType.RUNNING.equals(device.getLifeCycleType())) {
						/* if simulation already running, must stop program and restart with new intersection */
						Intersection oldIntersection = oldConfig.getCurrentIntersection();
						// Only a changed intersection restarts the simulation; other configuration
						// changes leave it running.
						if (! EcoreUtil.equals(oldIntersection, intersection)) {
							try {
								stopDevice();
							} catch (DeviceException e) {
								logger.severe(String.format("[%s] Error stopping the Device after Configuration update", device.getId()));
							}
							// PROVISIONED is set explicitly because startDevice refuses any device
							// whose lifecycle type is not PROVISIONED.
							device.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
							lifecycle = LifeCycleDeviceType.PROVISIONED;
							fireLifeCycleEvent();
							try {
								startDevice();
							} catch (DeviceException e) {
								logger.severe(String.format("[%s] Error restarting the Device after Configuration update", device.getId()));
							}
						}
					}
					// set lifecycle and go on...
					if (! LifeCycleDeviceType.RUNNING.equals(device.getLifeCycleType())) {
						// Reached when the device was not running, and also when the restart above
						// failed and left it PROVISIONED.
						device.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
						lifecycle = LifeCycleDeviceType.PROVISIONED;
						fireLifeCycleEvent();
					}
				} else {
					// A configuration without intersection stops any running simulation before the
					// device is marked UNPROVISIONED.
					if (LifeCycleDeviceType.RUNNING.equals(device.getLifeCycleType())) {
						try {
							stopDevice();
						} catch (DeviceException e) {
							logger.severe(String.format("[%s] Error stopping the Device after Configuration update", device.getId()));
						}
					}
					// set lifecycle and go on...
					device.setLifeCycleType(LifeCycleDeviceType.UNPROVISIONED);
					lifecycle = LifeCycleDeviceType.UNPROVISIONED;
					fireLifeCycleEvent();
				}
				repository.save(newConfig);
				repository.save(device);
			}
			// Recorded after the lock is released; every accepted change lands in the history,
			// with or without intersection.
			configurations.add(newConfig);
			return newConfig;
		}
		return oldConfig;
	}

	/**
	 * @see de.tortavex.trafficos.device.api.DeviceService#updateDeviceInformation(de.tortavex.trafficos.model.device.DeviceInfo)
	 */
	public DeviceInfo updateDeviceInformation(DeviceInfo info) {
		// Same replace-if-different pattern as updateDeviceConfiguration, but without lifecycle
		// changes or events; a null info never replaces the old one.
		Device device = deviceRef.get();
		DeviceInfo oldInfo = device.getDeviceInformation();
		DeviceInfo newInfo = null;
		if (oldInfo != null) {
			if (!EcoreUtil.equals(oldInfo, info)) {
				newInfo = info;
			}
		} else {
			newInfo = info;
		}
		
		if (newInfo != null) {
			synchronized(device) {
				device.setDeviceInformation(newInfo);
				repository.save(device);
			}
			return newInfo;
		}
		return oldInfo;
	}

	
	/**
	 * @see de.tortavex.trafficos.device.api.DeviceService#getConfiguration()
	 */
	public DeviceConfiguration getConfiguration() {
		Device device = deviceRef.get();
		return device.getConfiguration();
	}

	/**
	 * Read-only wrapper over the live list, so later additions show through it.
	 */
	public List<DeviceConfiguration> getConfigurations() {
		return Collections.unmodifiableList(configurations);
	}
	
	/*****************************************************************************/
	/*                              Start/Stop                                   */
	/*****************************************************************************/
	/**
	 * @see de.tortavex.trafficos.device.api.DeviceService#isRunning()
	 */
	public boolean isRunning() {
		// Running is decided by the simulator, not by the lifecycle field; with no simulator the
		// answer is false.
		return (deviceSimulatorRef.get() != null) ? deviceSimulatorRef.get().isRunning() : false;
	}
	

	/** Starts a simulation of ITS traffic. 
	 * @see de.tortavex.trafficos.device.api.DeviceService#startDevice()
	 */
	public boolean startDevice() throws DeviceException {
		Device device = deviceRef.get();
		DeviceConfiguration config = device.getConfiguration();
		// Only PROVISIONED devices start; any other state returns false without an exception and
		// leaves the state untouched.
		if (! LifeCycleDeviceType.PROVISIONED.equals(device.getLifeCycleType())) {
			logger.severe(String.format("[%s] Cannot start a Device in status %s", device.getId(), device.getLifeCycleType()));
			return false;
		}
		Intersection intersection = config.getCurrentIntersection();
		DeviceSimulator simulator = new DeviceSimulator(this);
		// Claims the single simulator slot; a concurrent caller that loses this race falls through
		// to the warning and false.
		if (deviceSimulatorRef.compareAndSet(null, simulator)) {
			// The MQTT handler configuration must exist before the simulation produces entries; if
			// it cannot be written the slot is released again below.
			if (this.registerMQTTHandler()) {
				simulator.initializeSimulation(intersection);
				// The consumer is attached before startSimulation, so entries produced from the
				// start reach handleDataEntry.
				simulator.setNotifyConsumer(this::handleDataEntry);
				// A false result is read as "already started": the device is still marked RUNNING,
				// but the method returns false.
				if (simulator.startSimulation()) {
					device.setLifeCycleType(LifeCycleDeviceType.RUNNING);
					lifecycle = LifeCycleDeviceType.RUNNING;
					fireLifeCycleEvent();
					logger.fine(String.format("[%s] Started new simulation", device.getId()));
					return true;
				} else {
					logger.warning(String.format("[%s] Simulation was already started", device.getId()));
					device.setLifeCycleType(LifeCycleDeviceType.RUNNING);
					lifecycle = LifeCycleDeviceType.RUNNING;
					fireLifeCycleEvent();
					return false;
				}
			} else {
				logger.warning(String.format("[%s] Error activating MQTTEventHandler. Simulation will not start.", device.getId()));
				deviceSimulatorRef.compareAndSet(simulator, null);
				return false;
			}
		} else {
			// The slot was already taken; lifecycle and device stay as they were.
			logger.warning(String.format("[%s] There is already a simulation running, nothing to start", device.getId()));
		}
		return false;
	}


	public boolean stopDevice() throws DeviceException {
		Device device = deviceRef.get();
		DeviceSimulator simulator = deviceSimulatorRef.get();
		if (simulator != null) {
			// On success the consumer is detached and the slot cleared only if it still holds this
			// simulator, then the state falls back to PROVISIONED and the MQTT configuration is
			// deleted.
			if (simulator.stopSimulation()) {
				simulator.setNotifyConsumer(null);
				deviceSimulatorRef.compareAndSet(simulator, null);
				device.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
				lifecycle = LifeCycleDeviceType.PROVISIONED;
				fireLifeCycleEvent();
				this.unregisterMQTTHandler();
				logger.fine(String.format("[%s] Stopped simulation", device.getId()));
				return true;
			} else {
				// The simulator stays in the slot here; only the state is reset to PROVISIONED.
				logger.warning(String.format("[%s] Simulation was already interrupted", device.getId()));
				device.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
				lifecycle = LifeCycleDeviceType.PROVISIONED;
				fireLifeCycleEvent();
				return false;
			}
		} else {
			// Without a simulator nothing changes and false is returned.
			logger.warning(String.format("[%s] There is no simulation to stop", device.getId()));
			return false;
		}
	}

	/*****************************************************************************/
	/*                              Data Entry                                   */
	/*****************************************************************************/
	@Override
	public List<DataEntry> getDataEntries(Date startDate, Date endDate) {
		Device device = deviceRef.get();
		String deviceId = device.getId();
		List<DataEntry> dataList = new LinkedList<DataEntry>();
		// Returns an empty list rather than null, here and in the other failure cases.
		if (deviceId == null) {
			logger.severe("Cannot retrieve data associated with a device of null id.");
			return dataList;
		}
		
		// Requires both dates non-null and start not after end; equal dates pass.
		if (dateIsOK(startDate, endDate)) {
			// The shared options map is updated before each query so the query runs with the
			// current device id as partition extension.
			dbOptions.put("COLLECTION_PARTITION_EXTENSION", deviceId);
			dataList.addAll(getDataEntryInTimeRange(startDate, endDate));
			if (dataList.isEmpty()) {
				logger.warning(String.format("[%s] No data within the provided time range.", config.deviceId()));
			}
		} else {
			logger.severe(String.format("[%s] Start and End dates are not consistent.", config.deviceId()));
		}
		return dataList;
	}
	
	@Override
	public DataEntry getCurrentDataEntry(Date timestamp) {
		
		DeviceSimulator simulator = deviceSimulatorRef.get();
		if (simulator==null) {
			logger.warning(String.format("[%s] Simulation has not started yet.", config.deviceId()));
			return null;
		}
		
		Date startTime = simulator.getStartTime();
		if (startTime==null) {
			logger.warning(String.format("[%s] Start Time for simulation has not been set yet.", config.deviceId()));
			return null;
		}
		// Whole seconds since the simulation start; integer division truncates, and a timestamp
		// before the start gives a negative value.
		long diff = (timestamp.getTime() - startTime.getTime()) / 1000;
		
		int cycleNum = simulator.getNumCycles();
		// Elapsed seconds divided by the cycle count form the cache entry id. Example: start
		// 10:00:00, timestamp 10:01:30 gives 90 s; with 3 cycles that is 30, so the entry with id
		// "30" is selected. A cycle count of zero throws ArithmeticException.
		int currentCycleSec = (int) (diff / cycleNum);
		
		Program program = simulator.getRunningProgram();
		SignalTable sigTab = program.getSignalTable();
		// Filters a snapshot copy of the signal table's cache list rather than the list itself.
		List<CacheDataEntry> cacheDataEntry = new ArrayList<CacheDataEntry>(sigTab.getCacheDataEntry());
		cacheDataEntry = cacheDataEntry.stream().filter(entry -> String.valueOf(currentCycleSec).equals(entry.getId())).collect(Collectors.toList());
		
		// Exactly one cached entry must match the computed id; none or several both return null.
		if (cacheDataEntry.isEmpty()) {
			logger.severe(String.format("[%s] No cached DateEntry for starting TX", config.deviceId()));
			return null;
		}
		if (cacheDataEntry.size() > 1) {
			logger.severe(String.format("[%s] More than one cached DataEntry for starting TX", config.deviceId()));
			return null;
		}
		
		// Copying keeps the cached entry in the signal table free of the timestamp, device and
		// configuration stamped on below.
		DataEntry cde = EcoreUtil.copy(cacheDataEntry.get(0));
		cde.setTimestamp(timestamp);
		cde.setDevice(config.deviceId());
		if (deviceRef.get().getConfiguration() != null) {
			cde.setConfiguration(deviceRef.get().getConfiguration().getId());
		}
		return cde;
	}
	
	/**
	 * The repository must also implement QueryRepository, or the cast throws ClassCastException;
	 * the query selects data entries whose timestamp lies between the two dates, using dbOptions.
	 */
	private List<DataEntry> getDataEntryInTimeRange(Date startDate, Date endDate) {
		QueryRepository queryRepository = (QueryRepository) repository;
		IQueryBuilder rangeQueryBuilder = queryRepository.createQueryBuilder();
		rangeQueryBuilder.column(TOSDevicePackage.Literals.DATA_ENTRY__TIMESTAMP).rangeQuery();
		rangeQueryBuilder.startValue(startDate, true);
		rangeQueryBuilder.endValue(endDate, true);
		IQuery query = rangeQueryBuilder.build();
		return queryRepository.getEObjectsByQuery(TOSDevicePackage.Literals.DATA_ENTRY, query, dbOptions);
	}
	
	/*****************************************************************************/
	/*                               Helpers                                     */
	/*****************************************************************************/
	private LifeCycleDeviceType checkLifeCycle(LifeCycleDeviceType oldState, LifeCycleDeviceType newState) throws DeviceException {
		// An EXCEPTIONAL device that stays EXCEPTIONAL, e.g. a repeated failed reload, stops any
		// simulation and remains EXCEPTIONAL.
		if (LifeCycleDeviceType.EXCEPTIONAL.equals(oldState) && oldState.equals(newState)) {
			// an exception occured whilst modifying. Deactivate.
			deactivate();
			return LifeCycleDeviceType.EXCEPTIONAL;
		}
		
		// Null means compareConfiguration saw an unchanged configuration, so the old state is kept
		// and a running simulation is not touched.
		if (newState == null) {
			return oldState;
		}
		
		switch (newState) {
		
		// Any running simulation is stopped before the device counts as unprovisioned.
		case UNPROVISIONED:
			deactivate();
			return LifeCycleDeviceType.UNPROVISIONED;

		// A new configuration always stops a running simulation; only with forceRestart and a
		// previous RUNNING state is it started again, e.g. RUNNING plus forceRestart gives
		// RUNNING, RUNNING without it gives PROVISIONED.
		case PROVISIONED:
			deactivate(); 
			if (config.forceRestart() && LifeCycleDeviceType.RUNNING.equals(oldState)) {
				/* in the forced restart case a previously running device starts its simulation again */
				startDevice();
				return LifeCycleDeviceType.RUNNING;
			}
			return LifeCycleDeviceType.PROVISIONED;

		// Arrives only from an unchanged device whose previous state was RUNNING.
		case RUNNING:
			/* an unchanged device keeps running */
			return LifeCycleDeviceType.RUNNING;

		// Covers EXCEPTIONAL from a failed reload of a previously healthy device, and NONE.
		default:
			deactivate();
			return LifeCycleDeviceType.EXCEPTIONAL;
			
		} 
	}
	
	/**
	 * Looks the device up by the configured deviceId and swaps it into deviceRef only when its
	 * content differs from the old one.
	 */
	private Device reloadAndCompareDevice(Device oldDevice) throws DeviceException {
		String deviceId = config.deviceId();
		try {
			Device newDevice=((Device)repository.getEObject(TOSDevicePackage.Literals.DEVICE, deviceId));
			if (newDevice == null) {
				return null;
			}
			// On the first load oldDevice is null, so EcoreUtil.equals is false and compareAndSet
			// installs the new device; a lost race returns the old device, which initialize then
			// treats as unchanged.
			if (EcoreUtil.equals(oldDevice, newDevice) || !deviceRef.compareAndSet(oldDevice, newDevice)) {
				/* unchanged or cannot update */
				return oldDevice;
			}
			return newDevice;
		} catch (Exception e) {
			// A DeviceException passes through unchanged; any other exception is wrapped with the
			// device id.
			if (e instanceof DeviceException) {
				throw e;
			}
			throw new DeviceException(String.format("[%s] An error occured loading a device", deviceId), e);
		}
	}
	
	/**
	 * Decides the new state from the configuration alone; a missing old device always counts as a
	 * new configuration.
	 */
	private LifeCycleDeviceType compareConfiguration(Device oldDevice, Device newDevice) throws DeviceException {
		try {
			DeviceConfiguration oldConfig = (oldDevice == null) ? null : oldDevice.getConfiguration();
			DeviceConfiguration newConfig = newDevice.getConfiguration();
			
			if (oldDevice == null || ! EcoreUtil.equals(oldConfig, newConfig)) {
				/* a new configuration came in */
				if (newConfig != null && newConfig.getCurrentIntersection() != null) {
					/* a fully configured device! */
					newDevice.setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
					// Only configurations that count as new are added to the history.
					configurations.add(newConfig);
					return LifeCycleDeviceType.PROVISIONED;
				} else {
					/* no configuration or no current intersection: the device is unprovisioned */
					newDevice.setLifeCycleType(LifeCycleDeviceType.UNPROVISIONED);
					// A configuration without intersection is still recorded; a missing one is
					// not.
					if (newConfig != null) {
						configurations.add(newConfig);
					}
					return LifeCycleDeviceType.UNPROVISIONED;
				}
			}
			// Null signals an unchanged configuration to checkLifeCycle.
			return null;
		} catch (Exception e) {
			if (e instanceof DeviceException) {
				throw e;
			}
			throw new DeviceException(String.format("[%s] An error occured loading a device", config.deviceId()), e);
		}
	}
	
	/**
	 * Null on either side or a start after the end is rejected; equal instants pass.
	 */
	private boolean dateIsOK(Date start, Date end) {
		
		if (start == null || end == null) {
			return false;
		}
		if (start.after(end)) {
			return false;
		}
		return true;
	
	}

	/**
	 * Simulator callback: stamps the current device id onto the entry itself and posts it with the
	 * cycle counter tx on the device-specific data entry topic.
	 */
	private void handleDataEntry(DataEntry entry, Integer tx) {
		Device device = deviceRef.get();
		String topic = String.format(DeviceService.TOPIC_DATA_ENTRY, device.getId());
		Map<String, Object> properties = new HashMap<String, Object>();
		entry.setDevice(device.getId());
		properties.put(DeviceService.PROP_DATA_ENTRY, entry);
		properties.put(DeviceService.PROP_CYCLE_COUNTER, tx);
		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}
	
	/**
	 * Reads the lifecycle field at call time, so callers assign it before calling; it also needs
	 * config set.
	 */
	private void fireLifeCycleEvent() {
		String topic = DevicesService.TOPIC_DEVICE_STATUS;
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(DeviceService.PROP_DEVICE_ID, config.deviceId());
		properties.put(DeviceService.PROP_DEVICE_STATUS, lifecycle);
		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}
	
	/**
	 * {@inheritDoc}
	 * Called when the running status of the simulator changes. When the simulation is no longer running,
	 * the device falls back to PROVISIONED and the MQTTHandler configuration is unregistered. 
	 */
	@Override
	public void statusChanged(boolean running) {
		// Only the transition to not running is handled; a true status is ignored.
		if (!running) {
			logger.warning(String.format("[%s] Simulation was interrupted.", deviceRef.get().getId()));
			lifecycle = LifeCycleDeviceType.PROVISIONED;
			deviceRef.get().setLifeCycleType(LifeCycleDeviceType.PROVISIONED);
			fireLifeCycleEvent();
			// Clears the slot unconditionally, unlike stopDevice's compareAndSet, and then deletes
			// the MQTT handler configuration.
			deviceSimulatorRef.set(null);
			this.unregisterMQTTHandler();
		}
	}
	
	/*****************************************************************************/
	/*                       Dynamic MQTTHandler                                 */
	/*****************************************************************************/
	private boolean registerMQTTHandler() {
		// Properties handed to the MQTTDataEntryHandler factory configuration: the event topic to
		// subscribe to and the MQTT topics for all and changed entries, each suffixed with the
		// device id.
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("deviceId", config.deviceId());
		props.put("event.topics", "dataEntry/"+config.deviceId());
		props.put("mqttTopicAllEntries", "allDataEntry/"+config.deviceId());
		props.put("mqttTopicChangedEntry", "changedDataEntry/"+config.deviceId());
		try {
			logger.fine(String.format("[%s] Registering Config for MQTTDataEntryHandler", config.deviceId()));
			// A named factory configuration keyed by the device id, so repeated calls reach the
			// same configuration; location "?" leaves it unbound to a single bundle.
			Configuration configuration = configAdmin.getFactoryConfiguration("MQTTDataEntryHandler", config.deviceId(), "?");
			// Writing the properties makes ConfigurationAdmin deliver them to the handler; an
			// IOException returns false, which makes startDevice abort and release its simulator.
			configuration.update(props);
			return true;
		} catch (IOException e) {
			logger.severe(String.format("[%s] Error registering Config for MQTTDataEntryHandler", config.deviceId()));
			return false;
		}

	}
	
	/**
	 * Looks up the same named configuration and deletes it; failures are only logged and do not
	 * affect the lifecycle.
	 */
	private void unregisterMQTTHandler() {
		try {
			logger.fine(String.format("[%s] Unregistering Config for MQTTDataEntryHandler", config.deviceId()));
			Configuration configuration = configAdmin.getFactoryConfiguration("MQTTDataEntryHandler", config.deviceId(), "?");
			configuration.delete();
		} catch (IOException e) {
			logger.severe(String.format("[%s] Error unregistering Config for MQTTDataEntryHandler", config.deviceId()));
		}
	}
	
	/**
	 * Component property type for the TOSDevice configuration: deviceId is checked as mandatory in
	 * initialize, and forceRestart defaults to false and is read by modify and checkLifeCycle.
	 */
	@interface DeviceConfig {
		String deviceId();
		boolean forceRestart() default false;
	}
}
