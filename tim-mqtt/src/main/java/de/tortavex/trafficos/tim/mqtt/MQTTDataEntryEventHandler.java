/*
 * Forwards device data entries arriving as OSGi events to MQTT as JSON. handleEvent remembers the
 * previous entry, and publishDataEntry serializes a copy through a temporary resource in the
 * injected JSON ResourceSet. Every entry goes to the all-entries topic. It also goes to the
 * changed-entry topic when hasEntryChanged finds that its Output values differ from the previous
 * entry's. The topics come from the required MQTTDataEntryHandler configuration.
 */
package de.tortavex.trafficos.tim.mqtt;

import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.Output;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.callera.osgi.messaging.MessagingService;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(configurationPid = "MQTTDataEntryHandler", configurationPolicy = ConfigurationPolicy.REQUIRE,  service = EventHandler.class)
public class MQTTDataEntryEventHandler implements EventHandler{

	private static final Logger logger = Logger.getLogger(MQTTDataEntryEventHandler.class.getName());
	
	@Reference
	private MessagingService messaging;
	
	@Reference(target = "(&(emf.model.name=device)(emf.resource.configurator.name=EMFJson))", scope=ReferenceScope.PROTOTYPE_REQUIRED)
	private ResourceSet resourceSet;
	
	/**
	 * Holds the entry from the previous event so each event can be compared with the one before
	 * it; handleEvent alone reads and writes it.
	 */
	private DataEntry lastEntry;
	
	private MQTTEvtHandlerConfig config;
		
	 /**
	  * Configuration properties of the MQTTDataEntryHandler PID; only deviceId and the two MQTT
	  * topic names are read in this class.
	  */
	 @interface MQTTEvtHandlerConfig {
		 
		 String deviceId();
		 
		 String eventTopics();
		 
		 String mqttTopicAllEntries();
		 
		 String mqttTopicChangedEntry();
	 }
	 
	@Activate
	public void activate(MQTTEvtHandlerConfig config) throws ConfigurationException{
		this.config = config;
		logger.fine(String.format("[%s] MQTTPublishingEventHandler Activated!", config.deviceId()));
	}
	
	@Override
	public void handleEvent(Event event) {
		// The previous entry is captured before lastEntry is overwritten below, so the comparison
		// sees the entry from the prior event.
		DataEntry oldEntry = lastEntry;

		DataEntry entry = (DataEntry) event.getProperty(DeviceService.PROP_DATA_ENTRY);
		
		if(entry == null) {
			logger.severe("Received event with no data entry");
		} else {
			publishDataEntry(oldEntry, entry);
		}
		// Stored even when null, so the next valid entry counts as changed, because
		// hasEntryChanged returns true for a null old entry.
		lastEntry = entry;
	}

	private void publishDataEntry(DataEntry oldEntry, DataEntry entry) {

		Resource resource = resourceSet.createResource(URI.createURI("tmp.json"));
		
		// Works on a copy so that clearing the element references below leaves the event's own
		// entry untouched.
		DataEntry copy = EcoreUtil.copy(entry);
		
		// The serialized copy carries no element reference in any of its values.
		copy.getValue().forEach(v -> v.setElementRef(null));
		
		resource.getContents().add(copy);
		
		// save the content of the resource to a byte stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Map<String, Object> saveOptions = new HashMap<String, Object>();
		
		// activate the option that default values are serialized too
		saveOptions.put("OPTION_SERIALIZE_DEFAULT_VALUE",  Boolean.TRUE);

		try {
			resource.save(baos, saveOptions);
			
			ByteBuffer buffer = ByteBuffer.wrap(baos.toByteArray());
			logger.fine(String.format("[%s] Public all data Entry via MQTT", this));
			// The same serialized bytes go to both topics. If saving or this first publish throws,
			// the changed-entry publish is skipped as well.
			messaging.publish(config.mqttTopicAllEntries(), buffer);
			
			if(hasEntryChanged(oldEntry, entry)) {
				logger.fine(String.format("[%s] Public changed data Entry via MQTT", this));
				messaging.publish(config.mqttTopicChangedEntry(), buffer);
			}
			
			resource.getContents().clear();
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Error publishing data via MQTT", e);
		}
		// Runs whether or not publishing failed, so temporary resources do not build up in the
		// shared resource set.
		resourceSet.getResources().remove(resource);

	}
	
	/**
	 * Compares only values whose element is an Output. Both lists are sorted by element id and
	 * their durations are set to zero, so a change in order or duration alone does not count.
	 * Example: old [B on, A off] and new [A off, B on] with other durations both become [A off, B
	 * on] with duration 0, so the method returns false.
	 */
	private boolean hasEntryChanged(DataEntry oldEntry, DataEntry entry) {
		
		if(oldEntry == null)
			return true;
		
		List<DataValue> oldValues = new LinkedList<>();
		List<DataValue> newValues = new LinkedList<>();
		
		// The values are copied so that zeroing durations does not modify the live entries.
		oldValues.addAll(EcoreUtil.copyAll(oldEntry.getValue()));
		newValues.addAll(EcoreUtil.copyAll(entry.getValue()));
		
		oldValues = oldValues.stream().filter(v -> (v.getElement() instanceof Output))
				.sorted((o1, o2) -> (o1.getElement().getId().compareTo(o2.getElement().getId())))
				.collect(Collectors.toList());
		
		oldValues.forEach(v -> v.setDuration(0));
		
		newValues =	newValues.stream().filter(v -> (v.getElement() instanceof Output))
				.sorted((o1, o2) -> (o1.getElement().getId().compareTo(o2.getElement().getId())))
				.collect(Collectors.toList());
		
		newValues.forEach(v -> v.setDuration(0));
		
		if(!EcoreUtil.equals(oldValues, newValues))
			return true;
		else
			return false;
	}
}
