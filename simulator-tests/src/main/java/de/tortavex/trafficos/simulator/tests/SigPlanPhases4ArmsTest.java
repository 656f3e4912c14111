/*
 * Drives the simulator's IntersectionService and SignalPlanService against four-armed
 * intersections and pins how many phases each generation mode yields, plus lane and transition
 * counts per phase. Each test fills the shared options map with one configuration string per arm
 * key, 0 to 3, and builds an Intersection from it. It then asks the signal plan service for phases
 * in one of three modes: "all.phases", "phases.without.pedestrian" or
 * "phases.not.only.pedestrian". The returned list is checked against the intersection's own phase
 * list, so phase creation must also record its phases on the intersection. setupServices must run
 * before either service field is used.
 */
package de.tortavex.trafficos.simulator.tests;

import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Phase;
import de.tortavex.trafficos.model.device.PhaseGroup;
import de.tortavex.trafficos.simulator.api.IntersectionService;
import de.tortavex.trafficos.simulator.api.SignalPlanService;

import java.util.ArrayList;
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
 * Both services come from the running OSGi framework through AbstractOSGiTest rather than being
 * built here, so every test depends on getService finding them; setupServices turns a missing
 * service into an assertion failure.
 */
@RunWith(MockitoJUnitRunner.class)
public class SigPlanPhases4ArmsTest extends AbstractOSGiTest {
	
	/**
	 * Null until setupServices assigns it, which is why every test calls that method first.
	 */
	private IntersectionService service;
	/**
	 * Same lifecycle as service; used for generating phases and phase groups.
	 */
	private SignalPlanService sigService;
	/**
	 * Maps arm index 0 to 3 to the configuration string for that arm, and is passed whole to
	 * createIntersection.
	 */
	private Map<Integer, String> options;
	
	/**
	 * FrameworkUtil.getBundle returns null when the class was not loaded by an OSGi bundle, so
	 * constructing this test outside a framework fails with a NullPointerException before any test
	 * runs.
	 */
	public SigPlanPhases4ArmsTest() {
		super(FrameworkUtil.getBundle(SigPlanPhases4ArmsTest.class).getBundleContext());
	}
	
	/**
	 * Replacing the map keeps arm settings from one run out of the next; all tests write the same
	 * four keys, but a test writing fewer keys would otherwise see stale entries.
	 */
	@Override
    public void doBefore() {
       options = new HashMap<>();
    }

    @Override
    public void doAfter() {
    }
	
	/**
	 * Resolves both services in a fixed order. Each checker is started and must report a create
	 * count of exactly 1 before getService is called for the same interface, so a missing or
	 * surplus service fails here rather than later inside a test body.
	 */
	private void setupServices() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		Assert.assertNotNull(checker);
		Assert.assertEquals(1L, checker.getCurrentCreateCount(true));
		service = getService(IntersectionService.class);
		Assert.assertNotNull(service);
		ServiceChecker<SignalPlanService> sigChecker = createCheckerTrackedForCleanUp(SignalPlanService.class);
		sigChecker.start();
		Assert.assertNotNull(sigChecker);
		Assert.assertEquals(1L, sigChecker.getCurrentCreateCount(true));
		sigService = getService(SignalPlanService.class);
		Assert.assertNotNull(sigService);
	}
	
	/**
	 * Covers the all-"sep" layout in "all.phases" mode and is the only test that also builds phase
	 * groups: 39 phases, then 35 groups; lane and transition counts are not checked here.
	 */
	@Test
	public void test4ArmsAllSepAllPhases() {
		setupServices();
		options.put(0, "main.straight.turns.sep");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.turns.sep");
		options.put(3, "sec.straight.turns.sep");
		// createIntersection receives the whole map; the arms are told apart only by the integer
		// keys 0 to 3.
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "all.phases");
		// Sorting by id makes iteration order repeatable. The assertions that follow are counts or
		// per-id lookups and do not depend on order, so the sort only decides which phase a
		// failure reports first.
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(39, phases.size());
		// Equal counts show that createPhases also stores every returned phase on the
		// intersection; the same pair of checks appears in each test.
		Assert.assertEquals(39, intersection.getPhase().size());
		// The return value is not used; groups are read back through intersection.getPhaseGroup(),
		// so the method must record them on the intersection.
		sigService.createPhaseGroups(intersection);
		// Sorted by penalty, but only the size of the list is asserted.
		List<PhaseGroup> phGroups = intersection.getPhaseGroup().stream().sorted(Comparator.comparing(PhaseGroup::getPenalty)).collect(Collectors.toList());
		Assert.assertEquals(35, phGroups.size());
	}
	
	@Test
	public void test4ArmsAllSepNoPed() {
		setupServices();
		options.put(0, "main.straight.turns.sep");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.turns.sep");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(16, phases.size());	
		Assert.assertEquals(16, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(4, p.getLane().size());
			// Each phase must carry one transition per other phase: with 16 phases that is 15
			// each. A generator change that adds or drops a single phase breaks this check for
			// every phase at once.
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllSepNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.turns.sep");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.turns.sep");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(38, phases.size());
		Assert.assertEquals(38, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(4, p.getLane().size());
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.turns.merge");
		options.put(1, "sec.straight.turns.merge");
		options.put(2, "main.straight.turns.merge");
		options.put(3, "sec.straight.turns.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(3, phases.size());
		Assert.assertEquals(3, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(4, p.getLane().size());
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.turns.merge");
		options.put(1, "sec.straight.turns.merge");
		options.put(2, "main.straight.turns.merge");
		options.put(3, "sec.straight.turns.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(2, phases.size());
		Assert.assertEquals(2, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(2, p.getLane().size());
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.turns.merge");
		options.put(1, "sec.straight.turns.merge");
		options.put(2, "main.straight.turns.merge");
		options.put(3, "sec.straight.turns.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(2, phases.size());
		Assert.assertEquals(2, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(4, p.getLane().size());
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsMainLeftMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.left.merge");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.left.merge");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(30, phases.size());
		Assert.assertEquals(30, intersection.getPhase().size());
		// Ids are matched as whole strings by List.contains, so "PH_2" in a list would not match
		// "PH_21" or "PH_22".
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_0");
		p3Lanes.add("PH_8");
		p3Lanes.add("PH_10");
		p3Lanes.add("PH_21");
		p3Lanes.add("PH_22");
		p3Lanes.add("PH_24");
		p3Lanes.add("PH_28");
		p3Lanes.add("PH_29");
		for (Phase p : phases) {
			if(p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsMainLeftMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.left.merge");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.left.merge");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(12, phases.size());
		Assert.assertEquals(12, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_0");
		p3Lanes.add("PH_9");
		for (Phase p : phases) {
			if(p.getId().equals("PH_5")) {
				Assert.assertEquals(2, p.getLane().size());
			} else if (p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsMainLeftMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.left.merge");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.left.merge");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(29, phases.size());
		Assert.assertEquals(29, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_0");
		p3Lanes.add("PH_8");
		p3Lanes.add("PH_10");
		p3Lanes.add("PH_21");
		p3Lanes.add("PH_22");
		p3Lanes.add("PH_24");
		p3Lanes.add("PH_28");
		p3Lanes.add("PH_27");
		for (Phase p : phases) {
			if(p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllLeftMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.left.merge");
		options.put(1, "sec.straight.left.merge");
		options.put(2, "main.straight.left.merge");
		options.put(3, "sec.straight.left.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(24, phases.size());
		Assert.assertEquals(24, intersection.getPhase().size());
		List<String> p4Lanes = new ArrayList<String>();
		p4Lanes.add("PH_1");
		p4Lanes.add("PH_12");
		p4Lanes.add("PH_21");
		p4Lanes.add("PH_7");
		for (Phase p : phases) {
			if(p4Lanes.contains(p.getId())) {
				Assert.assertEquals(4, p.getLane().size());
			} else {
				Assert.assertEquals(3, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllLeftMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.left.merge");
		options.put(1, "sec.straight.left.merge");
		options.put(2, "main.straight.left.merge");
		options.put(3, "sec.straight.left.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(7, phases.size());
		Assert.assertEquals(7, intersection.getPhase().size());
		List<String> p2Lanes = new ArrayList<String>();
		p2Lanes.add("PH_3");
		p2Lanes.add("PH_5");
		for (Phase p : phases) {
			if (p.getId().equals("PH_1")) {
				Assert.assertEquals(4, p.getLane().size());
			} else if(p2Lanes.contains(p.getId())){
				Assert.assertEquals(2, p.getLane().size());
			} else {
				Assert.assertEquals(3, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllLeftMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.left.merge");
		options.put(1, "sec.straight.left.merge");
		options.put(2, "main.straight.left.merge");
		options.put(3, "sec.straight.left.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(23, phases.size());
		Assert.assertEquals(23, intersection.getPhase().size());
		List<String> p4Lanes = new ArrayList<String>();
		p4Lanes.add("PH_1");
		p4Lanes.add("PH_12");
		p4Lanes.add("PH_7");
		for (Phase p : phases) {
			if(p4Lanes.contains(p.getId())) {
				Assert.assertEquals(4, p.getLane().size());
			} else {
				Assert.assertEquals(3, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllRightMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.right.merge");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.right.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(13, phases.size());
		Assert.assertEquals(13, intersection.getPhase().size());
		List<String> p4Lanes = new ArrayList<String>();
		p4Lanes.add("PH_1");
		p4Lanes.add("PH_12");
		p4Lanes.add("PH_4");
		for (Phase p : phases) {
			if(p.getId().equals("PH_2") || p.getId().equals("PH_7")) {
				Assert.assertEquals(2, p.getLane().size());
			} else if(p4Lanes.contains(p.getId())){
				Assert.assertEquals(4, p.getLane().size());
			} else {
				Assert.assertEquals(3, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllRightMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.right.merge");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.right.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(8, phases.size());
		Assert.assertEquals(8, intersection.getPhase().size());
		for (Phase p : phases) {
			Assert.assertEquals(2, p.getLane().size());
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsAllRightMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.right.merge");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.right.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(12, phases.size());
		Assert.assertEquals(12, intersection.getPhase().size());
		List<String> p4Lanes = new ArrayList<String>();
		p4Lanes.add("PH_1");
		p4Lanes.add("PH_4");
		for (Phase p : phases) {
			if(p.getId().equals("PH_2") || p.getId().equals("PH_7")) {
				Assert.assertEquals(2, p.getLane().size());
			} else if(p4Lanes.contains(p.getId())){
				Assert.assertEquals(4, p.getLane().size());
			} else {
				Assert.assertEquals(3, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsMainRightMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(20, phases.size());
		Assert.assertEquals(20, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_11");
		p3Lanes.add("PH_15");
		p3Lanes.add("PH_16");
		p3Lanes.add("PH_17");
		p3Lanes.add("PH_18");
		p3Lanes.add("PH_4");
		p3Lanes.add("PH_8");
		p3Lanes.add("PH_5");
		for (Phase p : phases) {
			if(p.getId().equals("PH_12")) {
				Assert.assertEquals(2, p.getLane().size());
			} else if (p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsMainRightMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(8, phases.size());
		Assert.assertEquals(8, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_0");
		p3Lanes.add("PH_3");
		p3Lanes.add("PH_6");
		p3Lanes.add("PH_7");
		for (Phase p : phases) {
			if(p.getId().equals("PH_1") || p.getId().equals("PH_5")){
				Assert.assertEquals(2, p.getLane().size());
			}else if(p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsMainRightMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.turns.sep");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(19, phases.size());
		Assert.assertEquals(19, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_11");
		p3Lanes.add("PH_15");
		p3Lanes.add("PH_16");
		p3Lanes.add("PH_17");
		p3Lanes.add("PH_18");
		p3Lanes.add("PH_4");
		p3Lanes.add("PH_8");
		p3Lanes.add("PH_5");
		for (Phase p : phases) {
			if(p.getId().equals("PH_12")) {
				Assert.assertEquals(2, p.getLane().size());
			} else if (p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsSecLeftMergeMainRightMergeAllPhases() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.left.merge");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.left.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "all.phases");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(10, phases.size());
		Assert.assertEquals(10, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_4");
		p3Lanes.add("PH_8");
		for (Phase p : phases) {
			if (p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsSecLeftMergeMainRightMergeNoPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.left.merge");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.left.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.without.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(7, phases.size());
		Assert.assertEquals(7, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_0");
		p3Lanes.add("PH_5");
		for (Phase p : phases) {
			if(p.getId().equals("PH_2")) {
				Assert.assertEquals(4, p.getLane().size());
			} else if (p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(2, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}
	
	@Test
	public void test4ArmsSecLeftMergeMainRightMergeNotOnlyPed() {
		setupServices();
		options.put(0, "main.straight.right.merge");
		options.put(1, "sec.straight.left.merge");
		options.put(2, "main.straight.right.merge");
		options.put(3, "sec.straight.left.merge");
		Intersection intersection = service.createIntersection(options);
		
		List<Phase> phases =  sigService.createPhases(intersection, "phases.not.only.pedestrian");
		phases = phases.stream().sorted(Comparator.comparing(Phase::getId)).collect(Collectors.toList());
		Assert.assertFalse(phases.isEmpty());
		Assert.assertEquals(9, phases.size());
		Assert.assertEquals(9, intersection.getPhase().size());
		List<String> p3Lanes = new ArrayList<String>();
		p3Lanes.add("PH_4");
		p3Lanes.add("PH_8");
		for (Phase p : phases) {
			if (p3Lanes.contains(p.getId())) {
				Assert.assertEquals(3, p.getLane().size());
			} else {
				Assert.assertEquals(4, p.getLane().size());
			}
			Assert.assertEquals(phases.size()-1, p.getTransition().size());
		}
	}

}
