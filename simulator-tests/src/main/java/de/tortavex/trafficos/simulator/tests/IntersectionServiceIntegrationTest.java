/*
 * Integration tests that run inside an OSGi framework and check the intersection model that the
 * registered IntersectionService builds from a map of arm index to option string. Each test starts
 * a ServiceChecker, expects exactly one service creation, fetches the service and calls
 * createIntersection. It then walks the returned roads, lanes, links and conflicts, asserting ids,
 * counts, back-references and index ordering. Option sets that the service rejects must come back
 * as null. Tests share no state beyond the bundle context given to the superclass, and each builds
 * its own options and intersection.
 */
package de.tortavex.trafficos.simulator.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.tortavex.trafficos.model.device.ConflictingLane;
import de.tortavex.trafficos.model.device.IncomingLane;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Lane;
import de.tortavex.trafficos.model.device.Link;
import de.tortavex.trafficos.model.device.PedestrianLane;
import de.tortavex.trafficos.model.device.Road;
import de.tortavex.trafficos.simulator.api.IntersectionService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.FrameworkUtil;

@RunWith(MockitoJUnitRunner.class)
public class IntersectionServiceIntegrationTest extends AbstractOSGiTest{
	
	public IntersectionServiceIntegrationTest() {
		// FrameworkUtil.getBundle returns null for a class not loaded by a bundle, so this
		// constructor only works when the test runs inside the OSGi framework.
		super(FrameworkUtil.getBundle(IntersectionServiceIntegrationTest.class).getBundleContext());
	}

	/**
	 * No per-test setup is needed, because every test builds its own checker, service lookup and
	 * intersection.
	 */
	@Override
	public void doBefore() {
	}

	/**
	 * Left empty, so any clean-up is left to the base class.
	 */
	@Override
	public void doAfter() {
		
	}
	
	@Test
	public void testServiceCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		// Exactly one creation must be counted once the checker has started; a missing service or
		// a second instance both fail here.
		assertEquals(1l, checker.getCurrentCreateCount(true));
		// Every test fetches the service itself before calling it, so the tests do not depend on
		// the order they run in.
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
	}
	
	@Test
	public void test2RoadOptions() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		// Keys are arm indexes starting at 0 and values are dot-separated option strings; the map
		// size sets the number of arms, as the road-count assertions in later tests show.
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight");
        options.put(1, "main.straight");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		
		//merge left -> not allowed for two arms
		options = new HashMap<>();
		options.put(0, "main.straight.left.merge");
        options.put(1, "main.straight");
		intersection = service.createIntersection(options);
		// A rejected option set must be reported as a null intersection; an exception thrown from
		// createIntersection would fail the test instead.
		assertNull(intersection);
		
		//separate right
		options = new HashMap<>();
		options.put(0, "main.straight");
        options.put(1, "main.straight.right.sep");
		intersection = service.createIntersection(options);
		// A separate right-turn option on one arm of a two-arm intersection must also be rejected
		// with null.
		assertNull(intersection);
}
	
	@Test
	public void test3RoadOptions() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		// A valid three-arm set mixes merge and separate options; all three arms must be accepted
		// together.
		options.put(0, "main.straight.left.merge");
        options.put(1, "main.left.right.sep");
        options.put(2, "main.straight.right.merge");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		
		//other order
		options = new HashMap<>();
		// The same three options with the first two arms swapped must still be accepted, so
		// acceptance must not rely on the "main.left.right.sep" arm sitting at index 1.
		options.put(0, "main.left.right.sep");
		options.put(1, "main.straight.left.merge");
		options.put(2, "main.straight.right.merge");
		intersection = service.createIntersection(options);
		assertNotNull(intersection);
	}
	
	@Test
	public void test3ArmsRoadsCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.right.merge");
        options.put(1, "main.straight.left.merge");
        options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		assertFalse(intersection.getRoad().isEmpty());
		// One road is expected per map entry, here three.
		assertEquals(options.size(), intersection.getRoad().size());
		
		for(int i = 0; i < intersection.getRoad().size(); i++) {
			Road road = intersection.getRoad().get(i);
			// Roads must come back in key order, with road i having the id String.valueOf(i), for
			// example "0", "1", "2".
			assertEquals(String.valueOf(i), road.getId());
			
			assertNotNull(road.getOutgoingLane());
			assertEquals(1l, road.getOutgoingLane().size());
			// Outgoing lane ids follow "-" + roadId + "_0", so road "2" gives "-2_0". Its
			// refRoadId and getRoad must both point back to the owning road.
			assertEquals("-" + road.getId() + "_" + 0, road.getOutgoingLane().get(0).getId());
			assertEquals(road.getId(), road.getOutgoingLane().get(0).getRefRoadId());
			assertEquals(road, road.getOutgoingLane().get(0).getRoad());
			
			assertNotNull(road.getPedestrianLane());
			assertEquals(1l, road.getPedestrianLane().size());
			// Pedestrian lane ids follow "P_" + roadId + "_0", so road "2" gives "P_2_0", with the
			// same back-references to the road as the outgoing lane.
			assertEquals("P_" + road.getId() + "_" + 0, road.getPedestrianLane().get(0).getId());
			assertEquals(road.getId(), road.getPedestrianLane().get(0).getRefRoadId());
			assertEquals(road, road.getPedestrianLane().get(0).getRoad());
			
			assertFalse(road.getIncomingLane().isEmpty());
			assertEquals(1l, road.getIncomingLane().size());
			assertFalse(road.getIncomingLane().get(0).getSubLane().isEmpty());
			// With these three-arm options every road has a single incoming lane that carries
			// exactly one sub-lane.
			assertEquals(1l, road.getIncomingLane().get(0).getSubLane().size());
		}
	}
	
	@Test
	public void test4ArmsRoadsCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.turns.sep");
        options.put(1, "sec.straight.turns.sep");
        options.put(2, "main.straight.turns.sep");
        options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		assertFalse(intersection.getRoad().isEmpty());
		assertEquals(options.size(), intersection.getRoad().size());
		
		for(int i = 0; i < intersection.getRoad().size(); i++) {
			Road road = intersection.getRoad().get(i);
			// Roads again take their ids from their position in the list, "0" to "3".
			assertEquals(String.valueOf(i), road.getId());
			
			assertNotNull(road.getOutgoingLane());
			assertEquals(1l, road.getOutgoingLane().size());
			assertEquals("-" + road.getId() + "_" + 0, road.getOutgoingLane().get(0).getId());
			assertEquals(road.getId(), road.getOutgoingLane().get(0).getRefRoadId());
			assertEquals(road, road.getOutgoingLane().get(0).getRoad());
			
			assertNotNull(road.getPedestrianLane());
			assertEquals(1l, road.getPedestrianLane().size());
			assertEquals("P_" + road.getId() + "_" + 0, road.getPedestrianLane().get(0).getId());
			assertEquals(road.getId(), road.getPedestrianLane().get(0).getRefRoadId());
			assertEquals(road, road.getPedestrianLane().get(0).getRoad());
			
			assertFalse(road.getIncomingLane().isEmpty());
			// With "straight.turns.sep" on every arm, each road gets three incoming lanes instead
			// of one.
			assertEquals(3l, road.getIncomingLane().size());
			// Only the first incoming lane is checked, and it must have no sub-lanes.
			assertTrue(road.getIncomingLane().get(0).getSubLane().isEmpty());
		}
	}
	
	@Test
	public void test3ArmsLanesCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.right.merge");
        options.put(1, "main.straight.left.merge");
        options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		assertFalse(intersection.getRoad().isEmpty());
		assertEquals(3l, intersection.getRoad().size());
		
		// Collects every conflicting lane in the whole intersection: incoming lanes, their
		// sub-lanes and pedestrian lanes from all roads.
		List<ConflictingLane> confLanes = new LinkedList<>();
		for(int i = 0; i < intersection.getRoad().size(); i++) {
			Road road = intersection.getRoad().get(i);
			for(IncomingLane il : road.getIncomingLane()) {
				confLanes.add(il);
				// Incoming lanes must carry the owning road's id and a back-reference to the road.
				assertEquals(road.getId(), il.getRefRoadId());
				assertEquals(road, il.getRoad());
				if(!il.getSubLane().isEmpty()) {
					for(Lane sl : il.getSubLane()) {
						// Sub-lanes are typed as Lane, so the cast below needs them to be
						// ConflictingLane. Each must also name this incoming lane as its parent.
						assertTrue(sl instanceof ConflictingLane);
						assertEquals(sl.getParentLane(),il);
						confLanes.add((ConflictingLane)sl);
					}
				}
			}
			for(PedestrianLane pl : road.getPedestrianLane()) {
				confLanes.add(pl);
			}
		}
		// Sorting by index and then checking that position equals index proves the indexes form
		// 0..n-1 with no gaps or duplicates across the intersection. For example, indexes {0,2,1}
		// sort to 0,1,2 and pass, {0,0,1} fails at position 1, and {1,2} fails at position 0.
		confLanes = confLanes.stream().sorted(Comparator.comparing(Lane::getIndex))
				   							   .collect(Collectors.toList());
		for(int c = 0; c < confLanes.size(); c++) {
			ConflictingLane cl = confLanes.get(c);
			assertEquals(c, cl.getIndex());
		}

	}
	
	@Test
	public void test4ArmsLanesCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.turns.sep");
        options.put(1, "sec.straight.turns.sep");
        options.put(2, "main.straight.turns.sep");
        options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		assertFalse(intersection.getRoad().isEmpty());
		// Four roads are expected, one per arm.
		assertEquals(options.size(), intersection.getRoad().size());
		
		// Same intersection-wide index check as the three-arm case, but incoming lanes are not
		// checked for their road back-reference here.
		List<ConflictingLane> confLanes = new LinkedList<>();
		for(int i = 0; i < intersection.getRoad().size(); i++) {
			Road road = intersection.getRoad().get(i);
			for(IncomingLane il : road.getIncomingLane()) {
				confLanes.add(il);
				if(!il.getSubLane().isEmpty()) {
					for(Lane sl : il.getSubLane()) {
						assertTrue(sl instanceof ConflictingLane);
						assertEquals(sl.getParentLane(),il);
						confLanes.add((ConflictingLane)sl);
					}
				}
			}
			for(PedestrianLane pl : road.getPedestrianLane()) {
				confLanes.add(pl);
			}
		}
		// Indexes must again run from 0 with no gaps or duplicates, now counting the three
		// incoming lanes per road plus any sub-lanes and pedestrian lanes.
		confLanes = confLanes.stream().sorted(Comparator.comparing(Lane::getIndex))
				   							   .collect(Collectors.toList());
		for(int c = 0; c < confLanes.size(); c++) {
			ConflictingLane cl = confLanes.get(c);
			assertEquals(c, cl.getIndex());
		}

	}
	
	@Test
	public void test3ArmsLinksCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.right.merge");
        options.put(1, "main.straight.left.merge");
        options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		assertFalse(intersection.getLink().isEmpty());
		// The three-arm option set must produce exactly nine links.
		assertEquals(9l,intersection.getLink().size());
		
		for(Link l : intersection.getLink()) {
			assertNotNull(l.getRefIncomingLane());
			assertNotNull(l.getRefOutgoingLane());
			// A link index joins the intersection id, incoming lane id and outgoing lane id with
			// "_". An outgoing lane "-1_0" therefore ends the index with "_-1_0", and both lane
			// references must be set for the id to be built.
			assertEquals(intersection.getId() + "_" + l.getRefIncomingLane().getId() + "_" + l.getRefOutgoingLane().getId(), l.getIndex());
		}

	}
	
	@Test
	public void test4ArmsLinksCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.turns.sep");
        options.put(1, "sec.straight.turns.sep");
        options.put(2, "main.straight.turns.sep");
        options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		assertFalse(intersection.getLink().isEmpty());
		// The four-arm option set with separate turns must produce exactly sixteen links.
		assertEquals(16l,intersection.getLink().size());
		
		for(Link l : intersection.getLink()) {
			assertNotNull(l.getRefIncomingLane());
			assertNotNull(l.getRefOutgoingLane());
			// Same index format as in the three-arm links test, checked for every one of the
			// sixteen links.
			assertEquals(intersection.getId() + "_" + l.getRefIncomingLane().getId() + "_" + l.getRefOutgoingLane().getId(), l.getIndex());
		}

	}
	
	@Test
	public void test3ArmsConflictsCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.right.merge");
        options.put(1, "main.straight.left.merge");
        options.put(2, "sec.left.right.merge");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		for(int i = 0; i < intersection.getRoad().size(); i++) {
			Road road = intersection.getRoad().get(i);
			// The list here is built per road rather than for the whole intersection, so each
			// road's lanes are checked on their own.
			List<ConflictingLane> confLanes = new LinkedList<>();
			for(IncomingLane il : road.getIncomingLane()) {
				confLanes.add(il);
				if(!il.getSubLane().isEmpty()) {
					for(Lane sl : il.getSubLane()) {
						assertTrue(sl instanceof ConflictingLane);
						assertEquals(sl.getParentLane(),il);
						confLanes.add((ConflictingLane)sl);
					}
				}
			}
			for(PedestrianLane pl : road.getPedestrianLane()) {
				confLanes.add(pl);
			}
			confLanes = confLanes.stream().sorted(Comparator.comparing(Lane::getIndex))
					   							   .collect(Collectors.toList());
			for(int c = 0; c < confLanes.size(); c++) {
				ConflictingLane cl = confLanes.get(c);
				// Every incoming lane, sub-lane and pedestrian lane of the road must have at least
				// one conflicting lane.
				assertFalse(cl.getConflictingLane().isEmpty());
				for(ConflictingLane conf : cl.getConflictingLane()) {
					assertFalse(conf.getLink().isEmpty());
					// For each conflicting lane, only its first link is checked: it must start at
					// that same lane as its incoming lane, so the lane must have at least one
					// link.
					assertEquals(conf, conf.getLink().get(0).getRefIncomingLane());
				}
			}
		}
	}
	
	@Test
	public void test4ArmsConflictsCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		options.put(0, "main.straight.turns.sep");
        options.put(1, "sec.straight.turns.sep");
        options.put(2, "main.straight.turns.sep");
        options.put(3, "sec.straight.turns.sep");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		for(int i = 0; i < intersection.getRoad().size(); i++) {
			Road road = intersection.getRoad().get(i);
			// Four-arm variant of the per-road conflict check; the three incoming lanes and the
			// pedestrian lane of each road all need conflicts.
			List<ConflictingLane> confLanes = new LinkedList<>();
			for(IncomingLane il : road.getIncomingLane()) {
				confLanes.add(il);
				if(!il.getSubLane().isEmpty()) {
					for(Lane sl : il.getSubLane()) {
						assertTrue(sl instanceof ConflictingLane);
						assertEquals(sl.getParentLane(),il);
						confLanes.add((ConflictingLane)sl);
					}
				}
			}
			for(PedestrianLane pl : road.getPedestrianLane()) {
				confLanes.add(pl);
			}
			confLanes = confLanes.stream().sorted(Comparator.comparing(Lane::getIndex))
					   							   .collect(Collectors.toList());
			for(int c = 0; c < confLanes.size(); c++) {
				ConflictingLane cl = confLanes.get(c);
				// An empty conflict list on any lane of any road fails the test.
				assertFalse(cl.getConflictingLane().isEmpty());
				for(ConflictingLane conf : cl.getConflictingLane()) {
					assertFalse(conf.getLink().isEmpty());
					// As in the three-arm test, the first link of each conflicting lane must name
					// that lane as its incoming lane.
					assertEquals(conf, conf.getLink().get(0).getRefIncomingLane());
				}
			}
		}
	}
	
	@Test
	public void test4ArmsAllRightMergeConflictsCreation() {
		ServiceChecker<IntersectionService> checker = createCheckerTrackedForCleanUp(IntersectionService.class);
		checker.start();
		assertNotNull(checker);
		assertEquals(1l, checker.getCurrentCreateCount(true));
		IntersectionService service = getService(IntersectionService.class);
		assertNotNull(service);
		Map<Integer,String> options = new HashMap<>();
		// Four arms that all merge their right turns, alternating "main" and "sec" arms.
		options.put(0, "main.straight.right.merge");
        options.put(1, "sec.straight.right.merge");
        options.put(2, "main.straight.right.merge");
        options.put(3, "sec.straight.right.merge");
		Intersection intersection = service.createIntersection(options);
		assertNotNull(intersection);
		for(int i = 0; i < intersection.getRoad().size(); i++) {
			Road road = intersection.getRoad().get(i);
			// Pedestrian lanes are not collected in this test, so only incoming lanes and their
			// sub-lanes must have conflicts.
			List<ConflictingLane> confLanes = new LinkedList<>();
			for(IncomingLane il : road.getIncomingLane()) {
				confLanes.add(il);
				if(!il.getSubLane().isEmpty()) {
					for(Lane sl : il.getSubLane()) {
						assertTrue(sl instanceof ConflictingLane);
						assertEquals(sl.getParentLane(),il);
						confLanes.add((ConflictingLane)sl);
					}
				}
			}
			confLanes = confLanes.stream().sorted(Comparator.comparing(Lane::getIndex))
					   							   .collect(Collectors.toList());
			for(int c = 0; c < confLanes.size(); c++) {
				ConflictingLane cl = confLanes.get(c);
				// Every incoming lane and sub-lane must still have at least one conflicting lane
				// when all right turns merge.
				assertFalse(cl.getConflictingLane().isEmpty());
				for(ConflictingLane conf : cl.getConflictingLane()) {
					assertFalse(conf.getLink().isEmpty());
					// The same first-link rule applies: the conflicting lane must be the incoming
					// lane of its first link.
					assertEquals(conf, conf.getLink().get(0).getRefIncomingLane());
				}
			}
		}
	}

}
