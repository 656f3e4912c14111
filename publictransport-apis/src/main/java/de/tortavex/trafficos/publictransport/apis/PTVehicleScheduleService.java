/*
 * Declares the contract for storing vehicle schedules and fetching one by a string key.
 */
package de.tortavex.trafficos.publictransport.apis;

import de.jena.udp.model.trafficos.publictransport.PTVehicleSchedule;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface PTVehicleScheduleService {
	
	/**
	 * Varargs lets callers pass one schedule, several, or an array.
	 */
	public void savePTVehicleSchedule(PTVehicleSchedule... schedules);
	
	public PTVehicleSchedule getPTVehicleSchedule(String schedule);

}
