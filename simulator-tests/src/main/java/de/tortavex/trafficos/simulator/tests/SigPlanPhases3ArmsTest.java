/*
 * Checks, inside a running OSGi framework, how the signal plan service splits three-arm
 * intersections into phases. Every test puts one configuration string per arm into the shared
 * options map and builds an intersection through the intersection service. It then asks the signal
 * plan service for phases in one of three modes, sorts them by id, and asserts the phase count,
 * each phase's lane count, the phases stored on the intersection and the transitions per phase.
 * setupServices must run at the start of every test, because both service fields stay null until
 * it does. Only the first test also builds phase groups.
 */
package de.tortavex.trafficos.simulator.tests;

import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Phase;
import de.tortavex.trafficos.model.device.PhaseGroup;
import de.tortavex.trafficos.simulator.api.IntersectionService;
import de.tortavex.trafficos.simulator.api.SignalPlanService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs under the Mockito runner instead of the default JUnit 4 runner. The class declares no
 * mocks, so every check goes against the services looked up from the framework.
 */
@RunWith(MockitoJUnitRunner.class)
public class SigPlanPhases3ArmsTest extends AbstractOSGiTest {
	
	/**
	 * Builds intersections from the options map. It is assigned by setupServices and is null
	 * before that call.
	 */
	private IntersectionService service;
	/**
	 * Creates phases and phase groups for an intersection. The tests read phases both from its
	 * return value and back from the intersection, so it stores its results on the intersection it
	 * is given. It is null until setupServices runs.
	 */
	private SignalPlanService sigService;
	/**
	 * Maps each arm index to an arm configuration string, with keys 0 to 2 in every test. Its size
	 * is the road count that the built intersection is expected to have.
	 */
	private Map<Integer, String> options;

	/**
	 * Creates a new instance.
	 */
	public SigPlanPhases3ArmsTest() {
		// FrameworkUtil.getBundle finds the bundle whose class loader loaded this class, and that
		// bundle's context is handed to the base class. Outside an OSGi framework getBundle
		// returns null and construction fails with a NullPointerException, so these tests only run
		// as bundle tests.
		super(FrameworkUtil.getBundle(SigPlanPhases3ArmsTest.class).getBundleContext());
	}
	
	/**
	 * Starts each run with an empty map, so the three entries a test puts in are the only arms the
	 * intersection is built from.
	 */
	@Override
	public void doBefore() {
		options = new HashMap<>();
	}

	/**
	 * Nothing to undo here. The options map is replaced in doBefore, and both checkers come from
	 * the base class's cleanup-tracking factory.
	 */
	@Override
	public void doAfter() {
	}
	
	/**
	 * Looks up both services and assigns the two fields. Every test calls it before touching
	 * service or sigService, and a failed assertion here ends the test before any intersection is
	 * built.
	 */
	private void setupServices() {
		//get intersection service
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		Assert.assertNotNull(checker);
		// Requires exactly one created IntersectionService instance. The long literal selects the
		// assertEquals(long, long) overload, so the count is compared as a primitive value.
		Assert.assertEquals(1l, checker.getCurrentCreateCount(true));
		// Fetched only after the creation count check, so a service that was never created fails
		// on that count assertion rather than surfacing as a null here.
		service = getService(IntersectionService.class);
		Assert.assertNotNull(service);
		
		//get signal plan service
		ServiceChecker<SignalPlanService> sigChecker = createCheckerTrackedForCleanUp(SignalPlanService.class);
		sigChecker.start();
		Assert.assertNotNull(sigChecker);
		Assert.assertEquals(1l, sigChecker.getCurrentCreateCount(true));
		sigService = getService(SignalPlanService.class);
		Assert.assertNotNull(sigService);
	}
	
	/**
	 * Arms main.straight.right.merge, main.straight.left.sep and sec.left.right.merge in
	 * all.phases mode. It expects five phases with lane counts 3, 2, 2, 3, 3 in id order, thirteen
	 * lanes in total, and it is the only test that goes on to build phase groups.
	 */
	@Test
	public void test3ArmsDIMAllPhases() {
		// This call must come first, since service and sigService are null until it runs.
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		// Builds roads from the three options. The next checks expect one road per map entry,
		// which is three here.
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		// Compares against options.size() rather than a literal, so the expectation follows
		// whatever arms were put into the map.
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		// Sorting by id makes the index-based lane checks independent of the order createPhases
		// returns. Comparator.comparing throws a NullPointerException if any id is null. The
		// sorted result is a new list, so the intersection's own phase list keeps its order.
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(5, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(3, phases.get(3).getLane().size());
		Assert.assertEquals(3, phases.get(4).getLane().size());
		// The phases were also stored on the intersection, and exactly as many as were returned.
		Assert.assertEquals(5, intersection.getPhase().size());
		for (Phase p : phases) {
			// Each phase must hold one transition fewer than the number of phases. With five
			// phases every phase holds four, twenty across the list.
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
		//create phase groups
		sigService.createPhaseGroups(intersection);
		// Phase groups are read back from the intersection rather than taken from a return value.
		// Sorting by penalty needs a non-null, comparable penalty on every group, even though only
		// the count is checked.
		List<PhaseGroup> phGroups = intersection.getPhaseGroup().stream().sorted(Comparator.comparing(PhaseGroup::getPenalty)).collect(Collectors.toList());
		// Three groups are expected for the five phases built above.
		Assert.assertEquals(3, phGroups.size());
	}
	
	/**
	 * Same arms as the previous test, in phases.without.pedestrian mode. It expects three phases
	 * with lane counts 2, 2, 1, so each phase keeps two transitions.
	 */
	@Test
	public void test3ArmsDIMNoPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		// Each configuration repeats this road check before asking for phases, so a failure while
		// building the intersection shows up here rather than as a wrong phase count.
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		// The last phase by id has a single lane, the smallest lane count expected anywhere in
		// this class.
		Assert.assertEquals(1, phases.get(2).getLane().size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms in phases.not.only.pedestrian mode. It expects four phases with lane counts 3, 2,
	 * 2, 3, which is the all.phases list without its last entry, and three transitions per phase.
	 */
	@Test
	public void test3ArmsDIMNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(4, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(3, phases.get(3).getLane().size());
		// getPhase on the intersection agrees with the returned list in this mode as well, not
		// only in all.phases.
		Assert.assertEquals(4, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Every arm uses its merge option. all.phases yields three phases of three lanes each, the
	 * fewest phases of any all.phases case in this class.
	 */
	@Test
	public void test3ArmsMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			// Three phases give two transitions each.
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * All-merge arms without pedestrians. It expects two phases with 2 and 1 lanes, so each phase
	 * has a single transition.
	 */
	@Test
	public void test3ArmsMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(2, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(1, phases.get(1).getLane().size());
		Assert.assertEquals(2, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * All-merge arms in phases.not.only.pedestrian mode. It expects two phases of three lanes
	 * each: the same phase count as phases.without.pedestrian, but six lanes in total against
	 * three.
	 */
	@Test
	public void test3ArmsMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(2, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(2, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Every arm uses its sep option. all.phases yields eight phases of three lanes each, so each
	 * phase carries seven transitions.
	 */
	@Test
	public void test3ArmsAllSepAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		// Eight is the largest phase count expected in this class, shared only with the
		// configuration whose second main arm merges.
		Assert.assertEquals(8, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(3, phases.get(3).getLane().size());
		Assert.assertEquals(3, phases.get(4).getLane().size());
		Assert.assertEquals(3, phases.get(5).getLane().size());
		Assert.assertEquals(3, phases.get(6).getLane().size());
		Assert.assertEquals(3, phases.get(7).getLane().size());
		Assert.assertEquals(8, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * All-sep arms without pedestrians. It expects four phases of three lanes, half the all.phases
	 * count for the same arms.
	 */
	@Test
	public void test3ArmsAllSepNoPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(4, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(3, phases.get(3).getLane().size());
		Assert.assertEquals(4, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * All-sep arms in phases.not.only.pedestrian mode. It expects seven three-lane phases, one
	 * fewer than all.phases; that drop of one holds for every configuration in this class.
	 */
	@Test
	public void test3ArmsAllSepNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(7, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(3, phases.get(3).getLane().size());
		Assert.assertEquals(3, phases.get(4).getLane().size());
		Assert.assertEquals(3, phases.get(5).getLane().size());
		Assert.assertEquals(3, phases.get(6).getLane().size());
		Assert.assertEquals(7, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Only the first main arm switches to its sep option. all.phases yields six phases with lane
	 * counts 2, 3, 2, 2, 3, 3 in id order, fifteen lanes in total.
	 */
	@Test
	public void test3ArmsRightSepAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		// Six phases means every phase below must hold five transitions.
		Assert.assertEquals(6, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(3, phases.get(4).getLane().size());
		Assert.assertEquals(3, phases.get(5).getLane().size());
		Assert.assertEquals(6, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms without pedestrians. It expects three phases with lane counts 2, 2, 1, matching
	 * the first configuration's phases.without.pedestrian test.
	 */
	@Test
	public void test3ArmsRightSepNoPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		Assert.assertEquals(1, phases.get(2).getLane().size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms in phases.not.only.pedestrian mode. It expects five phases with lane counts 2, 3,
	 * 2, 2, 3, which is the all.phases list without its final entry, and four transitions each.
	 */
	@Test
	public void test3ArmsRightSepNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(5, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(3, phases.get(4).getLane().size());
		Assert.assertEquals(5, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Both main arms merge and the secondary arm uses sec.left.right.sep. all.phases yields six
	 * phases with lane counts 3, 2, 2, 2, 2, 3.
	 */
	@Test
	public void test3ArmsTurnsSepAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(6, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		Assert.assertEquals(3, phases.get(5).getLane().size());
		Assert.assertEquals(6, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms without pedestrians. It expects three phases of two lanes each.
	 */
	@Test
	public void test3ArmsTurnsSepNoPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		// Three phases again, the count that every configuration except all-merge and all-sep
		// expects in this mode.
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms in phases.not.only.pedestrian mode. It expects five phases with lane counts 3, 2,
	 * 2, 2, 2, which is the all.phases list without its last entry.
	 */
	@Test
	public void test3ArmsTurnsSepNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(5, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		Assert.assertEquals(5, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Main arms use sep then merge, and the secondary arm uses sep. all.phases yields eight
	 * phases, tied with the all-sep case, but with lane counts 2, 3, 3, 2, 2, 2, 2, 3 rather than
	 * all threes.
	 */
	@Test
	public void test3ArmsLeftMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(8, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		Assert.assertEquals(2, phases.get(5).getLane().size());
		Assert.assertEquals(2, phases.get(6).getLane().size());
		Assert.assertEquals(3, phases.get(7).getLane().size());
		Assert.assertEquals(8, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Without pedestrians this configuration expects three phases with lane counts 2, 3, 2, one
	 * fewer than the all-sep case in the same mode.
	 */
	@Test
	public void test3ArmsLeftMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * In phases.not.only.pedestrian mode it expects seven phases, the all.phases lane list without
	 * its trailing 3, with six transitions each.
	 */
	@Test
	public void test3ArmsLeftMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.merge");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(7, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		Assert.assertEquals(2, phases.get(5).getLane().size());
		Assert.assertEquals(2, phases.get(6).getLane().size());
		Assert.assertEquals(7, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Both main arms use sep and the secondary arm uses merge. all.phases yields seven phases with
	 * lane counts 3, 3, 3, 2, 2, 3, 3, so each phase holds six transitions.
	 */
	@Test
	public void test3ArmsTurnsMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(7, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		Assert.assertEquals(3, phases.get(5).getLane().size());
		Assert.assertEquals(3, phases.get(6).getLane().size());
		Assert.assertEquals(7, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms without pedestrians. It expects three phases with lane counts 3, 2, 2.
	 */
	@Test
	public void test3ArmsTurnsMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(2, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms in phases.not.only.pedestrian mode. It expects six phases with lane counts 3, 3,
	 * 3, 2, 2, 3, each holding five transitions.
	 */
	@Test
	public void test3ArmsTurnsMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.sep");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(6, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		Assert.assertEquals(3, phases.get(5).getLane().size());
		Assert.assertEquals(6, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * The first main arm merges while the second main arm and the secondary arm use sep.
	 * all.phases yields six phases with lane counts 3, 3, 3, 2, 2, 3.
	 */
	@Test
	public void test3ArmsRightMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(6, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		Assert.assertEquals(3, phases.get(5).getLane().size());
		Assert.assertEquals(6, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms without pedestrians. It expects three phases with lane counts 2, 3, 2, the same as
	 * the test that swaps the two main arm options.
	 */
	@Test
	public void test3ArmsRightMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(2, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(2, phases.get(2).getLane().size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
	
	/**
	 * Same arms in phases.not.only.pedestrian mode. It expects five phases with lane counts 3, 3,
	 * 3, 2, 2, which is the all.phases list without its last entry.
	 */
	@Test
	public void test3ArmsRightMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "main.straight.left.sep");
		options.put(2, "sec.left.right.sep");
		Intersection intersection = service.createIntersection(options);
		Assert.assertNotNull(intersection);
		Assert.assertFalse(intersection.getRoad().isEmpty());
		Assert.assertEquals(options.size(), intersection.getRoad().size());
		
		//create phases
		List<Phase> phases = sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(5, phases.size());
		Assert.assertEquals(3, phases.get(0).getLane().size());
		Assert.assertEquals(3, phases.get(1).getLane().size());
		Assert.assertEquals(3, phases.get(2).getLane().size());
		Assert.assertEquals(2, phases.get(3).getLane().size());
		Assert.assertEquals(2, phases.get(4).getLane().size());
		// The intersection holds the same five phases, so the loop below expects four transitions
		// on each.
		Assert.assertEquals(5, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(phases.size() -1, p.getTransition().size());
		}
	}
}
