package de.tortavex.trafficos.publictransport.apis.index;

import de.jena.udp.model.trafficos.publictransport.PTVehicleSchedule;

public interface PTVehicleScheduleIndexService {
	
	/**
	 * The update flag marks whether the schedule is already indexed; how the flag is used is up to
	 * the implementation.
	 */
	public void indexPTVehicleSchedule(PTVehicleSchedule schedule, boolean update);
	
	/**
	 * @param schedule to be deleted from schedule index
	 */
	public void deletePTVehicleSchedule(PTVehicleSchedule schedule);
	
	/**
	 * In order to repopulate the index with existing schedules, call resetIndex
	 * 	before. This would drop the old index.
	 */
	public void resetIndex();

}
