/*
 * Imports a small CSV of track points through /csv/import into a database named per test with the
 * current milliseconds, then reads it back through the /data resources. The tests check JSON
 * fragments, time-range filters and conversion to a time zone. One test speaks raw HTTP/1.1 over a
 * socket to exercise the 100-continue handshake, and another expects an empty import to be
 * refused.
 */
package de.tortavex.trafficos.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The track data resources (/csv, /data) on the real InfluxDB (influx.url, default localhost:8086).
 */
public class TrackDataTest extends HttpTestBase {

	/**
	 * Track t-a has two points 5 s apart and t-b has one. Times are epoch milliseconds:
	 * 1700000000000 is 2023-11-14T22:13:20Z, i.e. 23:13:20 in Europe/Berlin at UTC+1, as asserted
	 * below.
	 */
	private static final String CSV = "id,tag,time,speed,lat,lng,bear\n"
			+ "t-a,car,1700000000000,30,50.9271,11.5892,90.5\n"
			+ "t-a,car,1700000005000,42,50.9275,11.5899,91\n"
			+ "t-b,bike,1700000100000,15,50.93,11.58,180\n";

	@BeforeClass
	public static void waitForTrackResources() throws Exception {
		// Waits until the CSV resource answers an OPTIONS request with 200 and the data resource
		// no longer answers 404.
		awaitStatus("/csv/test", "OPTIONS", code -> code == 200);
		awaitStatus("/data/none/available", "GET", code -> code != 404);
	}

	/** PUT /csv/import/{db} with a CSV body; the status code. */
	private static int importCsv(String db, String csv) throws Exception {
		// The body goes out as application/csv, with the name Jena passed as a query parameter.
		return call("PUT", "/csv/import/" + db + "?name=Jena", "application/csv", csv).statusCode();
	}

	@Test
	public void importThenListAvailable() throws Exception {
		String db = "rt_list_" + System.currentTimeMillis();
		assertEquals(200, importCsv(db, CSV));
		String body = call("GET", "/data/" + db + "/available", null).body();
		assertTrue(body, body.contains("\"id\":\"t-a\"") && body.contains("\"id\":\"t-b\"") && body.contains("\"start\""));
		HttpResponse<String> byZone = call("GET", "/data/" + db + "/available/byTimeZone?timeZone=Europe/Berlin", null);
		assertEquals(200, byZone.statusCode());
		body = byZone.body();
		assertTrue(body, body.contains("\"start\":\"2023-11-14T23:13:20\",\"end\":\"2023-11-14T23:13:25\""));
		// A range covering t-a's two points gives 200, while a range lying wholly after every
		// point gives 204.
		assertEquals(200, status("GET", "/data/" + db + "/available?startDate=1700000000000&endDate=1700000005000", null));
		assertEquals(204, status("GET", "/data/" + db + "/available?startDate=1800000000000&endDate=1900000000000", null));
	}

	@Test
	public void trackById() throws Exception {
		String db = "rt_track_" + System.currentTimeMillis();
		assertEquals(200, importCsv(db, CSV));
		String body = call("GET", "/data/" + db + "/t-a", null).body();
		// Matches the second t-a point; speed 42 and bear 91 come back as 42.0 and 91.0.
		assertTrue(body, body.contains("\"time\":1700000005000,\"id\":\"t-a\",\"tag\":\"car\",\"speed\":42.0,\"lat\":50.9275,\"lng\":11.5899,\"bear\":91.0"));
		assertFalse(body, body.contains("t-b"));
		// An unknown track id answers 204.
		assertEquals(204, status("GET", "/data/" + db + "/t-none", null));
	}

	/** A body sent only after the server's 100 Continue, as curl does with larger files. */
	@Test
	public void bodyAfterContinueIsImported() throws Exception {
		// base holds the host, port and any context path reported by the HTTP runtime, so the
		// request line prefixes that path.
		URI uri = URI.create(base);
		try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
			socket.setSoTimeout(30000);
			// CSV is plain ASCII, so its length equals the byte count that Content-Length must
			// give. The body is held back until the interim reply arrives.
			socket.getOutputStream().write(("PUT " + uri.getPath() + "/csv/import/rt_continue HTTP/1.1\r\nHost: x\r\nContent-Type: application/csv\r\n"
					+ "Expect: 100-continue\r\nContent-Length: " + CSV.length() + "\r\n\r\n").getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			assertEquals("HTTP/1.1 100 Continue", in.readLine());
			// Consumes the empty line that ends the 100 Continue response.
			in.readLine();
			// The pause makes the server wait for a body that arrives only after its interim
			// reply.
			Thread.sleep(200);
			socket.getOutputStream().write(CSV.getBytes());
			// The final status line shows that the late body was read and imported.
			assertEquals("HTTP/1.1 200 OK", in.readLine());
		}
	}

	@Test
	public void emptyBodyIsBadRequest() throws Exception {
		assertEquals(400, importCsv("rt_empty", ""));
	}
}
