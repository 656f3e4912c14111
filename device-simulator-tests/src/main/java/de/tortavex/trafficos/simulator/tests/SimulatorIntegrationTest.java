/*
 * Integration tests, run inside an OSGi framework, that build a three-way intersection through
 * IntersectionService and SignalPlanService, give it a fixed-time program and run a
 * DeviceSimulator over it. The first test routes each simulator step through EventAdmin as an
 * event on a "dataEntry/<intersection id>" topic to a registered handler, which checks that step's
 * data. The second test counts steps directly to check stopping, restarting and the timetable
 * window. doBefore gives each test a fresh options map and doAfter stops any simulator still
 * running.
 */
package de.tortavex.trafficos.simulator.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.tortavex.trafficos.model.device.ConflictingLane;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Parameter;
import de.tortavex.trafficos.model.device.Phase;
import de.tortavex.trafficos.model.device.PhaseGroup;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.TimeTableEntry;
import de.tortavex.trafficos.simulator.api.DeviceSimulator;
import de.tortavex.trafficos.simulator.api.DeviceStatusCallback;
import de.tortavex.trafficos.simulator.api.IntersectionService;
import de.tortavex.trafficos.simulator.api.SignalPlanService;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@RunWith(MockitoJUnitRunner.class)
public class SimulatorIntegrationTest extends AbstractOSGiTest {

	/**
	 * Set by setupSimulationServices; handleDataEntry needs it to post step events.
	 */
	private EventAdmin eventAdmin;
	private IntersectionService interService;
	private SignalPlanService sigService;
	/**
	 * Layout options keyed by lane position, handed to createIntersection.
	 */
	private Map<Integer, String> options;
	/**
	 * Only testSimulation assigns this; handleDataEntry reads its id for the event topic.
	 */
	private Intersection intersection;
	private DeviceSimulator simulator;

	public SimulatorIntegrationTest() {
		// FrameworkUtil.getBundle returns null for a class not loaded by a bundle, so the test
		// only works when deployed as a bundle.
		super(FrameworkUtil.getBundle(SimulatorIntegrationTest.class).getBundleContext());
	}


	@Override
	public void doBefore() {
		options = new HashMap<>();
	}

	@Override
	public void doAfter() {
		// Stays null when a test fails before building a simulator.
		if (simulator != null) {
			simulator.stopSimulation();
		}
	}

	/**
	 * For each of the three services, starts a tracked checker, asserts it reports a count of one,
	 * then fetches the service; tests must call this before using eventAdmin, interService or
	 * sigService.
	 */
	private void setupSimulationServices() {
		ServiceChecker<EventAdmin> adminChecker = createCheckerTrackedForCleanUp(EventAdmin.class);
		adminChecker.start();
		Assert.assertEquals(1, adminChecker.getCurrentCreateCount(true));
		eventAdmin = getService(EventAdmin.class);
		Assert.assertNotNull(eventAdmin);
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		Assert.assertNotNull(checker);
		Assert.assertEquals(1, checker.getCurrentCreateCount(true));
		interService = getService(IntersectionService.class);
		Assert.assertNotNull(interService);
		ServiceChecker<SignalPlanService> sigChecker = createCheckerTrackedForCleanUp(SignalPlanService.class);
		sigChecker.start();
		Assert.assertNotNull(sigChecker);
		Assert.assertEquals(1, sigChecker.getCurrentCreateCount(true));
		sigService = getService(SignalPlanService.class);
		Assert.assertNotNull(sigService);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void testSimulation() throws InterruptedException {


		setupSimulationServices();

		// Starts at -1 so the first event increments it to 0, matching cycle counter 0 and entry
		// index 1.
		AtomicInteger ai = new AtomicInteger(-1);
		AtomicInteger passed = new AtomicInteger();
		CountDownLatch cdl = new CountDownLatch(1);

		EventHandler handler = new EventHandler() {

			@Override
			public void handleEvent(Event event) {
				ai.incrementAndGet();
				// the first 21 events have passed every check
				if (ai.get() == 21 && passed.get() == 21) {
					cdl.countDown();
				}
				DataEntry entry = (DataEntry) event.getProperty("device.dataEntry");
				Integer cycleCounter = (Integer) event.getProperty("device.cycleCounter");
				if (entry == null) {
					// The AssertionError is raised in the event delivery thread, not the test
					// thread; the test sees it only as the latch wait timing out.
					fail();
				} else {
					System.out.println("Simulation step " + ai.get());
					// For the third event ai is 2, so the cycle counter must be 2, the index 3 and
					// the Parameter value "2".
					assertEquals(ai.get(), cycleCounter.intValue());
					assertEquals((ai.get() + 1), entry.getIndex());
					// expect 8 elements for the current 3-way model intersection
					assertEquals(8, entry.getValue().size());
					List<DataValue> values = entry.getValue();
					List<DataValue> txValue = values.stream().filter(v -> v.getElement() instanceof Parameter)
							.collect(Collectors.toList());
					assertFalse(txValue.isEmpty());
					// Exactly one Parameter value per step, carrying the step number as text.
					assertEquals(1, txValue.size());
					DataValue tx = txValue.get(0);
					assertEquals(String.valueOf(ai.get()), tx.getValue());
					List<DataValue> sigGroups = values.stream()
							.filter(v -> v.getElement() instanceof Output)
							.collect(Collectors.toList());
					assertFalse(sigGroups.isEmpty());
					// Seven Outputs plus the one Parameter make up all eight values.
					assertEquals(7, sigGroups.size());
					passed.incrementAndGet();
				}



			}
		};
		Dictionary properties = new Hashtable();
		// The wildcard matches the topic built in handleDataEntry for any intersection id.
		properties.put(EventConstants.EVENT_TOPIC, "dataEntry/*");

		registerServiceForCleanup(EventHandler.class, handler, properties);
		ServiceChecker<EventHandler> trackedHandler = createCheckerTrackedForCleanUp(EventHandler.class);
		trackedHandler.start();
		assertEquals(1, trackedHandler.getCurrentCreateCount(true));


		// Create 3-way intersection

		// Main Road
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");

		// Side Road
		options.put(2, "sec.left.right.merge");

		// Keys 0 and 1 describe the main road approaches, key 2 the side road.
		intersection = interService.createIntersection(options);
		assertNotNull(intersection);

		// Create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");

		assertFalse(phases.isEmpty());

		// Create phase groups
		sigService.createPhaseGroups(intersection);

		assertFalse(intersection.getPhaseGroup().isEmpty());

		// we want to create a program from the best scored phase group
		List<PhaseGroup> phGroups = intersection.getPhaseGroup().stream()
				.sorted(Comparator.comparing(PhaseGroup::getPenalty))
				.collect(Collectors.toList());
		// Sorted ascending by penalty, so index 0 holds the lowest-penalty group.
		PhaseGroup pg = phGroups.get(0);

		List<Phase> groupPhases = pg.getPhase();
		// Only PH_0, PH_2 and PH_3 get new weight ranges; any other phase in the group keeps its
		// weights.
		for (Phase p : groupPhases) {
			if (p.getId().equals("PH_0")){
				p.setWeightMax(70);
				p.setWeightMin(60);
			} else if (p.getId().equals("PH_2")){
				p.setWeightMax(50);
				p.setWeightMin(30);
			} else if (p.getId().equals("PH_3")){
				p.setWeightMax(20);
				p.setWeightMin(10);
			}
		}

		// generate new FixTimeProgram that is assigned to the intersection
		Program program = sigService.createFixTimeProgram(pg, UUID.randomUUID().toString(), 100);
		assertNotNull(program);

		// The returned map must be non-empty for the simulation to be checked.
		Map<Integer, Map<ConflictingLane, String>> programMap = sigService.applyProgram(intersection, program,
				ScheduleModeType.WORKING_DAY);
		assertNotNull(programMap);
		assertFalse(programMap.isEmpty());

		simulator = new DeviceSimulator(new TestCallback());
		simulator.initializeSimulation(intersection);
		// Each step is posted asynchronously through EventAdmin, so the handler runs on a
		// different thread from this test.
		simulator.setNotifyConsumer(this::handleDataEntry);
		simulator.startSimulation();
		// Waits up to 30 seconds for the handler to open the latch.
		assertTrue(cdl.await(30, TimeUnit.SECONDS));

	}

	@Test
	public void testRestartAndTimeWindow() throws InterruptedException {
		setupSimulationServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		Intersection inter = interService.createIntersection(options);
		sigService.createPhases(inter, "all.phases");
		sigService.createPhaseGroups(inter);
		// Takes the first phase group unsorted, unlike testSimulation.
		sigService.applyProgram(inter, sigService.createFixTimeProgram(inter.getPhaseGroup().get(0), "p", 100), ScheduleModeType.WORKING_DAY);
		AtomicInteger steps = new AtomicInteger();
		simulator = new DeviceSimulator(new TestCallback());
		simulator.initializeSimulation(inter);
		// Counts steps directly; no events are posted in this test.
		simulator.setNotifyConsumer((e, tx) -> steps.incrementAndGet());
		assertTrue(simulator.startSimulation());
		// Gives the simulator time for at least one step, which the next asserts check.
		Thread.sleep(1500);
		assertTrue(simulator.stopSimulation());
		int stopped = steps.get();
		assertTrue(stopped > 0);

		// started again, it takes no step outside the entry's time window and steps again inside it
		TimeTableEntry tte = inter.getTimeTable().getEntry().get(0);
		Calendar now = Calendar.getInstance();
		// Begin becomes the current minute of the day plus two, e.g. 14:30 gives 872 with end 873,
		// so the present minute 870 lies outside the window.
		tte.setBegin(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 2);
		tte.setEnd(tte.getBegin() + 1);
		assertTrue(simulator.startSimulation());
		Thread.sleep(1500);
		// An unchanged count shows the restarted simulation took no step outside the window.
		assertEquals(stopped, steps.get());
		// The window is widened to the whole day on the same entry without restarting, so the
		// running simulation must pick up the change to step again.
		tte.setBegin(0);
		tte.setEnd(24 * 60);
		Thread.sleep(1500);
		assertTrue(steps.get() > stopped);
	}

	/**
	 * Wraps a step's entry and cycle counter into an event on the intersection's topic.
	 */
	private void handleDataEntry(DataEntry entry, Integer tx) {
		String topic =String.format("dataEntry/%s", intersection.getId());
		Map<String, Object> properties = new HashMap<>();
		properties.put("device.dataEntry", entry);
		properties.put("device.cycleCounter", tx);
		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}

	/**
	 * Only reports stops; start notifications are ignored.
	 */
	public class TestCallback implements DeviceStatusCallback {

		@Override
		public void statusChanged(boolean running) {
			if (!running) {
				System.out.println("Simulation has been stopped");
			}
		}
	}
}
