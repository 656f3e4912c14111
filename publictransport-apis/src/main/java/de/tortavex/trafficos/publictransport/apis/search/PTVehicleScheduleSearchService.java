/*
 * Declares lookups of vehicle schedules: one by a string key, the others returning lists filtered
 * by a calendar day plus line numbers, a time range, or stop identifiers or names.
 */
package de.tortavex.trafficos.publictransport.apis.search;

import de.jena.udp.model.trafficos.publictransport.PTVehicleSchedule;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface PTVehicleScheduleSearchService {

	public PTVehicleSchedule searchScheduleById(String schedule);
	
	public List<PTVehicleSchedule> searchScheduleByDay(LocalDate day);
	
	/**
	 * Line numbers are int varargs, so several can be passed in one call.
	 */
	public List<PTVehicleSchedule> searchScheduleByDayAndLine(LocalDate day, int... line);

	public List<PTVehicleSchedule> searchScheduleByDayAndTime(LocalDate day, LocalTime startTime, LocalTime endTime);
	
	public List<PTVehicleSchedule> searchScheduleByDayAndStopDHIds(LocalDate day, String... stopIds);
	
	public List<PTVehicleSchedule> searchScheduleByDayAndStopNames(LocalDate day, String... stopNames);

}
