/*
 * Keeps one ConfigurationAdmin factory configuration per device, with factory PID "TOSDevice" and
 * the device id as its name. At activation it waits 3000 ms on a single-thread executor, then
 * creates or updates the configuration of every device stored in the repository. After that,
 * update events on the device topics refresh a device's configuration and remove events delete it.
 * loadConfiguration is the shared path for the startup and update cases: it writes deviceId, plus
 * any remote-service properties carried by the event, into the existing properties and pushes them
 * back.
 */
package de.tortavex.trafficos.device.proxy;

import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.TOSDevicePackage;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.callera.emf.repository.EMFRepository;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.promise.Promise;
import org.osgi.util.promise.PromiseFactory;

@Component(immediate = true, service = EventHandler.class, property = {
		"event.topics=device/topic/*"
})
public class DeviceServiceConfigHandler implements EventHandler {

	private static final Logger logger = Logger.getLogger(DeviceServiceConfigHandler.class.getName());

	/** configAdmin */
	@Reference
	private ConfigurationAdmin configAdmin;

	// Only binds the repository whose repo_id service property is tos.trafficos.
	@Reference(target = "(repo_id=tos.trafficos)")
	private EMFRepository repository;

	@Activate
	public void activate() {
		// Load the configurations for all stored devices after a short delay
		ExecutorService executor = Executors.newSingleThreadExecutor();
		PromiseFactory pf = new PromiseFactory(executor);
		// The resolved value is never read. The promise only gives delay a starting point, so the
		// device load runs on the executor 3000 ms after activation.
		Promise<String> p = pf.resolved("test");
		// onResolve fires once the chained promise settles, whether it succeeds or fails, and
		// shuts the one-off executor down so its thread does not linger.
		p.delay(3000L).thenAccept(value -> {
			try {
				// Load all Devices from repo
				List<Device> devices = repository.getAllEObjects(TOSDevicePackage.Literals.DEVICE);
				for (Device d : devices) {
					// Load the configuration for the device service
					loadConfiguration(d.getId(), null);
				}
			} catch (Exception e) {
				// Any exception ends the whole loop, so devices after the failing one get no
				// configuration at startup.
				e.printStackTrace();
			}
		}).onResolve(executor::shutdown);
	}

	@Override
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		// The cast yields null when the event has no device id. The wildcard topic also delivers
		// lifecycle events, but only update and remove topics are acted on here.
		String deviceId = (String) event.getProperty(DeviceService.PROP_DEVICE_ID);
		if (DeviceService.TOPIC_DEVICE_UPDATE.equals(topic)) {
			// Load Configuration and update it for the new device
			loadConfiguration(deviceId, event);
		} else if (DeviceService.TOPIC_DEVICE_REMOVE.equals(topic)) {
			// Remove configuration for removed device
			try {
				// getFactoryConfiguration creates the configuration when none exists for this
				// name. Removing an unknown device therefore creates and then immediately deletes
				// one.
				Configuration config = configAdmin.getFactoryConfiguration("TOSDevice", deviceId, "?");
				config.delete();
				logger.fine(String.format("[%s] Removed Config for DeviceService", deviceId));
			} catch (IOException e) {
				logger.severe(String.format("[%s] Error removing Configuration for Device. %s", deviceId, e));
			}
		}
	}

	private void loadConfiguration(String deviceId, Event event) {
		//load config
		try {
			// Get the device service configuration for the device
			Configuration config = configAdmin.getFactoryConfiguration("TOSDevice", deviceId, "?");
			// A configuration that has never been updated returns null properties, which is why a
			// fresh table is created below.
			Dictionary<String, Object> properties = config.getProperties();
			if (properties == null) {
				properties = new Hashtable<>();
			}
			properties.put("deviceId", deviceId);
			// The event is null on the startup path, so only deviceId is written there.
			// Remote-service properties already stored in the configuration are left untouched.
			if (event != null) {
				if (event.containsProperty("service.exported.interfaces"))
					properties.put("service.exported.interfaces", (String) event.getProperty("service.exported.interfaces"));
				if (event.containsProperty("gecko.rsa.id"))
					properties.put("gecko.rsa.id", (String) event.getProperty("gecko.rsa.id"));
				if (event.containsProperty("rsa.keyProperty"))
					properties.put("rsa.keyProperty", (String) event.getProperty("rsa.keyProperty"));
			}

			logger.fine(String.format("[%s] Added Config for DeviceService", deviceId));
			// Writing the merged properties persists them and delivers the configuration to
			// whatever consumes the TOSDevice factory PID.
			config.update(properties);
		} catch (IOException e) {
			logger.severe(String.format("[%s] Error updating Configuration for Device. %s", deviceId, e));
		}
	}

}
