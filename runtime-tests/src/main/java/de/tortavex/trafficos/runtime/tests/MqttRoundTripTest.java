/*
 * Runs MQTT round trips from inside the framework. It posts events through EventAdmin and watches
 * their result come back through the lifecycle status map, the devices service or an event handler
 * the test registers itself. The broker connection and device provisioning are asynchronous, so
 * both tests repeat their trigger and poll until the expected state shows up. Services are looked
 * up by polling because bundles may still be starting.
 */
package de.tortavex.trafficos.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.tortavex.trafficos.device.api.DeviceLifeCycleHandler;
import de.tortavex.trafficos.device.api.DevicesService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The MQTT jobs of tim-mqtt and tim-runtime through the real handlers, the device components and a broker on
 * localhost:1883.
 */
public class MqttRoundTripTest {

	private final BundleContext context = FrameworkUtil.getBundle(MqttRoundTripTest.class).getBundleContext();

	@Test
	public void lifecycleGoesOutAndComesBackIntoTheStatusMap() throws Exception {
		// The map is fetched once and read again on each pass of the loop, so the test relies on
		// it being updated in place.
		Map<String, LifeCycleDeviceType> statusMap = service(DeviceLifeCycleHandler.class).getStatusMap();
		// device-impl's event -> tim-mqtt -> device/runtime/status -> tim-runtime -> device/topic/lifecycle -> device-proxy
		// (repeated while the broker connects)
		for (int i = 0; i < 100 && statusMap.get("mqtt_dev") != LifeCycleDeviceType.EXCEPTIONAL; i++) {
			// At most 100 posts, 300 ms apart, which is about 30 s. The outcome is checked
			// afterwards through DevicesService, so running out of attempts ends in a failed
			// assertion.
			post("device/status", Map.of("deviceId", "mqtt_dev", "deviceStatus", LifeCycleDeviceType.EXCEPTIONAL));
			Thread.sleep(300);
		}
		assertEquals(LifeCycleDeviceType.EXCEPTIONAL, service(DevicesService.class).getStatus("mqtt_dev"));
	}

	@Test
	public void dataEntriesGoOutAndComeBackIn() throws Exception {
		DevicesService devices = service(DevicesService.class);
		BlockingQueue<DataEntry> entries = new LinkedBlockingQueue<>();
		// The handler is registered before the device starts, so the first entry posted on
		// device/topic/all/entries is already queued.
		context.registerService(EventHandler.class, e -> entries.add((DataEntry) e.getProperty("device.dataEntry")),
				new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, "device/topic/all/entries")));
		// the sample stores dev_0 5 s after the start; device/topic/update makes it a live device
		for (int i = 0; i < 150 && devices.getStatus("dev_0") != LifeCycleDeviceType.PROVISIONED; i++) {
			// Reposts the update every tenth pass, i.e. every 2 s, within 150 passes of 200 ms,
			// which is 30 s in all.
			if (i % 10 == 0) {
				post("device/topic/update", Map.of("deviceId", "dev_0"));
			}
			Thread.sleep(200);
		}
		assertTrue(devices.startDevice("dev_0"));
		// poll returns null after 20 s without an entry, which then fails on the next line.
		DataEntry entry = entries.poll(20, TimeUnit.SECONDS);
		assertEquals("dev_0", entry.getDevice());
		assertFalse(entry.getValue().isEmpty());
		assertTrue(devices.stopDevice("dev_0"));
		// After the stop, no configuration of the MQTTDataEntryHandler factory may remain;
		// ConfigurationAdmin returns null when none matches the filter.
		assertNull(service(ConfigurationAdmin.class).listConfigurations("(service.factoryPid=MQTTDataEntryHandler)"));
	}

	/**
	 * Waits up to 300 × 100 ms for a registration, then fetches the reference again to get the
	 * service.
	 */
	private <T> T service(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 300 && context.getServiceReference(type) == null; i++) {
			Thread.sleep(100);
		}
		return context.getService(context.getServiceReference(type));
	}

	/**
	 * postEvent delivers asynchronously, so the event may not have been handled when this returns.
	 */
	private void post(String topic, Map<String, ?> properties) throws InterruptedException {
		service(EventAdmin.class).postEvent(new Event(topic, properties));
	}
}
