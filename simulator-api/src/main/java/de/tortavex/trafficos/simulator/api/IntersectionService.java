package de.tortavex.trafficos.simulator.api;

import de.tortavex.trafficos.model.device.Intersection;

import java.util.Map;

/**
 * IntersectionService, used to build an intersection with its roads, lanes, links and signal groups from lane options
 */
public interface IntersectionService {

	/**
	 * Creates an intersection with one road per option, in option-key order.
	 * @return the intersection, or <code>null</code> for invalid options
	 */
	Intersection createIntersection(Map<Integer, String> options);

}
