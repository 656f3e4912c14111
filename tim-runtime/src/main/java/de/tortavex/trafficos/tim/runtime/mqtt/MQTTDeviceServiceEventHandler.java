/*
 * Forwards device update and removal events from the OSGi event bus to the messaging service. For
 * each event that carries a device id, the bytes of that id are published on one fixed topic. Both
 * event kinds produce the same message, so a subscriber cannot tell an update from a removal by
 * the payload alone.
 */
package de.tortavex.trafficos.tim.runtime.mqtt;

import de.tortavex.trafficos.device.api.DeviceService;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.callera.osgi.messaging.MessagingService;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Registered as immediate, so the handler is active at once and receives both the update topic and
 * the remove topic through the single handleEvent method.
 */
@Component(immediate = true, service = EventHandler.class, 
	property = {
			EventConstants.EVENT_TOPIC + "=" + DeviceService.TOPIC_DEVICE_UPDATE, 
			EventConstants.EVENT_TOPIC + "=" + DeviceService.TOPIC_DEVICE_REMOVE
		})
public class MQTTDeviceServiceEventHandler implements EventHandler {
	
	private static final Logger logger = Logger.getLogger(MQTTDeviceServiceEventHandler.class.getName());
	
	// Every message from this handler goes to this topic, whichever of the two event topics
	// triggered it.
	private static final String MQTT_DEVICE_SERVICE_TOPIC = "deviceService";
	
	@Reference
	private MessagingService messaging;
	
	@Reference(target = "(&(emf.model.name=device)(emf.resource.configurator.name=EMFJson))", scope = ReferenceScope.PROTOTYPE_REQUIRED)
	private ResourceSet resourceSet;

	@Activate
	public void activate() throws ConfigurationException {
		logger.info("MQTTDeviceServiceEventHandler Activated!");
	}
	
	@Override
	public void handleEvent(Event event) {
		String deviceId = (String) event.getProperty(DeviceService.PROP_DEVICE_ID);
		// An event without a device id is dropped without any log entry.
		if(deviceId == null) return;
		
		ByteBuffer buffer = ByteBuffer.wrap(deviceId.getBytes());
		
		try {
			logger.info(String.format("[%s] Sending Message for DeviceService Update", deviceId));
			messaging.publish(MQTT_DEVICE_SERVICE_TOPIC, buffer);
		} catch (Exception e) {
			logger.severe(String.format("[%s] Error sending message for update of DeviceService", deviceId));
		}
	}
	
}
