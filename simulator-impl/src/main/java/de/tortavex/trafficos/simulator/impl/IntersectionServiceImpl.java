package de.tortavex.trafficos.simulator.impl;

import de.tortavex.trafficos.model.device.ConflictingLane;
import de.tortavex.trafficos.model.device.IncomingLane;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Lane;
import de.tortavex.trafficos.model.device.Link;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.PedestrianLane;
import de.tortavex.trafficos.model.device.Road;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.simulator.api.IntersectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.osgi.service.component.annotations.Component;

/**
 * Builds an intersection from one lane option per road, e.g. <code>main.straight.right.merge</code>.
 * <p>
 * Roads are numbered clockwise in option-key order; traffic keeps right, so a right turn leaves to the previous
 * arm, a left turn to the next one. Two arms allow straight only; three arms form a T whose arms are one
 * straight/right, one straight/left and one left/right arm; four arms carry right, straight and left each.
 * <code>merge</code> puts the named movements into one lane (the straight one, else the left one, with the others
 * as its sub-lanes), <code>sep</code> gives every movement its own lane. Lane ids are
 * <code>&lt;road&gt;_&lt;n&gt;</code>, n counting the arm's movements right, straight, left.
 * <p>
 * Conflicts: two movements from different arms conflict when their paths cross or end in the same arm; between
 * two shared lanes only their own (main) movements count, the turns sharing those lanes give way. A pedestrian
 * lane conflicts with the lanes of its road and with lanes whose own movement ends in its road, but for a turn
 * that shares its lane. Every incoming lane and pedestrian lane gets an output (signal group) <code>SG-&lt;lane id&gt;</code>.
 */
@Component(service = IntersectionService.class)
public class IntersectionServiceImpl implements IntersectionService {

	private static final Logger logger = Logger.getLogger(IntersectionServiceImpl.class.getName());

	/**
	 * Turn letters in the order right, straight, left. The index is both the lane number within a
	 * four-movement arm and the offset of the start point within the arm.
	 */
	private static final String TURNS = "RSL";

	/** A movement between arm positions 0..3 (clockwise), ends on a circle around the intersection. */
	private record Flow(int from, char turn, int to) {

		/**
		 * Each arm owns four points on a 16-point clockwise circle: starts at 4·from+0..2 (R, S,
		 * L) and the arrival point at 4·to+3.
		 */
		int start() {
			return 4 * from + TURNS.indexOf(turn);
		}

		int end() {
			return 4 * to + 3;
		}

		/**
		 * True when point lies on the clockwise arc from start() up to, but not including, end().
		 * Example: straight from arm 0 spans points 1..10, so point 5 is inside.
		 */
		boolean inside(int point) {
			return Math.floorMod(point - start(), 16) < Math.floorMod(end() - start(), 16);
		}

		/**
		 * Paths cross when exactly one end of the other flow lies on this arc. Flows into the same
		 * arm always conflict.
		 */
		boolean conflicts(Flow other) {
			return to == other.to || inside(other.start()) != inside(other.end());
		}
	}

	@Override
	public Intersection createIntersection(Map<Integer, String> options) {
		// The TreeMap orders roads by option key, not by the caller's map order.
		List<String> opts = new ArrayList<>(new TreeMap<>(options).values());
		int n = opts.size();
		// An empty map or a single option gives null.
		if (n < 2) {
			logger.warning(String.format("[%s] An intersection needs two roads or more", options));
			return null;
		}
		String[] turns = new String[n];
		String[] merged = new String[n];
		int[] pos = new int[n];
		int[] roadAt = { -1, -1, -1, -1 };
		for (int i = 0; i < n; i++) {
			String[] token = opts.get(i).split("\\.");
			String named = "";
			// The first token is ignored. With three or four arms, the last token is the mode and
			// is not read as a movement. Two arms have no mode token and are always "sep".
			for (int k = 1; k < token.length - (n > 2 ? 1 : 0); k++) {
				named += switch (token[k]) {
					case "right" -> "R";
					case "straight" -> "S";
					case "left" -> "L";
					// "turns" names both right and left.
					case "turns" -> "RL";
					default -> "?";
				};
			}
			// Keeps the named letters in R, S, L order. An unknown word ("?") or a repeated one
			// makes set shorter than named, and the option is then rejected.
			String set = TURNS.replaceAll("[^?" + named + "]", "");
			String mode = n > 2 ? token[token.length - 1] : "sep";
			// Four arms always get all three movements. The named set only decides merging and
			// validity.
			turns[i] = n == 4 ? TURNS : set;
			merged[i] = mode.equals("merge") ? set : "";
			// Two arms sit opposite at 0 and 2. In a T, RS sits at 0, SL at 2 and RL at 3, so no
			// movement ends at the empty position 1.
			pos[i] = n == 4 ? i : n == 2 ? 2 * i : set.equals("RS") ? 0 : set.equals("SL") ? 2 : 3;
			// More than four roads are always invalid. roadAt rejects two arms at one position,
			// e.g. two RS arms in a T.
			boolean valid = (n == 2 ? set.equals("S") : n == 3 ? set.matches("RS|SL|RL") : n == 4 && set.length() > 1)
					&& set.length() == named.length() && mode.matches("merge|sep") && roadAt[pos[i]] < 0;
			if (!valid) {
				logger.warning(String.format("[%s] Invalid lane options %s", opts.get(i), options));
				return null;
			}
			roadAt[pos[i]] = i;
		}

		TOSDeviceFactory f = TOSDeviceFactory.eINSTANCE;
		Intersection intersection = f.createIntersection();
		// A random id per call, also used in every link index.
		intersection.setId(UUID.randomUUID().toString());
		Map<Lane, Flow> flows = new HashMap<>();
		for (int i = 0; i < n; i++) {
			Road road = f.createRoad();
			road.setId(String.valueOf(i));
			intersection.getRoad().add(road);
			// Each road has exactly one outgoing lane "-i_0" and one pedestrian lane "P_i_0".
			// addLink and conflict rely on index 0.
			road.getOutgoingLane().add(init(f.createLane(), road, "-" + i + "_0"));
			road.getPedestrianLane().add(init(f.createPedestrianLane(), road, "P_" + i + "_0"));
			// A merged lane is led by straight if merged, otherwise by left. Example: "RS" merge
			// gives lane i_1 (straight) with sub-lane i_0 (right).
			char main = merged[i].contains("S") ? 'S' : 'L';
			for (char turn : turns[i].toCharArray()) {
				// Merged movements other than the main one get no lane of their own. They become
				// sub-lanes of the main lane below.
				if (merged[i].indexOf(turn) >= 0 && turn != main) {
					continue;
				}
				// n is the movement's index in turns[i]. With four arms R, S and L are always 0, 1
				// and 2. An SL arm of a T gets S = 0 and L = 1.
				IncomingLane lane = init(f.createIncomingLane(), road, i + "_" + turns[i].indexOf(turn));
				road.getIncomingLane().add(lane);
				flows.put(lane, flow(pos[i], turn));
				for (char sub : merged[i].toCharArray()) {
					if (turn == main && sub != main) {
						ConflictingLane subLane = init(f.createConflictingLane(), road, i + "_" + turns[i].indexOf(sub));
						lane.getSubLane().add(subLane);
						flows.put(subLane, flow(pos[i], sub));
					}
				}
			}
		}

		// indices, links and outputs: incoming lanes with their sub-lanes road by road, then the pedestrian lanes
		List<ConflictingLane> signalLanes = new ArrayList<>();
		// Example with four arms, all "sep": incoming lanes get indices 0..11 and pedestrian lanes
		// 12..15.
		int index = 0;
		for (Road road : intersection.getRoad()) {
			for (IncomingLane lane : road.getIncomingLane()) {
				signalLanes.add(lane);
				lane.setIndex(index++);
				// roadAt maps the flow's end position back to the road that holds the target
				// outgoing lane.
				addLink(intersection, lane, flows.get(lane).to(), roadAt);
				for (Lane sub : lane.getSubLane()) {
					sub.setIndex(index++);
					addLink(intersection, (ConflictingLane) sub, flows.get(sub).to(), roadAt);
				}
			}
		}
		for (Road road : intersection.getRoad()) {
			PedestrianLane lane = road.getPedestrianLane().get(0);
			signalLanes.add(lane);
			lane.setIndex(index++);
			// A pedestrian lane links to the outgoing lane of its own road.
			addLink(intersection, lane, pos[Integer.parseInt(road.getId())], roadAt);
		}
		// Only incoming and pedestrian lanes get an output. Sub-lanes are never in signalLanes and
		// have none.
		for (ConflictingLane lane : signalLanes) {
			Output output = f.createOutput();
			output.setId(signalGroupId(lane));
			output.setName(lane.getId());
			output.setType("SignalGroup");
			output.setDefaultValue("RED");
			intersection.getOutput().add(output);
		}

		for (ConflictingLane a : signalLanes) {
			for (ConflictingLane b : signalLanes) {
				// Each pair is checked from both sides, so every conflict is stored on both lanes.
				if (a != b && conflict(a, b, flows, pos)) {
					a.getConflictingLane().add(b);
				}
			}
			// Runs after a's list is complete, so each sub-lane inherits all of its main lane's
			// conflicts.
			if (a instanceof IncomingLane) {
				((IncomingLane) a).getSubLane().forEach(sub -> ((ConflictingLane) sub).getConflictingLane().addAll(a.getConflictingLane()));
			}
		}
		logger.fine(String.format("[%s] Created intersection with %d roads", intersection.getId(), n));
		return intersection;
	}

	private boolean conflict(ConflictingLane a, ConflictingLane b, Map<Lane, Flow> flows, int[] pos) {
		// Pedestrian lanes never conflict with each other.
		if (a instanceof PedestrianLane && b instanceof PedestrianLane) {
			return false;
		}
		if (a instanceof PedestrianLane || b instanceof PedestrianLane) {
			// The other lane is always an incoming lane, because sub-lanes are not in signalLanes.
			IncomingLane lane = (IncomingLane) (a instanceof PedestrianLane ? b : a);
			Lane crossing = a instanceof PedestrianLane ? a : b;
			Flow flow = flows.get(lane);
			// Same road always conflicts. Otherwise the conflict holds only if the lane's own flow
			// ends in the crossing's arm, and a shared lane counts only when its main movement is
			// straight. Sub-lane flows are never checked here.
			return lane.getRoad() == crossing.getRoad() || flow.to() == pos[Integer.parseInt(crossing.getRefRoadId())]
					&& (lane.getSubLane().isEmpty() || flow.turn() == 'S');
		}
		// Lanes of the same road never conflict.
		if (a.getRoad() == b.getRoad()) {
			return false;
		}
		// If both lanes are shared, only their main flows are compared. Otherwise all flows,
		// including sub-lanes, are compared.
		boolean shared = !((IncomingLane) a).getSubLane().isEmpty() && !((IncomingLane) b).getSubLane().isEmpty();
		for (Flow fa : movements((IncomingLane) a, flows, shared)) {
			for (Flow fb : movements((IncomingLane) b, flows, shared)) {
				if (fa.conflicts(fb)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<Flow> movements(IncomingLane lane, Map<Lane, Flow> flows, boolean mainOnly) {
		List<Flow> result = new ArrayList<>(List.of(flows.get(lane)));
		if (!mainOnly) {
			lane.getSubLane().forEach(sub -> result.add(flows.get(sub)));
		}
		return result;
	}

	private Flow flow(int from, char turn) {
		// Right goes to from+3 (previous arm), straight to from+2, left to from+1, all mod 4.
		// Example from 1: R→0, S→3, L→2.
		return new Flow(from, turn, (from + 3 - TURNS.indexOf(turn)) % 4);
	}

	private void addLink(Intersection intersection, ConflictingLane lane, int toPos, int[] roadAt) {
		Lane out = intersection.getRoad().get(roadAt[toPos]).getOutgoingLane().get(0);
		Link link = TOSDeviceFactory.eINSTANCE.createLink();
		// The link index is "<intersection id>_<lane id>_<outgoing lane id>", e.g.
		// "<uuid>_0_1_-2_0".
		link.setIndex(intersection.getId() + "_" + lane.getId() + "_" + out.getId());
		link.setRefIncomingLane(lane);
		link.setRefOutgoingLane(out);
		intersection.getLink().add(link);
		lane.getLink().add(link);
	}

	/** The id of the output (signal group) of a lane with a signal. */
	static String signalGroupId(Lane lane) {
		return "SG-" + lane.getId();
	}

	/**
	 * Sets both the road reference and refRoadId. conflict compares roads by reference and reads
	 * refRoadId for pedestrian lanes.
	 */
	private <T extends Lane> T init(T lane, Road road, String id) {
		lane.setId(id);
		lane.setRefRoadId(road.getId());
		lane.setRoad(road);
		return lane;
	}
}
