/*
 * In-memory DeviceService, registered with type=static, whose device is built with fixed values on
 * activation and held in an AtomicReference. Configuration and information updates replace the
 * device's value only when it differs structurally by EcoreUtil.equals, and each applied
 * configuration is appended to a history list. startDevice keeps at most one StaticDeviceSimulator
 * registered, and its callback turns each produced data entry into an EventAdmin event. activate
 * must run before the update, start and stop methods, since they dereference the device.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.device.simulation.StaticDeviceSimulator;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.GeoLocation;
import de.tortavex.trafficos.model.device.NetworkLocation;
import de.tortavex.trafficos.model.device.SystemInfo;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(property = "type=static")
public class StaticDeviceServiceImpl implements DeviceService {

	private static final Logger logger = Logger.getLogger(StaticDeviceServiceImpl.class.getName());
	
	private volatile AtomicReference<Device> deviceRef = new AtomicReference<Device>();
	private volatile AtomicReference<StaticDeviceSimulator> deviceSimulatorRef = new AtomicReference<>();
	private volatile List<DeviceConfiguration> configurations = new LinkedList<>();
	
	@Reference
	private EventAdmin eventAdmin;
	
	@Activate
	public void activate() {
		
		Device device = TOSDeviceFactory.eINSTANCE.createDevice();
		device.setId("test01");
		
		GeoLocation geoLocation = TOSDeviceFactory.eINSTANCE.createGeoLocation();
		geoLocation.setId("test01geo");
		geoLocation.setLatitude(50.921293);
		geoLocation.setLongitude(11.580126);
		device.getLocation().add(geoLocation);
		
		NetworkLocation netLocation = TOSDeviceFactory.eINSTANCE.createNetworkLocation();
		netLocation.setId("test01net");
		netLocation.setIp4Address("192.168.1.120");
		netLocation.setHostname("test01.example");
		device.getLocation().add(netLocation);
		
		SystemInfo sysInfo = TOSDeviceFactory.eINSTANCE.createSystemInfo();
		sysInfo.setHardwareType("Dell XPS15");
		sysInfo.setHardwareRev("7560");
		sysInfo.setOsType("Ubuntu");
		sysInfo.setOsRev("18.04.02 LTS");
		device.setSystemInformation(sysInfo);
		
		deviceRef.set(device);
		
	}

	@Override
	public Device getDevice() {
		return deviceRef.get();
	}
	
	/**
	 * Sets the given device when none is set. Otherwise it swaps the device in only if it differs
	 * and no other thread replaced the current one in between. Returns whatever is current
	 * afterwards, which is the old device when the two were equal or the compare-and-set lost.
	 */
	public Device updateDevice(Device device) {
		Device old = deviceRef.get();
		if(old == null) {
			deviceRef.set(device);
		} else if(!EcoreUtil.equals(old, device)) {
			deviceRef.compareAndSet(old, device);
		}
		return deviceRef.get();
	}
	
	@Override
	public DeviceConfiguration updateDeviceConfiguration(DeviceConfiguration configuration) {
		Device device = deviceRef.get();
		DeviceConfiguration oldConfig = device.getConfiguraton();
		DeviceConfiguration newConfig = null;
		// Returns the applied configuration, or the current one when the given one equals it; an
		// equal configuration is not added to the history again.
		if(oldConfig != null) {
			if(!EcoreUtil.equals(oldConfig, configuration)) {
				newConfig = configuration;
			}
		} else {
			newConfig = configuration;
		}
		if(newConfig != null) {
			synchronized (device) {
				device.setConfiguraton(newConfig);
			}
			configurations.add(newConfig);
			return newConfig;
		}
		return oldConfig;
	}
	
	public DeviceInfo updateDeviceInformation(DeviceInfo info) {
		Device device = deviceRef.get();
		DeviceInfo oldInfo = device.getDeviceInformation();
		DeviceInfo newInfo = null;
		if(oldInfo != null) {
			if(!EcoreUtil.equals(oldInfo, info)) {
				newInfo = info;
			}
		} else {
			newInfo = info;
		}
		if(newInfo != null) {
			synchronized (device) {
				device.setDeviceInformation(newInfo);
			}
			return newInfo;
		}
		return oldInfo;
	}
	
	/**
	 * Read-only view backed by the live list, so configurations added later show up in it.
	 */
	public List<DeviceConfiguration> getConfigurations() {
		return Collections.unmodifiableList(configurations);
	}
	
	public boolean isRunning() {
		return deviceSimulatorRef.get() != null && deviceSimulatorRef.get().isRunning();
	}

	@Override
	public void startDevice() throws DeviceException {
		Device device = deviceRef.get();
		// The simulator is built before the check; if one is already registered, this new one is
		// never started and is dropped.
		StaticDeviceSimulator simulator = new StaticDeviceSimulator(deviceRef.get());
		if(deviceSimulatorRef.compareAndSet(null, simulator)) {
			simulator.setNotifyConsumer(this::handleDataEntry);
			simulator.startSimulation();
			logger.info(String.format("[%s] Started new simulation", device.getId()));
		} else {
			logger.warning(String.format("[%s] There is already a simulation, nothing to start", device.getId()));
		}
	}

	@Override
	public void stopDevice() throws DeviceException {
		Device device = deviceRef.get();
		StaticDeviceSimulator simulator = deviceSimulatorRef.get();
		// Clearing the reference by compare-and-set lets only one of several concurrent callers
		// stop a given simulator; the others log a warning.
		if(simulator != null && deviceSimulatorRef.compareAndSet(simulator, null)) {
			simulator.stopSimulation();
			simulator.setNotifyConsumer(null);
			logger.info(String.format("[%s] Stopped simulation", device.getId()));
		} else {
			logger.warning(String.format("[%s] There is no simulation to stop", device.getId()));
		}
	}
	
	/**
	 * Simulator callback: publishes the entry and cycle counter under the keys
	 * SavingDataEntryEventHandler reads, on a topic formatted with the device id. postEvent
	 * delivers asynchronously, so this returns without waiting for handlers.
	 */
	private void handleDataEntry(DataEntry entry, Integer tx) {
		Device device = deviceRef.get();
		String topic = String.format(DeviceService.TOPIC_DATA_ENTRY, device.getId());
		Map<String, Object> properties = new HashMap<>();
		properties.put(DeviceService.PROP_DATA_ENTRY, entry);
		properties.put(DeviceService.PROP_CYCLE_COUNTER, tx);
		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}


}
