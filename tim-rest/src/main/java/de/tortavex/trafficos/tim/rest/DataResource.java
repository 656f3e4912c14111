/*
 * Reads points of the "traffic" measurement from the InfluxDB database named in the path and
 * returns them as EMF model objects written as JSON. The two "available" endpoints fetch all
 * points grouped by their id tag and sort each group by time. They report only each track's first
 * and last timestamp, optionally shifted into a requested time zone. The trackId endpoint returns
 * every point of one track. Empty results give 204 No Content, and every response carries a
 * wildcard Access-Control-Allow-Origin header and no-cache.
 */
package de.tortavex.trafficos.tim.rest;

import de.tortavex.trafficos.tim.runtime.annotation.RequireRuntime;
import de.tortavex.traffics.tim.rest.model.tim.AvailableTracks;
import de.tortavex.traffics.tim.rest.model.tim.TimRestFactory;
import de.tortavex.traffics.tim.rest.model.tim.TimRestPackage;
import de.tortavex.traffics.tim.rest.model.tim.Track;
import de.tortavex.traffics.tim.rest.model.tim.TrackEntry;
import de.tortavex.traffics.tim.rest.model.tim.TrackResult;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.eclipse.emf.ecore.EObject;
import org.callera.emf.osgi.rest.jaxrs.annotation.json.EMFJSONConfig;
import org.callera.influxdb.api.InfluxDBService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsName;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsResource;

@Path("/data")
@RequireRuntime
@JaxrsResource
@JaxrsName("Influx Data Resource")
@Component(service = DataResource.class, enabled = true, scope = ServiceScope.PROTOTYPE)
public class DataResource {
	
	@Reference
	private InfluxDBService influxService;

	private Logger logger = Logger.getLogger(DataResource.class.getName());
	
	@GET
	@Consumes("text/plain")
	@Produces("application/json")
	@Path("/{dbName}/available")
	@EMFJSONConfig(dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'Z")
	public Response getEntries(@PathParam("dbName") String dbName, @QueryParam("startDate")Long startDate, @QueryParam("endDate")Long endDate) {
		
			logger.info("I am retrieving all available tracks");
			Map<String, List<EObject>> tabMap = influxService.getSeriesMap("traffic", dbName, "id", TimRestPackage.Literals.TRACK_ENTRY, startDate, endDate);
			AvailableTracks tracks = convertToTrack(tabMap);
			if (tracks.getTracks().isEmpty()) {
				return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			} else {
				logger.info("available tracks " + tracks.getTracks().size());
				return Response.ok().entity(tracks).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}
	}
	
	@GET
	@Consumes("text/plain")
	@Produces("application/json")
	@Path("/{dbName}/available/byTimeZone")
	@EMFJSONConfig(dateFormat = "yyyy-MM-dd'T'HH:mm:ss")
	public Response getEntriesInTimeZone(@PathParam("dbName") String dbName, @QueryParam("timeZone") String tz, @QueryParam("startDate")Long startDate, @QueryParam("endDate")Long endDate) {
		
			logger.info("I am retrieving all available tracks " + tz);
			Map<String, List<EObject>> tabMap = influxService.getSeriesMap("traffic", dbName, "id", TimRestPackage.Literals.TRACK_ENTRY, startDate, endDate);
			AvailableTracks tracks = convertToTrack(tabMap, tz);
			if (tracks.getTracks().isEmpty()) {
				return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			} else {
				logger.info("available tracks " + tracks.getTracks().size());
				return Response.ok().entity(tracks).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}
	}
	
	private AvailableTracks convertToTrack(Map<String, List<EObject>> tabMap) {
		return convertToTrack(tabMap, null);
	}
	
	private AvailableTracks convertToTrack(Map<String, List<EObject>> tabMap, String tz) {
		TimeZone timeZone = null;
		if (tz != null) {
			timeZone = TimeZone.getTimeZone(tz);
		} else {
			timeZone = TimeZone.getDefault();
		}
		// One calendar serves every track; setTimeInMillis resets it before each use, so no
		// track's time carries over to the next.
		Calendar cal =  Calendar.getInstance();
		cal.setTimeZone(timeZone);
		AvailableTracks avTracks = TimRestFactory.eINSTANCE.createAvailableTracks();
		tabMap.entrySet().forEach(e -> {
			Track track = TimRestFactory.eINSTANCE.createTrack();
			track.setId(e.getKey());
			// Objects that are not TrackEntry are skipped and the rest sorted ascending by time,
			// so index 0 is the start and the last index the end. A track with no TrackEntry is
			// left out of the result.
			List<TrackEntry> entries = e.getValue().stream().filter(t -> t instanceof TrackEntry).map(m -> (TrackEntry)m).sorted(Comparator.comparing(TrackEntry::getTime)).collect(Collectors.toList());
			if (!entries.isEmpty()) {
				cal.setTimeInMillis(entries.get(0).getTime());
				Date date = clockTime(cal);
				track.setStart(date);
				cal.setTimeInMillis(entries.get(entries.size() - 1).getTime());
				date = clockTime(cal);
				track.setEnd(date);
				avTracks.getTracks().add(track);
			}
		});
		return avTracks;
	}

	/** The calendar's clock time in its own zone, as a date that the server's zone writes with that clock time. */
	private Date clockTime(Calendar cal) {
		// Example: a point at 12:00 UTC, zone Europe/Berlin in summer (ZONE_OFFSET 1h plus
		// DST_OFFSET 1h), server in UTC gives 12:00 + 2h - 0h = 14:00 UTC, which the server prints
		// as 14:00, Berlin's clock time. With no zone requested, the calendar uses the server's
		// default zone, so the offsets cancel and the stored instant comes back unchanged.
		return new Date(cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET) - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
	}
	
	@GET
	@Consumes("text/plain")
	@Produces("application/json")
	@Path("/{dbName}/{trackId}")
	@EMFJSONConfig(dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'Z")
	public Response loadData(@PathParam("dbName") String dbName, @PathParam("trackId") String trackId, @QueryParam("startDate")Long startDate, @QueryParam("endDate")Long endDate) {
		
		// Selects the points whose id tag equals trackId, within the optional date range.
		List<EObject> objects = influxService.getEObjectQuery("traffic", dbName, "id", trackId, TimRestPackage.Literals.TRACK_ENTRY, startDate, endDate);
		 
		return convertToTrackResult(objects);
	}
	
	/**
	 * The first object that is not a TrackEntry ends the request with 500 and a message,
	 * discarding entries already collected. Otherwise entries keep the order the query returned.
	 */
	private Response convertToTrackResult(List<EObject> objects) {
		TrackResult result = TimRestFactory.eINSTANCE.createTrackResult();
		for(EObject obj : objects) {
			if (obj instanceof TrackEntry) {
				TrackEntry entry = (TrackEntry) obj;
				result.getEntries().add(entry);
			} else {
				return Response.serverError().entity("Retrieved data is not of type TrackEntry. Something went wrong in the conversion.").header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}
		}
		if (result.getEntries().isEmpty()) {
			return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		} else {
			return Response.ok().entity(result).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
	}
	
}
