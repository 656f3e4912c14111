/*
 * Republishes device lifecycle status changes, received on the local device/status event topic, to
 * the messaging service under the same topic name. handleEvent checks that the event carries both
 * a lifecycle type and a device id. publishLifeCycle then builds a temporary Device model object
 * that holds only those two values, serializes it through the JSON-configured resource set and
 * publishes the bytes. Each call creates its own temporary resource and removes it afterwards, so
 * resources do not build up in the set across events.
 */
package de.tortavex.trafficos.tim.runtime.mqtt;

import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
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

@Component(immediate = true, service = EventHandler.class, 
	property = EventConstants.EVENT_TOPIC + "=" + "device/status")
public class MQTTLifeCycleEventHandler implements EventHandler {
	
	private static final Logger logger = Logger.getLogger(MQTTLifeCycleEventHandler.class.getName());
	
	@Reference
	private MessagingService messaging;
	
	/**
	 * Prototype scope gives this component its own resource set instance, so the temporary
	 * resources created here are not shared with other components.
	 */
	@Reference(target = "(&(emf.model.name=device)(emf.resource.configurator.name=EMFJson))", scope = ReferenceScope.PROTOTYPE_REQUIRED)
	private ResourceSet resourceSet;

	@Activate
	public void activate() throws ConfigurationException {
		logger.info("MQTTLifeCycleEventHandler Activated!");
	}
	
	@Override
	public void handleEvent(Event event) {
		String deviceId = (String) event.getProperty(DeviceService.PROP_DEVICE_ID);
		// The status property must be a LifeCycleDeviceType, otherwise this cast throws
		// ClassCastException before any null check runs.
		LifeCycleDeviceType lifeCycleType = (LifeCycleDeviceType) event.getProperty(DeviceService.PROP_DEVICE_STATUS);
		// The type is checked before the id, so an event that lacks both logs only the missing
		// type.
		if(lifeCycleType == null) {
			logger.severe("Received event with no LifeCycleDeviceType");
			return;
		}
		if(deviceId == null) {
			logger.severe("Received event with no Device Id");
			return;
		}
		
		logger.fine(String.format("[%s] Publishing data for a change in the lifetime cycle", deviceId));
		publishLifeCycle(deviceId, lifeCycleType);
	}
	
	private void publishLifeCycle(String deviceId, LifeCycleDeviceType lifeCycleType) {
		// This names an in-memory resource only; the save below writes to a byte stream, not to
		// this location.
		Resource resource = resourceSet.createResource(URI.createURI("tmp.json"));
		Device dev = TOSDeviceFactory.eINSTANCE.createDevice();
		dev.setId(deviceId);
		dev.setLifeCycleType(lifeCycleType);
		
		resource.getContents().add(dev);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Map<String, Object> saveOptions = new HashMap<>();
		// Asks the serializer to write attributes even when they hold their default value, so a
		// lifecycle type equal to the model default still appears in the payload.
		saveOptions.put("OPTION_SERIALIZE_DEFAULT_VALUE", Boolean.TRUE);
		
		try {
			resource.save(baos, saveOptions);
			// The device is detached from the resource right after saving and before the resource
			// is dropped.
			resource.getContents().clear();
			ByteBuffer buffer = ByteBuffer.wrap(baos.toByteArray());
			messaging.publish("device/status", buffer);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error publishing LifeCycleType via MQTT", e);
		}
		// Runs whether saving or publishing succeeded or failed, so repeated events never leave
		// temporary resources behind in the set.
		resourceSet.getResources().remove(resource);
	}
	
	
	
}
