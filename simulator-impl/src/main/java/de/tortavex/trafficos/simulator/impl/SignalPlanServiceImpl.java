/*
 * Turns an intersection's conflict lists into phases, phase groups and fixed-time programs,
 * writing each result back into the intersection model. Callers chain the steps: createPhases
 * fills the intersection's phases, createPhaseGroups reads them, and createFixTimeProgram lays out
 * one group over a cycle. applyProgram then expands a program second by second into a signal table
 * and replaces the time-table entry of its mode, and addCacheDataValueDurations works on that
 * table. Lanes and outputs are matched only through signalGroupId, so outputs must carry the ids
 * IntersectionServiceImpl gives them.
 */
package de.tortavex.trafficos.simulator.impl;

import de.tortavex.trafficos.model.device.CacheDataEntry;
import de.tortavex.trafficos.model.device.ConflictingLane;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.IdNameElement;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Parameter;
import de.tortavex.trafficos.model.device.ParameterDataType;
import de.tortavex.trafficos.model.device.PedestrianLane;
import de.tortavex.trafficos.model.device.Phase;
import de.tortavex.trafficos.model.device.PhaseGroup;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ProgramEntry;
import de.tortavex.trafficos.model.device.ProgramEntryState;
import de.tortavex.trafficos.model.device.Road;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.SignalTable;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TimeTableEntry;
import de.tortavex.trafficos.simulator.api.SignalPlanService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.service.component.annotations.Component;

/**
 * Signal plans on an intersection made by the {@link IntersectionServiceImpl}, from the conflicting lanes it set.
 * <ul>
 * <li>Phases: every maximal set of mutually non-conflicting lanes (incoming and pedestrian lanes; sub-lanes go
 * with their lane), numbered <code>PH_n</code> in the order of their lane indices. <code>phases.without.pedestrian</code>
 * leaves the pedestrian lanes out, <code>phases.not.only.pedestrian</code> drops the phases of pedestrians only.
 * Each phase has a transition to every other phase.</li>
 * <li>Phase groups: from each phase, add the phase that serves most lanes still without green until every lane
 * has green once. Penalty: the group's phases plus the vehicle lanes served in more than one of them.</li>
 * <li>Fixed-time program: the group's phases in turn, each for its <code>weightMin</code> seconds and a share of
 * what is left of the cycle after the minimums in proportion to <code>weightMax - weightMin</code> (scaled down if
 * the minimums exceed the cycle, equal shares without weights). A lane not green in the next phase shows AMBER
 * (pedestrians RED) in the last 3 seconds of its green.</li>
 * </ul>
 */
@Component(service = SignalPlanService.class)
public class SignalPlanServiceImpl implements SignalPlanService {

	private static final Logger logger = Logger.getLogger(SignalPlanServiceImpl.class.getName());

	/**
	 * Seconds at the end of a green that ends with the phase, shown as AMBER for vehicles and RED
	 * for pedestrians.
	 */
	private static final int CLEARANCE = 3;

	@Override
	public List<Phase> createPhases(Intersection intersection, String transition) {
		// Only the exact string phases.without.pedestrian drops pedestrian lanes; any other
		// transition keeps them. The lanes stay sorted by index, which fixes the order of the sets
		// found.
		List<ConflictingLane> lanes = signalLanes(intersection).stream()
				.filter(l -> !"phases.without.pedestrian".equals(transition) || !(l instanceof PedestrianLane))
				.collect(Collectors.toList());
		List<List<ConflictingLane>> sets = new ArrayList<>();
		// Starts with an empty set, every lane as a candidate and nothing excluded.
		maximalSets(new ArrayList<>(), lanes, new ArrayList<>(), sets);
		if ("phases.not.only.pedestrian".equals(transition)) {
			// Sets are removed before numbering, so the ids PH_n stay without gaps.
			sets.removeIf(s -> s.stream().allMatch(PedestrianLane.class::isInstance));
		}
		// Groups are cleared as well, since they refer to the phases being replaced.
		intersection.getPhaseGroup().clear();
		intersection.getPhase().clear();
		for (List<ConflictingLane> set : sets) {
			Phase phase = TOSDeviceFactory.eINSTANCE.createPhase();
			phase.setId("PH_" + intersection.getPhase().size());
			phase.getLane().addAll(set);
			intersection.getPhase().add(phase);
		}
		for (Phase phase : intersection.getPhase()) {
			// With k phases this adds k·(k−1) transitions, none from a phase to itself.
			intersection.getPhase().stream().filter(p -> p != phase).forEach(phase.getTransition()::add);
		}
		logger.fine(String.format("[%s] Created %d phases (%s)", intersection.getId(), sets.size(), transition));
		// A copy, so changes to the returned list leave the model's phase list as it is.
		return new ArrayList<>(intersection.getPhase());
	}

	/** Bron-Kerbosch: all maximal sets of lanes without conflicts, in lexicographic order of the lane list. */
	private void maximalSets(List<ConflictingLane> set, List<ConflictingLane> candidates, List<ConflictingLane> excluded,
			List<List<ConflictingLane>> result) {
		// A set is reported only when no lane can be added and no excluded lane could extend it,
		// i.e. when it is maximal.
		if (candidates.isEmpty() && excluded.isEmpty()) {
			result.add(set);
		}
		// Iterates over a copy because the loop body removes from candidates.
		for (ConflictingLane lane : new ArrayList<>(candidates)) {
			List<ConflictingLane> next = new ArrayList<>(set);
			next.add(lane);
			// Only the added lane's own conflict list is consulted, so that list must name every
			// lane it conflicts with.
			maximalSets(next, compatible(candidates, lane), compatible(excluded, lane), result);
			// Moving a finished lane to excluded stops later branches from finding the same set
			// again. For non-conflicting lanes A and B, the branch of A reports {A,B}; in the
			// branch of B, A is excluded but compatible, so nothing is reported.
			candidates.remove(lane);
			excluded.add(lane);
		}
	}

	private List<ConflictingLane> compatible(List<ConflictingLane> lanes, ConflictingLane lane) {
		// Also drops the lane itself.
		return lanes.stream().filter(l -> l != lane && !lane.getConflictingLane().contains(l)).collect(Collectors.toList());
	}

	@Override
	public void createPhaseGroups(Intersection intersection) {
		List<Phase> phases = intersection.getPhase();
		// Only lanes that occur in some phase need green, so pedestrian lanes left out of the
		// phases are not required.
		Set<ConflictingLane> all = phases.stream().flatMap(p -> p.getLane().stream()).collect(Collectors.toSet());
		List<Set<Phase>> groups = new ArrayList<>();
		for (Phase seed : phases) {
			Set<Phase> group = new HashSet<>(List.of(seed));
			Set<ConflictingLane> served = new HashSet<>(seed.getLane());
			// Greedy cover: while a lane lacks green, some phase holds it, so the best phase adds
			// at least one lane and the loop ends.
			while (!served.containsAll(all)) {
				Phase best = phases.stream().max(Comparator.comparingLong(p -> p.getLane().stream().filter(l -> !served.contains(l)).count())).get();
				group.add(best);
				served.addAll(best.getLane());
			}
			// Sets compare by content, so seeds that lead to the same phases give one group.
			if (!groups.contains(group)) {
				groups.add(group);
			}
		}
		intersection.getPhaseGroup().clear();
		for (Set<Phase> group : groups) {
			PhaseGroup phaseGroup = TOSDeviceFactory.eINSTANCE.createPhaseGroup();
			// Phases keep the intersection's order, not the order in which they were picked.
			phases.stream().filter(group::contains).forEach(phaseGroup.getPhase()::add);
			Set<ConflictingLane> once = new HashSet<>();
			// once.add fails from a lane's second occurrence on, and distinct counts such a lane
			// once. Example: two phases sharing vehicle lane 0_1 give penalty 2 + 1 = 3.
			long twice = group.stream().flatMap(p -> p.getLane().stream())
					.filter(l -> !(l instanceof PedestrianLane) && !once.add(l)).distinct().count();
			phaseGroup.setPenalty(group.size() + (int) twice);
			intersection.getPhaseGroup().add(phaseGroup);
		}
	}

	@Override
	public Program createFixTimeProgram(PhaseGroup group, String name, int cycle) {
		// The group must be contained directly in an Intersection.
		Intersection intersection = (Intersection) group.eContainer();
		List<Phase> phases = group.getPhase();
		int n = phases.size();
		int sumMin = phases.stream().mapToInt(Phase::getWeightMin).sum();
		int sumSpan = phases.stream().mapToInt(p -> Math.max(0, p.getWeightMax() - p.getWeightMin())).sum();
		int[] duration = new int[n];
		for (int i = 0; i < n; i++) {
			Phase p = phases.get(i);
			// Example: cycle 60 with minimums 10 and 20 and maximums 30 and 20 gives sumMin 30 and
			// sumSpan 20, so the durations are 10 + 30·20/20 = 40 and 20 + 0 = 20. With no
			// minimums each phase gets cycle / n.
			duration[i] = sumMin == 0 ? cycle / n
					: sumMin >= cycle || sumSpan == 0 ? cycle * p.getWeightMin() / sumMin
					: p.getWeightMin() + (cycle - sumMin) * Math.max(0, p.getWeightMax() - p.getWeightMin()) / sumSpan;
		}
		// Integer division can lose seconds, so the last phase takes the rest and the durations
		// sum to the cycle. For example, 7 equal phases in 60 s get 8 each, and the last gets 12.
		duration[n - 1] += cycle - Arrays.stream(duration).sum();

		Map<String, String[]> values = new HashMap<>();
		for (Output output : intersection.getOutput()) {
			// Every output starts RED for the whole cycle, so a lane outside the current phase
			// stays RED.
			values.put(output.getId(), new String[cycle]);
			Arrays.fill(values.get(output.getId()), "RED");
		}
		for (int i = 0, start = 0; i < n; start += duration[i++]) {
			// Wraps, so the first phase follows the last and the program repeats as a cycle.
			Phase next = phases.get((i + 1) % n);
			for (ConflictingLane lane : phases.get(i).getLane()) {
				String[] v = values.get(IntersectionServiceImpl.signalGroupId(lane));
				// A lane that stays green into the next phase needs no clearance. Otherwise at
				// least one green second is kept: with duration 2, clearance is 1.
				int clear = next.getLane().contains(lane) ? 0 : Math.min(CLEARANCE, duration[i] - 1);
				for (int t = start; t < start + duration[i]; t++) {
					v[t] = t < start + duration[i] - clear ? "GREEN" : lane instanceof PedestrianLane ? "RED" : "AMBER";
				}
			}
		}

		Program program = TOSDeviceFactory.eINSTANCE.createProgram();
		program.setId(name);
		program.setName(name);
		program.setLength(cycle);
		for (Output output : intersection.getOutput()) {
			ProgramEntry entry = TOSDeviceFactory.eINSTANCE.createProgramEntry();
			entry.setOutput(output);
			String[] v = values.get(output.getId());
			// Run-length encoding with inclusive ends, each run starting after the previous end.
			// Example: GREEN, GREEN, AMBER, RED gives [0,1] GREEN, [2,2] AMBER and [3,3] RED.
			for (int begin = 0, end = 0; begin < cycle; begin = ++end) {
				while (end + 1 < cycle && v[end + 1].equals(v[begin])) {
					end++;
				}
				ProgramEntryState state = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
				state.setBegin(begin);
				state.setEnd(end);
				state.setValue(v[begin]);
				entry.getEntry().add(state);
			}
			program.getOutputEntry().add(entry);
		}
		return program;
	}

	@Override
	public Map<Integer, Map<ConflictingLane, String>> applyProgram(Intersection intersection, Program program, ScheduleModeType schedMode) {
		// Collectors.toMap throws IllegalStateException if two lanes share a signal group id.
		Map<String, ConflictingLane> lanes = signalLanes(intersection).stream().collect(Collectors.toMap(IntersectionServiceImpl::signalGroupId, l -> l));
		// Template of the cycle-second value; each second gets its own copy.
		Parameter tx = TOSDeviceFactory.eINSTANCE.createParameter();
		tx.setId("tx");
		tx.setName("cycle second");
		tx.setDataType(ParameterDataType.INTEGER);
		Map<Integer, Map<ConflictingLane, String>> result = new TreeMap<>();
		SignalTable table = TOSDeviceFactory.eINSTANCE.createSignalTable();
		for (int t = 0; t < program.getLength(); t++) {
			CacheDataEntry entry = TOSDeviceFactory.eINSTANCE.createCacheDataEntry();
			entry.setId(String.valueOf(t));
			entry.setIndex(t);
			entry.getValue().add(value(EcoreUtil.copy(tx), null, String.valueOf(t)));
			Map<ConflictingLane, String> colours = new HashMap<>();
			for (ProgramEntry programEntry : program.getOutputEntry()) {
				Output output = programEntry.getOutput();
				int second = t;
				// Both bounds are inclusive, and a second covered by no state takes the output's
				// default value.
				String colour = programEntry.getEntry().stream().filter(s -> s.getBegin() <= second && second <= s.getEnd())
						.map(ProgramEntryState::getValue).findFirst().orElse(output.getDefaultValue());
				// The element is a copy of the output, while elementRef points to the output
				// itself.
				entry.getValue().add(value(EcoreUtil.copy(output), output, colour));
				colours.put(lanes.get(output.getId()), colour);
			}
			table.getCacheDataEntry().add(entry);
			// TreeMap keeps the seconds in ascending order.
			result.put(t, colours);
		}
		program.setSignalTable(table);
		intersection.getProgram().add(program);
		// The time table is created on first use, with the intersection's id.
		if (intersection.getTimeTable() == null) {
			intersection.setTimeTable(TOSDeviceFactory.eINSTANCE.createTimeTable());
			intersection.getTimeTable().setId(intersection.getId());
		}
		// Replaces any entry of this mode. The new index is the count left after removal, and the
		// remaining indices are not renumbered.
		intersection.getTimeTable().getEntry().removeIf(e -> schedMode.equals(e.getMode()));
		TimeTableEntry timeTableEntry = TOSDeviceFactory.eINSTANCE.createTimeTableEntry();
		timeTableEntry.setIndex(intersection.getTimeTable().getEntry().size());
		timeTableEntry.setMode(schedMode);
		timeTableEntry.setProgram(program);
		intersection.getTimeTable().getEntry().add(timeTableEntry);
		return result;
	}

	@Override
	public void addCacheDataValueDurations(Program program) {
		List<CacheDataEntry> entries = program.getSignalTable().getCacheDataEntry();
		int length = entries.size();
		for (int t = 0; t < length; t++) {
			for (int k = 0; k < entries.get(t).getValue().size(); k++) {
				String value = entries.get(t).getValue().get(k).getValue();
				int duration = 1;
				// Counts how many seconds in a row, wrapping past the end of the cycle, keep the
				// value at position k, capped at the cycle length. Example: GREEN at seconds 58,
				// 59, 0 and 1 of 60 gives 4 at second 58. The cycle-second value changes every
				// second, so it gets 1. Values are compared by position, so every entry must list
				// them in the same order.
				while (duration < length && value.equals(entries.get((t + duration) % length).getValue().get(k).getValue())) {
					duration++;
				}
				entries.get(t).getValue().get(k).setDuration(duration);
			}
		}
	}

	private DataValue value(IdNameElement element, Output ref, String value) {
		DataValue dataValue = TOSDeviceFactory.eINSTANCE.createDataValue();
		dataValue.setElement(element);
		// elementRef is null for the cycle-second value, which has no output.
		dataValue.setElementRef(ref);
		dataValue.setValue(value);
		return dataValue;
	}

	/** The lanes with a signal: incoming lanes and pedestrian lanes, by index. */
	private List<ConflictingLane> signalLanes(Intersection intersection) {
		// Only incoming and pedestrian lanes are collected, so sub-lanes are left out; the set
		// drops repeats. Sorting by index restores the order that IntersectionServiceImpl
		// assigned.
		Set<ConflictingLane> lanes = new LinkedHashSet<>();
		for (Road road : intersection.getRoad()) {
			lanes.addAll(road.getIncomingLane());
			lanes.addAll(road.getPedestrianLane());
		}
		return lanes.stream().sorted(Comparator.comparingInt(ConflictingLane::getIndex)).collect(Collectors.toList());
	}
}
