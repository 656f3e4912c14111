package de.tortavex.trafficos.simulator.api;

import de.tortavex.trafficos.model.device.ConflictingLane;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Phase;
import de.tortavex.trafficos.model.device.PhaseGroup;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ScheduleModeType;

import java.util.List;
import java.util.Map;

/**
 * Utility to generate basic signal plans for traffic management devices.
 */
public interface SignalPlanService {

	/**
	 * Creates a list of conflict-free phases for the lanes and groups of the given Intersection.
	 * <br>
	 * Use this methode to generate a valid Intersection model.
	 */
	public List<Phase> createPhases(Intersection intersection, String transition);
	
	/**
	 * Returns nothing, so any groups it creates are not handed back to the caller.
	 */
	public void createPhaseGroups(Intersection intersection);


	public Program createFixTimeProgram(final PhaseGroup group, final String name, final int cycle);

	/**
	 * The result maps each integer key to a string per conflicting lane.
	 */
	public Map<Integer, Map<ConflictingLane, String>> applyProgram(final Intersection intersection, final Program program, final ScheduleModeType schedMode);

	/**
	 * Returns nothing and takes only the program to work on.
	 */
	public void addCacheDataValueDurations(final Program program);


}
