/*
 * Integration tests that run inside an OSGi framework and exercise the registered DevicesService
 * against a Mockito repository mock that is itself published as an EMFRepository service. Each
 * test first calls setupServices, which registers the mock, waits for the dependent services and
 * wires the query-builder stubs. The test then stubs repository reads in call order and drives
 * DevicesService. It checks results, repository interactions and whether a DeviceService appears
 * or disappears. Device configurations carrying a deviceId property are deleted before and after
 * every test, so no device from an earlier run is recreated.
 */
package de.tortavex.trafficos.device.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyMap;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DeviceLifeCycleHandler;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.device.api.DevicesService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.IdNameElement;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TOSDevicePackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;
import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.callera.emf.repository.EMFRepository;
import org.callera.emf.repository.query.IQuery;
import org.callera.emf.repository.query.IQueryBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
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

@RunWith(MockitoJUnitRunner.class)
public class DevicesServiceIntegrationTest extends AbstractOSGiTest {

	/**
	 * The mock handed out by the EMFRepository service factory, so every repository call made by
	 * the services under test lands here and can be stubbed and verified.
	 */
	@Mock
	private QueryRepositoryMock repository;
	
	/**
	 * Returned from repository.createQueryBuilder(); its fluent methods are stubbed to return
	 * itself so the data-entry query chain can be verified step by step.
	 */
	@Mock
	private IQueryBuilder builder;

	/**
	 * The service under test, looked up from the framework in setupServices after its registration
	 * count reaches 1.
	 */
	private DevicesService devService;
	
	/**
	 * A device-level service that the tests expect to be registered once updateDevice activates a
	 * device; it is fetched only after the checker reports it.
	 */
	private DeviceService deviceService;

	/**
	 * Used only to mark the fixed pauses that give the framework time to inject or modify
	 * DeviceService.
	 */
	private static final Logger logger = Logger.getLogger(DevicesServiceIntegrationTest.class.getName());

	/**
	 * The bundle context of the bundle that loaded this class goes to the base class, so the test
	 * only works when loaded by an OSGi bundle; FrameworkUtil.getBundle yields null otherwise.
	 */
	public DevicesServiceIntegrationTest() {
		super(FrameworkUtil.getBundle(DevicesServiceIntegrationTest.class).getBundleContext());
	}

	/**
	 * Runs before each test to remove any device configuration left behind, since such a
	 * configuration would be turned into a DeviceService and distort the create counts.
	 */
	@Override
	public void doBefore() {

		ConfigurationAdmin configAdmin = getConfigAdmin();
		try {
			// The filter matches every configuration that has a deviceId property with any value.
			Configuration[] configs = configAdmin.listConfigurations("(deviceId=*)");
			// ConfigurationAdmin returns null rather than an empty array when nothing matches.
			if (configs != null) {
				for (Configuration c : configs) {
					c.delete();
				}
			}
		} catch (IOException | InvalidSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same cleanup as doBefore, so a test that fails before removeDevice leaves no device
	 * configuration for the next one.
	 */
	@Override
	public void doAfter() {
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

	/**
	 * Passes when setupServices passes, since every assertion here lives in that method.
	 */
	@Test
	public void testServiceCreation() {

		setupServices();
	}

	/**
	 * One stored ACTIVE device must come back from getActiveDevices, and the full device list must
	 * be read exactly once.
	 */
	@Test
	public void testActiveDevice() {

		setupServices();

		Device device = createDeviceSample(DeviceActivationType.ACTIVE);

		List<EObject> list = new ArrayList<EObject>();
		list.add(device);

		assertNotNull(repository);
		// Only the DEVICE class literal is stubbed; any other argument gets Mockito's default
		// empty list.
		when(repository.getAllEObjects(TOSDevicePackage.Literals.DEVICE)).thenReturn(list);

		List<Device> result = devService.getActiveDevices();

		assertNotNull(result);
		assertFalse(result.isEmpty());

		// The matcher is built from the class of the DEVICE literal rather than the literal
		// itself.
		verify(repository, times(1)).getAllEObjects(any(TOSDevicePackage.Literals.DEVICE.getClass()));
	}

	/**
	 * Mirror of testActiveDevice: the single stored device is INACTIVE, so the active list must be
	 * empty, though not null.
	 */
	@Test
	public void testInactiveDevice() {

		setupServices();

		Device device = createDeviceSample(DeviceActivationType.INACTIVE);

		List<EObject> list = new ArrayList<EObject>();
		list.add(device);

		assertNotNull(repository);
		when(repository.getAllEObjects(TOSDevicePackage.Literals.DEVICE)).thenReturn(list);

		// The expected empty result shows the activation filtering happens in DevicesService on
		// the list it gets from the repository.
		List<Device> result = devService.getActiveDevices();

		assertNotNull(result);
		assertTrue(result.isEmpty());

		verify(repository, times(1)).getAllEObjects(any(TOSDevicePackage.Literals.DEVICE.getClass()));
	}

	/**
	 * getAllDevices must return the INACTIVE device too, so it applies no activation filter.
	 */
	@Test
	public void testAllDevices() {

		setupServices();

		Device device = createDeviceSample(DeviceActivationType.INACTIVE);

		List<EObject> list = new ArrayList<EObject>();
		list.add(device);

		assertNotNull(repository);
		when(repository.getAllEObjects(TOSDevicePackage.Literals.DEVICE)).thenReturn(list);

		// Same single getAllEObjects call is verified below as for getActiveDevices.
		List<Device> result = devService.getAllDevices();

		assertNotNull(result);
		assertFalse(result.isEmpty());

		verify(repository, times(1)).getAllEObjects(any(TOSDevicePackage.Literals.DEVICE.getClass()));
	}

	/**
	 * A null id must give null, with no repository stub at all; an unstubbed getEObject would also
	 * return null.
	 */
	@Test
	public void testDeviceNullId() {

		setupServices();

		Device device = devService.getDeviceById(null);

		assertNull(device);
	}

	/**
	 * An id the repository does not know (stubbed to null) must give null rather than an
	 * exception.
	 */
	@Test
	public void testDeviceWrongId() throws InterruptedException {

		setupServices();

		assertNotNull(repository);
		// These matchers accept any class argument and any id string.
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(null);

		Device device = devService.getDeviceById("test");

		assertNull(device);
	}

	/**
	 * The stubbed device is returned for any id, so the id check below confirms the object passes
	 * through unchanged.
	 */
	@Test
	public void testDeviceIdOK() throws InterruptedException {

		setupServices();

		Device device = createDeviceSample(DeviceActivationType.ACTIVE);

		assertNotNull(repository);
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(device);

		// "test01" is the id every sample device from createDeviceSample carries.
		Device dev = devService.getDeviceById("test01");

		assertNotNull(dev);
		assertEquals("test01", dev.getId());
	}

	/**
	 * A device whose id was cleared must be rejected with a null result before it reaches the
	 * repository.
	 */
	@Test
	public void testUpdateDeviceNullId() throws InterruptedException {

		setupServices();

		Device device = createDeviceSample(DeviceActivationType.ACTIVE);

		device.setId(null);

		Device dev = devService.updateDevice(device);

		assertNull(dev);

	}
	
	/**
	 * Stored-device lookup returns null first, so updateDevice treats the device as new, and the
	 * test expects exactly one DeviceService to be created for it.
	 */
	@Test
	public void testUpdateDeviceNew() throws InterruptedException {


		setupServices();
		
		// Started before the update so the 0 to 1 change in its create count can be observed.
		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();
		assertEquals(0L, devChecker.getCurrentCreateCount(false));

		Device device = createDeviceSample(DeviceActivationType.ACTIVE);

		assertNotNull(repository);
		// Stubs are consumed in call order: first getEObject call gives null (not stored), every
		// later call gives device, because Mockito repeats the last stubbed value.
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(null).thenReturn(device);

		Device dev = devService.updateDevice(device);

		assertNotNull(dev);
		assertEquals(device, dev);
		
		// The new ACTIVE device must produce exactly one DeviceService registration.
		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		Device currDevice = deviceService.getDevice();
		
		assertEquals(device.getId(), currDevice.getId());
		assertEquals(device, currDevice);
		assertEquals(LifeCycleDeviceType.UNPROVISIONED, currDevice.getLifeCycleType());
		
		// Removing the device must unregister the DeviceService, which awaitRemoval below
		// confirms.
		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());

	}
	
	

	/**
	 * The stored device is the very object passed in, so the update path that sees no change must
	 * still return that device.
	 */
	@Test
	public void testUpdateDeviceNoUpdateNeeded() throws InterruptedException {

		setupServices();

		Device device = createDeviceSample(DeviceActivationType.ACTIVE);

		assertNotNull(repository);
		// No ServiceChecker here, so only the returned value is asserted.
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(device);

		Device dev = devService.updateDevice(device);

		assertNotNull(dev);
		assertEquals(device, dev);
	}
	
	
	/**
	 * Walks a device from INACTIVE to ACTIVE and back, expecting the ACTIVE update to create one
	 * DeviceService and the INACTIVE update not to create another.
	 */
	@Test
	public void testUpdateDeviceOK() throws InterruptedException {

		setupServices();
		
		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();

		assertEquals(0L, devChecker.getCurrentCreateCount(false));

		Device newDevice = createDeviceSample(DeviceActivationType.ACTIVE);
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);

		assertNotNull(repository);
		// Read order: oldDevice (INACTIVE) for the first update, newDevice for the lookup after
		// it, then oldDevice for every later call, including getDeviceById near the end.
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(oldDevice).thenReturn(newDevice).thenReturn(oldDevice);

		Device dev = devService.updateDevice(newDevice);

		assertNotNull(dev);
		assertEquals(newDevice, dev);
		
		logger.info("Starting waiting till DeviceService is injected");
		// Fixed pause before awaitCreation so asynchronous injection of DeviceService has time to
		// complete.
		Thread.sleep(3000L);
		
		assertNotNull(devChecker);
		
		assertTrue(devChecker.awaitCreation());

		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		Device currDevice = deviceService.getDevice();
		
		assertEquals(newDevice.getId(), currDevice.getId());
		assertEquals(newDevice, currDevice);
		assertEquals(LifeCycleDeviceType.UNPROVISIONED, currDevice.getLifeCycleType());
		
		// oldDevice was built INACTIVE, so this update asks to deactivate the device that is now
		// ACTIVE.
		oldDevice.setActivationState(DeviceActivationType.INACTIVE);		
		dev = devService.updateDevice(oldDevice);
		
		assertNotNull(dev);
		assertEquals(oldDevice, dev);
		
		logger.info("Starting waiting till DeviceService is modified");
		Thread.sleep(3000L);
		
		assertNotNull(devChecker);

		// The count must still be 1: deactivation may modify the existing DeviceService but must
		// not register a second one.
		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		// The last stub repeats oldDevice, so this read returns the INACTIVE object asserted
		// below.
		currDevice = devService.getDeviceById("test01");
		
		assertEquals(LifeCycleDeviceType.UNPROVISIONED, currDevice.getLifeCycleType());
		assertEquals(DeviceActivationType.INACTIVE, currDevice.getActivationState());
		
		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());
	}

	/**
	 * Activates the device, then replaces its configuration through DevicesService and checks that
	 * the running DeviceService sees the new configuration.
	 */
	@Test
	public void testUpdateDevConfigOK() throws InterruptedException {

		setupServices();

		Device newDevice = createDeviceSample(DeviceActivationType.ACTIVE);
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);

		assertNotNull(repository);
		// Four reads are stubbed: old, new, new, old; any read after the fourth keeps returning
		// oldDevice.
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(oldDevice).thenReturn(newDevice).thenReturn(newDevice).thenReturn(oldDevice);

		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();

		assertEquals(0L, devChecker.getCurrentCreateCount(false));

		Device dev = devService.updateDevice(newDevice);

		assertNotNull(dev);
		assertEquals(newDevice, dev);

		// Exactly one save comes from activating the new device.
		verify(repository, times(1)).save(any(Device.class));

		assertNotNull(devChecker);

		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		logger.info("Starting waiting till DeviceService is injected");
		Thread.sleep(3000L);

		DeviceConfiguration config = createConfigSample("conf_id");
		DeviceConfiguration c = devService.updateDeviceConfiguration("test01", config);

		// Mockito counts every save since the mock was created, so times(3) means the
		// configuration update added two saves to the one above.
		verify(repository, times(3)).save(any(Device.class));

		assertNotNull(c);
		
		dev = deviceService.getDevice();
		
		assertEquals(config, dev.getConfiguration());
		
		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());

	}

	/**
	 * Same flow as testUpdateDevConfigOK, but for device information; the count below expects one
	 * save for the information update, giving 2 in total.
	 */
	@Test
	public void testUpdatedDevInfoOK() throws InterruptedException {

		setupServices();

		Device newDevice = createDeviceSample(DeviceActivationType.ACTIVE);
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);

		assertNotNull(repository);
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(oldDevice).thenReturn(newDevice).thenReturn(newDevice).thenReturn(oldDevice);

		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();

		assertEquals(0L, devChecker.getCurrentCreateCount(false));

		Device dev = devService.updateDevice(newDevice);

		assertNotNull(dev);
		assertEquals(newDevice, dev);

		verify(repository, times(1)).save(any(Device.class));

		assertNotNull(devChecker);

		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		logger.info("Starting waiting till DeviceService is injected");
		Thread.sleep(3000L);

		DeviceInfo info = createInfoSample(); 
		
		DeviceInfo updatedInfo = devService.updateDeviceInformation("test01", info);
		
		assertNotNull(updatedInfo);
		assertEquals(info, updatedInfo);
		
		// Cumulative count: one save from updateDevice plus one from updateDeviceInformation.
		verify(repository, times(2)).save(any(Device.class));

		
		dev = deviceService.getDevice();
		
		assertEquals(info, dev.getDeviceInformation());
		
		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());

	}

	/**
	 * After activating a device, queries data entries over a window from 10 s before to 10 s after
	 * now and checks the timestamp range query is built once.
	 */
	@Test
	public void testOKDataEntry() throws InterruptedException {

		setupServices();

		Device newDevice = createDeviceSample(DeviceActivationType.ACTIVE);
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);

		// setupServices already registered the repository, so this second checker must see a count
		// of 1 straight away.
		ServiceChecker<EMFRepository> repoChecker = createCheckerTrackedForCleanUp(EMFRepository.class);
		repoChecker.start();
		assertEquals(1L, repoChecker.getCurrentCreateCount(false));

		assertNotNull(repository);
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(oldDevice).thenReturn(newDevice).thenReturn(newDevice).thenReturn(oldDevice);

		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();

		assertEquals(0L, devChecker.getCurrentCreateCount(false));

		Device dev = devService.updateDevice(newDevice);

		assertNotNull(dev);
		assertEquals(newDevice, dev);

		verify(repository, times(1)).save(any(Device.class));

		assertNotNull(devChecker);

		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		assertTrue(devChecker.awaitCreation());

		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		logger.info("Starting waiting till DeviceService is injected");
		Thread.sleep(3000L);

		DataEntry dataEntry = createDataEntrySample();
		List<EObject> list = new ArrayList<EObject>();
		list.add(dataEntry);

		when(repository.getEObjectsByQuery(Mockito.any(TOSDevicePackage.Literals.DATA_ENTRY.getClass()),
				Mockito.any(IQuery.class), anyMap())).thenReturn(list);

		// The window is plus and minus 10000 ms, so start precedes end and the query path is
		// taken.
		Date startDate = new Date(System.currentTimeMillis() - 10000);
		Date endDate = new Date(System.currentTimeMillis() + 10000);
		String deviceId = "test01";

		List<DataEntry> result = devService.getDataEntries(deviceId, startDate, endDate);

		assertNotNull(result);
		assertFalse(result.isEmpty());
		verify(repository, times(1)).getEObjectsByQuery(
				Mockito.any(TOSDevicePackage.Literals.DATA_ENTRY.getClass()), Mockito.any(IQuery.class),
				anyMap());
		verify(repository, times(1)).createQueryBuilder();
		// The chain must select the DATA_ENTRY timestamp column, then ask for a range query and
		// build it, each step once.
		verify(builder, times(1)).column(TOSDevicePackage.Literals.DATA_ENTRY__TIMESTAMP);
		verify(builder, times(1)).rangeQuery();
		verify(builder, times(1)).build();

		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());


	}

	/**
	 * Same flow as testOKDataEntry, but the repository returns an empty list for the query, which
	 * must come back as an empty, non-null result.
	 */
	@Test
	public void testNoDataEntry() throws InterruptedException {

		setupServices();

		Device newDevice = createDeviceSample(DeviceActivationType.ACTIVE);
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);

		assertNotNull(repository);
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(oldDevice).thenReturn(newDevice).thenReturn(newDevice).thenReturn(oldDevice);

		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();

		assertEquals(0L, devChecker.getCurrentCreateCount(false));

		Device dev = devService.updateDevice(newDevice);

		assertNotNull(dev);
		assertEquals(newDevice, dev);

		verify(repository, times(1)).save(any(Device.class));

		assertNotNull(devChecker);

		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		logger.info("Starting waiting till DeviceService is injected");
		Thread.sleep(3000L);

		/* updateDevice reads the device once, the activated DeviceService once more */
		verify(repository, times(2)).getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()),
				any(String.class));

	
		DataEntry dataEntry = createDataEntrySample();
		List<EObject> list = new ArrayList<EObject>();
		list.add(dataEntry);

		// The matchers accept any query and parameter map, so the empty LinkedList is returned
		// whatever query DevicesService builds.
		when(repository.getEObjectsByQuery(Mockito.any(TOSDevicePackage.Literals.DATA_ENTRY.getClass()),
				Mockito.any(IQuery.class), anyMap())).thenReturn(new LinkedList<EObject>());

		Date startDate = new Date(System.currentTimeMillis());
		Date endDate = new Date(System.currentTimeMillis() + 10000);
		String deviceId = "test01";

		List<DataEntry> result = devService.getDataEntries(deviceId, startDate, endDate);

		assertNotNull(result);
		assertTrue(result.isEmpty());

		verify(repository, times(1)).getEObjectsByQuery(
				Mockito.any(TOSDevicePackage.Literals.DATA_ENTRY.getClass()), Mockito.any(IQuery.class),
				anyMap());
		verify(repository, times(1)).createQueryBuilder();
		verify(builder, times(1)).column(TOSDevicePackage.Literals.DATA_ENTRY__TIMESTAMP);
		verify(builder, times(1)).rangeQuery();
		verify(builder, times(1)).build();
		
		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());

	}

	/**
	 * Start date lies 10 s after end date, and the service must answer with an empty list without
	 * building any query.
	 */
	@Test
	public void testInconsistentDate() throws InterruptedException {

		setupServices();

		Device newDevice = createDeviceSample(DeviceActivationType.ACTIVE);
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);

		assertNotNull(repository);
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(oldDevice).thenReturn(newDevice).thenReturn(newDevice).thenReturn(oldDevice);

		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();

		assertEquals(0L, devChecker.getCurrentCreateCount(false));

		Device dev = devService.updateDevice(newDevice);

		assertNotNull(dev);
		assertEquals(newDevice, dev);

		verify(repository, times(1)).save(any(Device.class));

		assertNotNull(devChecker);

		assertTrue(devChecker.awaitCreation());
		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		logger.info("Starting waiting till DeviceService is injected");
		Thread.sleep(3000L);

	
		DataEntry dataEntry = createDataEntrySample();
		List<EObject> list = new ArrayList<EObject>();
		list.add(dataEntry);

		when(repository.getEObjectsByQuery(Mockito.any(TOSDevicePackage.Literals.DATA_ENTRY.getClass()),
				Mockito.any(IQuery.class), anyMap())).thenReturn(new LinkedList<EObject>());

		// start = now + 10000 ms and end = now - 10000 ms, giving a window of minus 20000 ms.
		Date startDate = new Date(System.currentTimeMillis() + 10000);
		Date endDate = new Date(System.currentTimeMillis() - 10000);
		String deviceId = "test01";

		List<DataEntry> result = devService.getDataEntries(deviceId, startDate, endDate);

		assertNotNull(result);
		assertTrue(result.isEmpty());

		// Zero calls on the builder and on createQueryBuilder show the inverted range is rejected
		// before the query is built.
		verify(repository, times(0)).createQueryBuilder();
		verify(builder, times(0)).column(TOSDevicePackage.Literals.DATA_ENTRY__TIMESTAMP);
		verify(builder, times(0)).rangeQuery();
		verify(builder, times(0)).build();
		
		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());
	}
	
	/**
	 * Takes the activated and configured device through start and stop, checking the life-cycle
	 * state seen by DeviceService: RUNNING after start, PROVISIONED after stop.
	 */
	@Test
	public void testSimulation() throws DeviceException, InterruptedException, InvalidSyntaxException {

		setupServices();

		Device newDevice = createDeviceSample(DeviceActivationType.ACTIVE);
		Device oldDevice = createDeviceSample(DeviceActivationType.INACTIVE);

		assertNotNull(repository);
		when(repository.getEObject(any(TOSDevicePackage.Literals.DEVICE.getClass()), any(String.class)))
				.thenReturn(oldDevice).thenReturn(newDevice).thenReturn(newDevice).thenReturn(oldDevice);

		ServiceChecker<DeviceService> devChecker = createCheckerTrackedForCleanUp(DeviceService.class);
		devChecker.start();

		assertEquals(0L, devChecker.getCurrentCreateCount(true));

		Device dev = devService.updateDevice(newDevice);

		assertNotNull(dev);
		assertEquals(newDevice, dev);

		verify(repository, times(1)).save(any(Device.class));

		assertNotNull(devChecker);

		assertEquals(1L, devChecker.getCurrentCreateCount(true));
		
		deviceService = getService(DeviceService.class);
		
		assertNotNull(deviceService);
		
		logger.info("Starting waiting till DeviceService is injected");
		Thread.sleep(3000L);

		DeviceConfiguration config = createConfigSample("conf_id");
		DeviceConfiguration c = devService.updateDeviceConfiguration("test01", config);

		verify(repository, times(3)).save(any(Device.class));

		assertNotNull(c);
		
		dev = deviceService.getDevice();
		
		assertEquals(config, dev.getConfiguration());
		
		// startDevice may throw DeviceException, which the test signature passes on, making the
		// test fail.
		devService.startDevice("test01");
		
		dev = deviceService.getDevice();
		
		assertEquals(LifeCycleDeviceType.RUNNING, dev.getLifeCycleType());
		
		devService.stopDevice("test01");
	
		dev = deviceService.getDevice();
	
		// dev was read before this pause, so the assertion below checks the same object reference
		// returned by getDevice.
		Thread.sleep(2000);
	
		assertEquals(LifeCycleDeviceType.PROVISIONED, dev.getLifeCycleType());
	
		devService.removeDevice("test01");
		
		assertTrue(devChecker.awaitRemoval());


	}

	/**
	 * Publishes the mock repository, waits until the repository, EventAdmin,
	 * DeviceLifeCycleHandler and DevicesService services each report a count of 1, then fetches
	 * DevicesService and stubs the query builder.
	 */
	private void setupServices() {

		Dictionary<String, Object> properties = new Hashtable<>();

		// A prototype factory hands the same mock to every requesting bundle, so all consumers
		// share one set of stubs and verify counts.
		registerServiceForCleanup(EMFRepository.class, new PrototypeServiceFactory<EMFRepository>() {

			@Override
			public EMFRepository getService(Bundle bundle, ServiceRegistration<EMFRepository> registration) {
				return repository;
			}

			@Override
			public void ungetService(Bundle bundle, ServiceRegistration<EMFRepository> registration,
					EMFRepository service) {
				// Releasing the service disposes the mock, which records only the call.
				repository.dispose();
			}
		}, properties);

		ServiceChecker<EMFRepository> repoChecker = createCheckerTrackedForCleanUp(EMFRepository.class);
		repoChecker.start();
		// Each checker must report exactly one instance; a missing or duplicate registration fails
		// the test here rather than later.
		assertEquals(1L, repoChecker.getCurrentCreateCount(true));

		ServiceChecker<EventAdmin> adminChecker = createCheckerTrackedForCleanUp(EventAdmin.class);
		adminChecker.start();
		assertEquals(1L, adminChecker.getCurrentCreateCount(true));

		ServiceChecker<DeviceLifeCycleHandler> lifeCycleChecker = createCheckerTrackedForCleanUp(DeviceLifeCycleHandler.class);
		lifeCycleChecker.start();
		assertEquals(1L, lifeCycleChecker.getCurrentCreateCount(true));

		ServiceChecker<DevicesService> checker = createCheckerTrackedForCleanUp(DevicesService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1L, checker.getCurrentCreateCount(true));

		devService = getService(DevicesService.class);

		assertNotNull(devService);

		// Each fluent builder step returns the builder itself so chained calls keep working, and
		// build() yields a null query, which the any(IQuery) matchers still accept.
		when(repository.createQueryBuilder()).thenReturn(builder);
		when(builder.column(TOSDevicePackage.Literals.DATA_ENTRY__TIMESTAMP)).thenReturn(builder);
		when(builder.rangeQuery()).thenReturn(builder);
		when(builder.build()).thenReturn(null);
	}

	/**
	 * Every sample uses id "test01", matching the ids passed to getDeviceById and removeDevice,
	 * and starts UNPROVISIONED, the life-cycle state tests expect after an update.
	 */
	private Device createDeviceSample(DeviceActivationType status) {
		Device device = TOSDeviceFactory.eINSTANCE.createDevice();
		device.setId("test01");
		device.setActivationState(status);
		device.setLifeCycleType(LifeCycleDeviceType.UNPROVISIONED);
		return device;
	}

	/**
	 * The single intersection gets a random UUID id and is both added to the intersection list and
	 * set as current, so the configuration refers to an intersection it contains.
	 */
	private DeviceConfiguration createConfigSample(String id) {
		DeviceConfiguration config = TOSDeviceFactory.eINSTANCE.createDeviceConfiguration();
		config.setId(id);

		Intersection intersection = TOSDeviceFactory.eINSTANCE.createIntersection();
		intersection.setId(UUID.randomUUID().toString());

		config.getIntersection().add(intersection);
		config.setCurrentIntersection(intersection);
		return config;
	}

	/**
	 * All four text fields are filled so that the equality check in testUpdatedDevInfoOK covers
	 * each of them.
	 */
	private DeviceInfo createInfoSample() {
		DeviceInfo info = TOSDeviceFactory.eINSTANCE.createDeviceInfo();
		info.setDescription("description");
		info.setHumanReadableName("human readable name");
		info.setShortName("alias");
		info.setTechnicalName("technical name");
		return info;
	}

	/**
	 * Builds one entry for device "test01" with a single value pointing at a named element, enough
	 * for a non-empty query result.
	 */
	private DataEntry createDataEntrySample() {
		DataEntry dataEntry = TOSDeviceFactory.eINSTANCE.createDataEntry();
		dataEntry.setDevice("test01");
		dataEntry.setId("test_id");
		dataEntry.setIndex(1234L);
		// The timestamp is the creation time, which lies inside the plus or minus 10 s window of
		// testOKDataEntry, though the mock returns the list without filtering.
		dataEntry.setTimestamp(new Date());

		DataValue dataValue = TOSDeviceFactory.eINSTANCE.createDataValue();
		dataValue.setValue("value_test");

		IdNameElement element = TOSDeviceFactory.eINSTANCE.createIdNameElement();
		element.setId("elId_test");
		element.setName("elName_test");
		dataValue.setElement(element);

		dataEntry.getValue().add(dataValue);

		return dataEntry;
	}

}
