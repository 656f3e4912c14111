/*
 * Listens on the device/runtime/status MQTT topic and turns each decoded Device into a lifecycle
 * event. activate subscribes and sends each message to decodeMessage, which parses the JSON
 * payload through a temporary resource in its own ResourceSet. It passes the Device to
 * notifyEventAdmin, which posts only the device's id and lifecycle value. deactivate closes the
 * stream opened in activate.
 */
package de.tortavex.trafficos.tim.runtime.mqtt;

import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.Device;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.callera.osgi.messaging.Message;
import org.callera.osgi.messaging.MessagingService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.pushstream.PushStream;

/**
 * Runtime Event handler interpreting all incoming MQTT messages about updates to the {@link Device} life cycle
 */
@Component(immediate = true)
public class MQTTRuntimeLifeCycleHandler {

	private final static Logger logger = Logger.getLogger(MQTTRuntimeLifeCycleHandler.class.getName());

	@Reference
	private MessagingService messaging;
	/**
	 * PROTOTYPE_REQUIRED gives this component its own ResourceSet instance for the device model
	 * with the EMFJson configurator.
	 */
	@Reference(target = "(&(emf.model.name=device)(emf.resource.configurator.name=EMFJson))", scope = ReferenceScope.PROTOTYPE_REQUIRED)
	private ResourceSet resourceSet;
	@Reference
	private EventAdmin eventAdmin;
	private PushStream<Message> subscribeStream;

	/**
	 * Activates this component by subscribing to the runtime MQTT topic
	 */
	@Activate
	public void activate() {
		try {
			// An exact topic with no wildcard; if subscribe throws, the error is only logged and
			// subscribeStream stays null, so deactivate skips the close.
			subscribeStream = messaging.subscribe("device/runtime/status");
			subscribeStream.forEach(msg -> this.decodeMessage(msg));
		} catch (Exception e) {
			logger.severe("MQTTRutimeLifeCycleHandler Activation method has thrown an exception " + e);
		}
	}
	
	/**
	 * Deactivates this component and closes the MQTT topic 
	 */
	@Deactivate
	public void deactivate() {
		if (subscribeStream != null) {
			subscribeStream.close();
		}
	}
	
	/**
	 * Decode the given MQTT payload
	 * @param msg the whole MQTT Message
	 */
	private void decodeMessage(Message msg) {
		// Every message creates a resource under the same tmp.json URI, and it is removed after
		// parsing, after an IOException as well.
		Resource resource = resourceSet.createResource(URI.createURI("tmp.json"));
		ByteArrayInputStream bais = new ByteArrayInputStream(msg.payload().array());
		try {
			resource.load(bais, null);
			if (!resource.getContents().isEmpty()) {
				if (resource.getContents().get(0) instanceof Device) {
					Device device = (Device)resource.getContents().get(0);
					if (device != null) {
						// No copy is made here; the event carries only the id and the lifecycle
						// value read from the device, not the device object.
						notifyEventAdmin(device);
					} else {
						logger.warning(String.format("[%s] Message Payload is a null Device", this));
					}
				} else {
					logger.warning(String.format("[%s] Message Payload is not of type Device", this));
				}
			} else {
				logger.severe(String.format("[%s] Error loading Resource", this));
			}
		} catch (IOException e) {
			logger.severe(String.format("[%s] Error loading MQTT Message", this));
		}
		resourceSet.getResources().remove(resource);
	}
	
	/**
	 * Notifies the event admin
	 * @param device the new Device
	 */
	private void notifyEventAdmin(Device device) {
		// Posted asynchronously on the lifecycle topic, with the values stored under
		// PROP_DEVICE_ID and PROP_DEVICE_STATUS.
		String topic = DeviceService.TOPIC_DEVICE_LIFECYCLE;
		Map<String, Object> properties = new HashMap<>();
		properties.put(DeviceService.PROP_DEVICE_ID, device.getId());
		properties.put(DeviceService.PROP_DEVICE_STATUS, device.getLifeCycleType());
		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}
}
