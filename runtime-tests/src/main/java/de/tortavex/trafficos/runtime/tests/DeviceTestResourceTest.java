/*
 * Checks that both dummy endpoints of the test resource answer 200 with a generated intersection
 * and with data entries. It matches fragments of the response body instead of parsing it.
 */
package de.tortavex.trafficos.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * The test resource (/test/dummy) on the real intersection service.
 */
public class DeviceTestResourceTest extends HttpTestBase {

	@Test
	public void dummyIntersection() throws Exception {
		HttpResponse<String> response = call("GET", "/test/dummy/intersection", null);
		assertEquals(200, response.statusCode());
		// SG-0_0 is the signal group of lane 0_0, the first lane of road 0.
		assertTrue(response.body(), response.body().contains("\"id\":\"SG-0_0\"") && response.body().contains("TURN_RIGHT"));
	}

	@Test
	public void dummyDataEntries() throws Exception {
		HttpResponse<String> response = call("GET", "/test/dummy/dataEntry", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.body(), response.body().contains("DeviceResponse") && response.body().contains("AMBER"));
	}
}
