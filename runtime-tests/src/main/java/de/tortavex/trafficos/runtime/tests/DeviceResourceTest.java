/*
 * Drives the device resource over HTTP with the helpers of HttpTestBase. One test takes a device
 * from its update through configuration, information update and start to its deletion. The other
 * checks the status codes for unknown ids and unparsable dates. Device components appear and
 * vanish asynchronously, so each change is followed by awaitBody or awaitStatus rather than an
 * immediate assertion.
 */
package de.tortavex.trafficos.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The device REST resource (/device) on the real devices facade, device component and repository.
 */
public class DeviceResourceTest extends HttpTestBase {

	@Test
	public void deviceLifeFromUpdateToDelete() throws Exception {
		// The JSON carries the id rt_dev that every later path uses. A 200 here only means the
		// update was accepted; the device itself shows up later.
		assertEquals(200, status("POST", "/device/update", "{\"id\":\"rt_dev\",\"deviceInformation\":{\"shortName\":\"RT\"}}"));
		// update event -> TOSDevice configuration -> device component
		awaitBody("/device/status/rt_dev", "UNPROVISIONED");
		assertTrue(call("GET", "/device/all", null).body().contains("\"id\":\"rt_dev\""));
		assertTrue(call("GET", "/device/rt_dev", null).body().contains("\"shortName\":\"RT\""));

		String config = call("POST", "/device/confUpdate/rt_dev", "{\"id\":\"conf_rt\",\"parameter\":[{\"id\":\"p1\"}]}").body();
		assertTrue(config, config.contains("\"id\":\"conf_rt\""));
		assertTrue(call("GET", "/device/config/rt_dev", null).body().contains("\"id\":\"p1\""));
		assertTrue(call("GET", "/device/configs/rt_dev", null).body().contains("<deviceConfiguration id=\"conf_rt\""));
		assertTrue(call("POST", "/device/infoUpdate/rt_dev", "{\"shortName\":\"RT2\"}").body().contains("RT2"));
		assertEquals("false", call("GET", "/device/start/rt_dev", null).body());

		assertEquals(200, status("DELETE", "/device/delete/rt_dev", null));
		// the device component goes with its configuration
		awaitStatus("/device/config/rt_dev", "GET", code -> code == 500);
		// Once the configuration calls fail, a lookup of the deleted device answers 204 with no
		// body rather than 404.
		assertEquals(204, status("GET", "/device/rt_dev", null));
	}

	@Test
	public void errorPaths() throws Exception {
		// An update without an id is expected to be rejected with 400.
		assertEquals(400, status("POST", "/device/update", "{\"activationState\":\"ACTIVE\"}"));
		assertEquals(204, status("GET", "/device/rt_none", null));
		assertEquals(500, status("GET", "/device/status/rt_none", null));
		assertEquals(500, status("GET", "/device/config/rt_none", null));
		assertEquals(500, status("POST", "/device/confUpdate/rt_none", "{\"id\":\"c\"}"));
		assertEquals(204, status("DELETE", "/device/delete/rt_none", null));
		assertEquals("false", call("GET", "/device/running/rt_none", null).body());
		// Unparsable start or end dates give 400, while well-formed dates for the same unknown
		// device give 500.
		assertEquals(400, status("GET", "/device/dataEntry/rt_none/yyyy-MM-dd?start=today&end=2024-01-02", null));
		assertEquals(400, status("GET", "/device/signalGroups/rt_none/yyyy-MM-dd?start=2024-01-01&end=later", null));
		assertEquals(500, status("GET", "/device/dataEntry/rt_none/yyyy-MM-dd?start=2024-01-01&end=2024-01-02", null));
	}
}
