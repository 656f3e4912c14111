/*
 * Accepts a CSV upload, parses it into named columns, turns the rows into InfluxDB entries of the
 * "traffic" measurement, and writes them to the database named in the path, creating that database
 * first. Uploads that use the alternative header (detected by a "uuid" column) are first renamed
 * to the internal keys. Every response carries a wildcard Access-Control-Allow-Origin header and
 * no-cache.
 */
package de.tortavex.trafficos.tim.rest;

import de.tortavex.trafficos.tim.runtime.annotation.RequireRuntime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.callera.influxdb.api.CSVReader;
import org.callera.influxdb.api.InfluxDBEntry;
import org.callera.influxdb.api.InfluxDBEntryHelper;
import org.callera.influxdb.api.InfluxDBService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsName;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsResource;

/**
 * Prototype scope lets the JAX-RS whiteboard obtain a separate instance rather than share one
 * object across requests.
 */
@Path("/csv")
@RequireRuntime
@JaxrsResource
@JaxrsName("CSVImport")
@Component(service = CSVImportResource.class, enabled = true, scope = ServiceScope.PROTOTYPE)
public class CSVImportResource {
	
	@Reference
	private CSVReader csvReader;

	@Reference
	private InfluxDBEntryHelper entryHelper;
	
	@Reference
	private InfluxDBService influxService;
	
	private static final Logger log = Logger.getLogger(CSVImportResource.class.getName());

	@PUT
	@Consumes("application/csv")
	@Path("/import/{dbName}")
	public Response importCSV(InputStream input, @PathParam("dbName") String dbName, @QueryParam("name")String name) throws IOException, URISyntaxException { 
		
		log.info("Uploading File");
		
		// Wrapping adds mark/reset support, so one byte can be read to test for an empty body and
		// then pushed back.
		input = new BufferedInputStream(input);
		input.mark(1);
		// A body with no bytes ends here with 400 before the reader or the database is touched.
		if (input.read() == -1) {
			log.severe("Bad Request: InputStream is empty");
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		// Rewinds to the mark; without it the reader would lose the first byte of the CSV.
		input.reset();
		Class<?>[] types = {String.class, String.class, long.class, int.class, String.class, String.class, String.class};
		Map<String, Object> options = CSVReader.createDefaultOptions(",", true);
		options.put(CSVReader.OPTION_TYPE_DEF, types);
		Map<String, List<Object>> result = csvReader.convert(input, options);
		
		// map the column names of the alternative CSV layout to the internal keys
		if (result.containsKey("uuid")) {
			// Only these six columns survive the renaming, so no "bear" tag can come from this
			// layout. A source column that is absent yields a null list under its new key.
			Map<String, List<Object>> result2 = new HashMap<>();
			result2.put("id", result.get("uuid"));
			result2.put("tag", result.get("tag"));
			result2.put("time", result.get("timestamp"));
			result2.put("speed", result.get("speed in km/h"));
			result2.put("lat", result.get("latitude"));
			result2.put("lng", result.get("longitude"));
			result = result2;
		}
		
		// speed is the only value stored as a field; the keys below become tags, and time supplies
		// each point's timestamp.
		Set<String> fieldKeys = new HashSet<>();
		fieldKeys.add("speed");
		
		Set<String> tagsKeys = new HashSet<>();
		tagsKeys.add("id");
		tagsKeys.add("tag");
		tagsKeys.add("lat");
		tagsKeys.add("lng");
		tagsKeys.add("bear");

		String timeKey = "time";
		entryHelper.initialize("traffic", fieldKeys, tagsKeys, timeKey);
		List<InfluxDBEntry> entries = entryHelper.getInfluxdbEntries(result);
		// The optional name query parameter becomes a LOC tag on every entry.
		if (name != null) {
			for(InfluxDBEntry entry : entries) {
				entry.getTags().put("LOC", name);
			}
		}
		// && short-circuits: if createDB reports failure, nothing is written and the request ends
		// with 500.
		boolean success = influxService.createDB(dbName) && influxService.writeTimeSeries(dbName, entries);
		if (success) {
			log.info("Data saved in DB " + dbName);	
		} else {
			return Response.serverError().header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		
		return Response.ok().header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Answers OPTIONS on /csv/test with the methods that path accepts, so a browser may follow
	 * with the PUT below.
	 */
	@OPTIONS
	@Consumes("*/*")
	@Path("/test")
	public Response test() {
		log.info("I am in the test OPTIONS request FOR UPLOADING " );
		return Response.ok()
				.header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Methods", "PUT, OPTIONS")
				.cacheControl(CacheControl.valueOf("no-cache"))
				.build();
	}
	
	/**
	 * Logs the plain-text body and returns 200; nothing is stored.
	 */
	@PUT
	@Consumes("text/plain")
	@Path("/test")
	public Response test(String msg) {
		log.info("I am in the test request " + msg);
		return Response.ok()
				.header("Access-Control-Allow-Origin", "*")
				.header("Access-Control-Allow-Methods",  "PUT, POST, GET, OPTIONS, DELETE")
				.cacheControl(CacheControl.valueOf("no-cache"))
				.build();
	}

}
