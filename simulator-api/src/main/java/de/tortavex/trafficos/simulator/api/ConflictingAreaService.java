package de.tortavex.trafficos.simulator.api;

import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Position;

import java.util.List;

/**
 * ConflictingAreaService, used to handle calculations of conflicting areas in intersections
 */
public interface ConflictingAreaService {

	/**
	 * Computes the positions of conflicting areas for the given intersection.
	 */
	List<Position> computeConflictingAreas(Intersection intersection);

}
