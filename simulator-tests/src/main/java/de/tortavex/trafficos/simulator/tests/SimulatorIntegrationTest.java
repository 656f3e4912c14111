/*
 * An OSGi integration test that obtains the intersection, signal-plan and simulator services,
 * builds an intersection with a fixed-time program, runs the simulation and checks the data-entry
 * events it publishes. An event handler subscribed to the dataEntry topics validates each event
 * and releases a latch once 21 events have passed every check, while the test thread waits up to
 * 30 seconds on that latch. The services must be fetched before the intersection and program are
 * built, and the simulation is initialized before it is started; doAfter stops it whenever the
 * simulator service was obtained.
 */
package de.tortavex.trafficos.simulator.tests;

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
import de.tortavex.trafficos.simulator.api.IntersectionService;
import de.tortavex.trafficos.simulator.api.SignalPlanService;
import de.tortavex.trafficos.simulator.api.SimulatorService;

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
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Integration Tests for the Simulator
 */
@RunWith(MockitoJUnitRunner.class)
public class SimulatorIntegrationTest extends AbstractOSGiTest {
	
	private IntersectionService interService;
	private SignalPlanService sigService;
	
	private SimulatorService simService;
	
	/**
	 * Option strings keyed by position that are passed to createIntersection; doBefore replaces
	 * the map with a new empty one.
	 */
	private Map<Integer, String> options;
	
	/**
	 * Creates a new instance.
	 */
	public SimulatorIntegrationTest() {
		super(FrameworkUtil.getBundle(SimulatorIntegrationTest.class).getBundleContext());
	}
	
	/** 
	 * Before hook for testing
	 */
	public void doBefore() {
		options = new HashMap<Integer, String>();
	}
	
	/**
	 * After hook for testing
	 */
	public void doAfter() {
		if(simService != null) {
			// The null check covers a test that failed before the simulator service was fetched,
			// so there is nothing to stop.
			simService.stopSimulation();
		}
	}
	
	/**
	 * setups the simulation services
	 */
	private void setupSimulationServices() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		Assert.assertNotNull(checker);
		// Each checker must report exactly one created service instance before the service is
		// fetched; the same pattern repeats below for the signal-plan and simulator services.
		Assert.assertEquals(1, checker.getCurrentCreateCount(true));
		interService = getService(IntersectionService.class);
		Assert.assertNotNull(interService);
		
		ServiceChecker<SignalPlanService> sigChecker = createCheckerTrackedForCleanUp(SignalPlanService.class);
		sigChecker.start();
		Assert.assertNotNull(sigChecker);
		Assert.assertEquals(1, sigChecker.getCurrentCreateCount(true));
		sigService = getService(SignalPlanService.class);
		Assert.assertNotNull(sigService);
		
		ServiceChecker<SimulatorService> simChecker = createCheckerTrackedForCleanUp(SimulatorService.class);
		simChecker.start();
		Assert.assertNotNull(simChecker);
		Assert.assertEquals(1, simChecker.getCurrentCreateCount(true));
		simService = getService(SimulatorService.class);
		Assert.assertNotNull(simService);
	}

	/**
	 * Test a simulation
	 * @throws InterruptedException 
	 */
	@Test
	public void testSimulation() throws InterruptedException {
		setupSimulationServices();
		
		// Starts at -1 so the first event raises it to 0, which must match a cycle counter of 0
		// and an entry index of 1.
		final AtomicInteger ai = new AtomicInteger(-1);
		final AtomicInteger passed = new AtomicInteger();
		final CountDownLatch cdl = new CountDownLatch(1);
		
		EventHandler handler = new EventHandler() {
			
			@Override
			public void handleEvent(Event event) {
				// The latch test runs before the current event is validated, so when ai reaches 21
				// the value of passed counts events 0 to 20, the first 21 events.
				ai.incrementAndGet();
				// the first 21 events have passed every check
				if (ai.get() == 21 && passed.get() == 21) {
					cdl.countDown();
				}
				DataEntry entry = (DataEntry) event.getProperty("device.dataEntry");
				Integer cycleCounter = (Integer) event.getProperty("device.cycleCounter");
				if(entry == null) {
					// The AssertionError is raised in the event delivery thread, so passed is not
					// incremented, the latch never opens and the test fails on the await timeout.
					Assert.fail();
				} else {
					Assert.assertEquals(ai.get(), cycleCounter.intValue());
					Assert.assertEquals(ai.get() + 1,  entry.getIndex());
					// Each entry must hold exactly 8 values: one Parameter whose value is the
					// cycle counter as a string, and 7 Output values for the signal groups.
					Assert.assertEquals(8, entry.getValue().size());
					List<DataValue> values = entry.getValue();
					List<DataValue> txValue = values.stream()
							.filter(v -> v.getElement() instanceof Parameter)
							.collect(Collectors.toList());
					Assert.assertFalse(txValue.isEmpty());
					Assert.assertEquals(1, txValue.size());
					DataValue tx = txValue.get(0);
					Assert.assertEquals(String.valueOf(ai.get()), tx.getValue());
					List<DataValue> sigGroups = values.stream()
							.filter(v -> v.getElement() instanceof Output)
							.collect(Collectors.toList());
					Assert.assertFalse(sigGroups.isEmpty());
					Assert.assertEquals(7, sigGroups.size());
					passed.incrementAndGet();
				}
			}
		};
		Dictionary<String, Object> properties = new Hashtable<>();
		// The wildcard subscribes the handler to every topic below dataEntry.
		properties.put(EventConstants.EVENT_TOPIC, "dataEntry/*");
		registerServiceForCleanup(EventHandler.class, handler, properties);
		ServiceChecker<EventHandler> trackedHandler = createCheckerTrackedForCleanUp(EventHandler.class);
		trackedHandler.start();
		// Confirms the handler is registered as a tracked EventHandler before the simulation
		// starts publishing.
		Assert.assertEquals(1, trackedHandler.getCurrentCreateCount(true));
		
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = interService.createIntersection(options);
		Assert.assertNotNull(intersection);
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		Assert.assertFalse(phases.isEmpty());
		sigService.createPhaseGroups(intersection);
		Assert.assertFalse(intersection.getPhaseGroup().isEmpty());
		// Sorts the phase groups by ascending penalty, so get(0) picks the group with the lowest
		// penalty.
		List<PhaseGroup> phGroups = intersection.getPhaseGroup().stream().sorted(Comparator.comparing(PhaseGroup::getPenalty)).collect(Collectors.toList());
		PhaseGroup pg = phGroups.get(0);
		List<Phase> groupPh = pg.getPhase();
		// Only phases with the ids PH_0, PH_2 and PH_3 get new weight ranges; any other phase in
		// the group keeps its weights.
		for(Phase p : groupPh) {
			if(p.getId().equals("PH_0")) {
				// Change weight
				p.setWeightMax(70);
				p.setWeightMin(60);
			} else if(p.getId().equals("PH_2")) {
				p.setWeightMax(50);
				p.setWeightMin(30);
			} else if(p.getId().equals("PH_3")) {
				p.setWeightMax(20);
				p.setWeightMin(10);
			}
		}
		// Built from the reweighted group, so the new weights must be set before this call; the
		// program id is a random UUID string.
		Program program = sigService.createFixTimeProgram(pg, UUID.randomUUID().toString(), 100);
		Assert.assertNotNull(program);
		// Applies the program for the WORKING_DAY schedule; the returned map must be non-empty.
		Map<Integer, Map<ConflictingLane, String>> programMap = sigService.applyProgram(intersection, program, ScheduleModeType.WORKING_DAY);
		Assert.assertNotNull(programMap);
		Assert.assertFalse(programMap.isEmpty());
		// The simulation is initialized with the configured intersection before it is started.
		simService.initializeSimulation(intersection);
		simService.startSimulation();
		// await returns false if 21 validated events have not arrived within 30 seconds, which
		// fails the test.
		Assert.assertTrue(cdl.await(30L, TimeUnit.SECONDS));
		// the signal table keeps its values
		Assert.assertEquals(8, program.getSignalTable().getCacheDataEntry().get(0).getValue().size());
	}

}
