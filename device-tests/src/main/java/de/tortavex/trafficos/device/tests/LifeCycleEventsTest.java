/*
 * Integration tests running inside an OSGi framework that drive the DevicesService through the
 * device lifecycle states UNPROVISIONED, PROVISIONED and RUNNING. Each test first calls
 * setupServices, which registers the Mockito repository mock as an EMFRepository service and waits
 * for EventAdmin and DevicesService. It then stubs repository.getEObject with a sequence of device
 * samples, calls updateDevice, start, stop or reload, and checks getStatus. A ServiceChecker
 * counts the DeviceService registrations that appear and disappear. doBefore and doAfter delete
 * every Configuration carrying a deviceId property, so configurations a test leaves behind do not
 * reach the next one.
 */
package de.tortavex.trafficos.device.tests;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.device.api.DevicesService;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.TimeTableEntry;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TOSDevicePackage;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.UUID;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.callera.emf.repository.EMFRepository;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.PrototypeServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.EventAdmin;

/**
 * MockitoJUnitRunner creates a fresh repository mock for each test method, so stubbings never
 * carry over between tests.
 */
@RunWith(MockitoJUnitRunner.class)
public class LifeCycleEventsTest extends AbstractOSGiTest {
	
	/**
	 * Handed out unchanged by the prototype factory in setupServices, so the stubbings set in each
	 * test decide what the device services read from the repository.
	 */
	@Mock
	private EMFRepository repository;
	
	/**
	 * Null until setupServices runs, which is why every test calls setupServices before anything
	 * else.
	 */
	private DevicesService devService;
	
	private DeviceService deviceService;

	public LifeCycleEventsTest() {
		// FrameworkUtil.getBundle returns null when the class is not loaded from a bundle, so this
		// constructor only works when the test runs inside an OSGi framework.
		super(FrameworkUtil.getBundle(LifeCycleEventsTest.class).getBundleContext());
	}
	
	/* (non-Javadoc)
	 * @see org.callera.core.tests.AbstractOSGiTest#doBefore()
	 */
	@Override
	public void doBefore() {
		ConfigurationAdmin configAdmin = getConfigAdmin();
		try {
			// The filter matches any configuration that has a deviceId property, whatever its
			// value; listConfigurations returns null rather than an empty array when nothing
			// matches.
			Configuration[] configs = configAdmin.listConfigurations("(deviceId=*)");
			if (configs != null) {
				for (Configuration c : configs) {
					c.delete();
				}
			}
		} catch (IOException | InvalidSyntaxException e) {
			// Cleanup failures are only printed, so the test still runs on top of whatever
			// configurations remain.
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.callera.core.tests.AbstractOSGiTest#doAfter()
	 */
	@Override
	public void doAfter() {
		// Same cleanup as doBefore, repeated after the test so configurations created by a failing
		// test are removed too.
		ConfigurationAdmin configAdmin = getConfigAdmin();
		try {
			Configuration[] configs = configAdmin.listConfigurations("(deviceId=*)");
			if (configs != null) {
				for (Configuration c : configs) {
					c.delete();
				}
			}
		} catch (IOException | InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testServiceCreation() {
		// Passes as long as every assertion inside setupServices holds.
		setupServices();
	}
	
	@Test
	public void testUnprovisionedStatus() throws InterruptedException {
		setupServices();
		
		// create and start devices checker
		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();
		Assert.assertEquals(0, devChecker.getCurrentCreateCount(false));
		
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);
		Device device = createDeviceSample(DeviceActivationType.ACTIVE);
		
		Assert.assertNotNull(repository);
		// Matchers.any(Class) in Mockito 1 matches any argument, so this stub answers every
		// two-argument getEObject call; with a single thenReturn, every lookup yields the inactive
		// oldDevice.
		Mockito.when(repository.getEObject(Matchers.any(TOSDevicePackage.Literals.DEVICE.getClass()), Matchers.any(String.class))).thenReturn(oldDevice);
		
		Device dev = devService.updateDevice(device);
		Assert.assertNotNull(dev);
		Assert.assertEquals(device, dev);

		// assert devices are created
		Assert.assertEquals(1, devChecker.getCurrentCreateCount(true));
		deviceService = getService(DeviceService.class);
		Assert.assertNotNull(deviceService);
		
		// Status changes happen asynchronously, so the test waits a fixed three seconds before
		// reading the state.
		Thread.sleep(3000);
		// assert device has correct internal state
		Assert.assertEquals(LifeCycleDeviceType.UNPROVISIONED, devService.getStatus("test01"));
		
		// cleanup - delete the devices
		devService.removeDevice("test01");
		// removeDevice is expected to unregister the DeviceService, which awaitRemoval reports as
		// true.
		Assert.assertTrue(devChecker.awaitRemoval());
	}
	
	@Test
	public void testProvisionedStatus() throws InterruptedException {
		setupServices();
		
		// create and start devices checker
		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();
		Assert.assertEquals(0, devChecker.getCurrentCreateCount(false));
		
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);
		Device device = createDeviceSample(DeviceActivationType.ACTIVE);
		DeviceConfiguration config = createConfigSample("config_id");
		// Attaching a configuration is what separates this test from the unprovisioned case and is
		// expected to yield PROVISIONED.
		device.setConfiguration(config);
		
		Assert.assertNotNull(repository);
		// Consecutive stubbing: calls 1 to 4 return oldDevice, device, device, oldDevice, and
		// Mockito keeps returning the last value, oldDevice, for every later call.
		Mockito.when(repository.getEObject(Matchers.any(TOSDevicePackage.Literals.DEVICE.getClass()), Matchers.any(String.class)))
		.thenReturn(oldDevice)
		.thenReturn(device)
		.thenReturn(device)
		.thenReturn(oldDevice);
		
		Device dev = devService.updateDevice(device);
		Assert.assertNotNull(dev);
		Assert.assertEquals(device, dev);

		// assert devices are created
		Assert.assertEquals(1, devChecker.getCurrentCreateCount(true));
		deviceService = getService(DeviceService.class);
		Assert.assertNotNull(deviceService);
		
		Thread.sleep(3000);
		// assert device has correct internal state
		Assert.assertEquals(LifeCycleDeviceType.PROVISIONED, devService.getStatus("test01"));
		
		// deprovisioned device
		dev = devService.updateDevice(oldDevice);
		
		Thread.sleep(3000);
		// assert state of deprovisioned device
		Assert.assertEquals(LifeCycleDeviceType.UNPROVISIONED, devService.getStatus("test01"));
		
		// cleanup - delete the devices
		devService.removeDevice("test01");
		Assert.assertTrue(devChecker.awaitRemoval());
	}
	
	@Test
	public void testRunningStatus() throws InterruptedException, DeviceException {
		setupServices();
		
		// create and start devices checker
		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();
		Assert.assertEquals(0, devChecker.getCurrentCreateCount(false));
		
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);
		Device device = createDeviceSample(DeviceActivationType.ACTIVE);
		DeviceConfiguration config = createConfigSample("config_id");
		device.setConfiguration(config);
		
		Assert.assertNotNull(repository);
		// The first lookup yields oldDevice and every later one yields the configured device.
		Mockito.when(repository.getEObject(Matchers.any(TOSDevicePackage.Literals.DEVICE.getClass()), Matchers.any(String.class)))
		.thenReturn(oldDevice)
		.thenReturn(device);
		
		Device dev = devService.updateDevice(device);
		Assert.assertNotNull(dev);
		Assert.assertEquals(device, dev);

		// assert devices are created
		Assert.assertEquals(1, devChecker.getCurrentCreateCount(true));
		deviceService = getService(DeviceService.class);
		Assert.assertNotNull(deviceService);
		
		Thread.sleep(3000);
		// assert device has correct internal state
		Assert.assertEquals(LifeCycleDeviceType.PROVISIONED, devService.getStatus("test01"));
		
		dev = devService.getDeviceById("test01");
		
		// start device through service
		Assert.assertTrue(devService.startDevice("test01"));
		
		// assert state of running device
		Assert.assertEquals(LifeCycleDeviceType.RUNNING, devService.getStatus("test01"));
		
		// After stopping, the device is expected to fall back to PROVISIONED, not UNPROVISIONED,
		// because its configuration remains.
		devService.stopDevice("test01");
		
		Thread.sleep(3000);
		// assert state of stopped device
		Assert.assertEquals(LifeCycleDeviceType.PROVISIONED, devService.getStatus("test01"));
		
		// cleanup - delete the devices
		devService.removeDevice("test01");
		Assert.assertTrue(devChecker.awaitRemoval());
	}
	
	@Test
	public void testRunningStatusOnUpdates() throws Exception {
		setupServices();
		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();
		Device device = createDeviceSample(DeviceActivationType.ACTIVE);
		// Length 1 with a signal entry for second 0 only, so this program covers every second it
		// runs.
		device.setConfiguration(createConfigSample("config_id", 1));
		// First lookup returns null, the second returns device, and all later ones return the same
		// deep copy; the copy is made once, here, so later changes to device do not reach it.
		Mockito.when(repository.getEObject(Matchers.any(TOSDevicePackage.Literals.DEVICE.getClass()), Matchers.any(String.class)))
		.thenReturn(null, device, EcoreUtil.copy(device));
		devService.updateDevice(device);
		Assert.assertEquals(1, devChecker.getCurrentCreateCount(true));
		// Gives the asynchronous provisioning a second to finish before startDevice is called.
		Thread.sleep(1000);
		Assert.assertTrue(devService.startDevice("test01"));
		
		// reloads of a changed and an unchanged device with the same configuration keep it running
		devService.initializeDevice("test01", true, false);
		Assert.assertEquals(LifeCycleDeviceType.RUNNING, devService.getStatus("test01"));
		devService.initializeDevice("test01", true, false);
		Assert.assertEquals(LifeCycleDeviceType.RUNNING, devService.getStatus("test01"));
		
		// a new intersection restarts the simulation
		devService.updateDeviceConfiguration("test01", createConfigSample("config_2", 1));
		// createConfigSample gives config_2 a fresh random intersection id, so this replaces the
		// intersection while the device is running.
		Assert.assertEquals(LifeCycleDeviceType.RUNNING, devService.getStatus("test01"));
		// A deep copy of the stored device is passed, so updateDevice receives a different
		// instance with the same content.
		devService.updateDevice(EcoreUtil.copy(devService.getDeviceById("test01")));
		Assert.assertEquals(LifeCycleDeviceType.RUNNING, devService.getStatus("test01"));
		
		// a device without configuration stops
		devService.updateDevice(createDeviceSample(DeviceActivationType.ACTIVE));
		// createDeviceSample attaches no configuration.
		Assert.assertFalse(devService.isRunning("test01"));
		
		// a simulation that misses the entry for second 1 stops itself, the device can start again
		devService.updateDeviceConfiguration("test01", createConfigSample("config_3", 2));
		// config_3 has length 2 but only an entry for second 0; the 2.5 second wait covers the
		// two-second program, and the second startDevice must succeed again.
		Assert.assertTrue(devService.startDevice("test01"));
		Thread.sleep(2500);
		Assert.assertTrue(devService.startDevice("test01"));
		
		devService.removeDevice("test01");
		Assert.assertTrue(devChecker.awaitRemoval());
	}
	
	/** a configuration whose intersection runs a program of the given length with an entry for second 0 only */
	private DeviceConfiguration createConfigSample(String id, int length) {
		// Starts from the single-argument builder, so the configuration holds exactly one
		// intersection, which is also its current one.
		DeviceConfiguration config = createConfigSample(id);
		// One Program instance is shared by every time table entry created below.
		Program program = TOSDeviceFactory.eINSTANCE.createProgram();
		program.setLength(length);
		program.setSignalTable(TOSDeviceFactory.eINSTANCE.createSignalTable());
		// The signal table gets a single CacheDataEntry, whose id "0" is the entry for second 0.
		program.getSignalTable().getCacheDataEntry().add(TOSDeviceFactory.eINSTANCE.createCacheDataEntry());
		program.getSignalTable().getCacheDataEntry().get(0).setId("0");
		config.getCurrentIntersection().setTimeTable(TOSDeviceFactory.eINSTANCE.createTimeTable());
		// One entry per ScheduleModeType value, all pointing at the same program, so the same
		// program is found whichever mode is looked up.
		for (ScheduleModeType mode : ScheduleModeType.values()) {
			TimeTableEntry entry = TOSDeviceFactory.eINSTANCE.createTimeTableEntry();
			entry.setMode(mode);
			entry.setProgram(program);
			config.getCurrentIntersection().getTimeTable().getEntry().add(entry);
		}
		return config;
	}
	
	private Device createDeviceSample(DeviceActivationType status) {
		// Every sample uses id "test01", the id the tests pass to getStatus, startDevice and
		// removeDevice, and starts out UNPROVISIONED whatever its activation state.
		Device device = TOSDeviceFactory.eINSTANCE.createDevice();
		device.setId("test01");
		device.setActivationState(status);
		device.setLifeCycleType(LifeCycleDeviceType.UNPROVISIONED);
		return device;
	}
	
	private DeviceConfiguration createConfigSample(String id) {
		DeviceConfiguration config = TOSDeviceFactory.eINSTANCE.createDeviceConfiguration();
		config.setId(id);
		Intersection intersection = TOSDeviceFactory.eINSTANCE.createIntersection();
		// A random UUID per call means two configurations never share an intersection id, which
		// the new-intersection step of testRunningStatusOnUpdates relies on.
		intersection.setId(UUID.randomUUID().toString());
		config.getIntersection().add(intersection);
		config.setCurrentIntersection(intersection);
		return config;
	}
	
	/**
	 * setups all services needed for tests
	 */
	private void setupServices() {
		// Registered with no service properties.
		Dictionary<String, Object> properties = new Hashtable<>();

		// The prototype factory returns the same mock to every requesting bundle, so all consumers
		// see this test's stubbings.
		registerServiceForCleanup(EMFRepository.class, new PrototypeServiceFactory<EMFRepository>() {

			@Override
			public EMFRepository getService(Bundle bundle, ServiceRegistration<EMFRepository> registration) {
				return repository;
			}

			@Override
			public void ungetService(Bundle bundle, ServiceRegistration<EMFRepository> registration,
					EMFRepository service) {
				// On a Mockito mock, dispose is only recorded and does nothing.
				repository.dispose();

			}

		}, properties);
		ServiceChecker<EMFRepository> repoChecker = createCheckerTrackedForCleanUp(EMFRepository.class);
		repoChecker.start();
		// Waits until exactly one EMFRepository registration is seen, so the devices service can
		// find the mock.
		Assert.assertEquals(1, repoChecker.getCurrentCreateCount(true));
		
		// get EventAdmin
		ServiceChecker<EventAdmin> adminChecker = createCheckerTrackedForCleanUp(EventAdmin.class);
		adminChecker.start();
		// Requires exactly one EventAdmin to be present before the tests go on.
		Assert.assertEquals(1, adminChecker.getCurrentCreateCount(true));
				
		// create factories checker
		ServiceChecker<DevicesService> checker = createCheckerTrackedForCleanUp(DevicesService.class);
		checker.start();
		Assert.assertNotNull(checker);
		// Exactly one DevicesService must be registered before getService is called.
		Assert.assertEquals(1, checker.getCurrentCreateCount(true));
		
		devService = getService(DevicesService.class);
		Assert.assertNotNull(devService);
	}
}
