/*
 * Publishes device data entries to a configured messaging topic, but only when their output values
 * differ from those of the entry received just before. handleEvent keeps the last entry between
 * calls. hasEntryChanged compares the output values of the old and new entries. publishDataEntry
 * serializes a copy of the entry with its element references cleared and publishes it. The
 * configuration supplies the device id used in log messages and the destination topic.
 */
package de.tortavex.trafficos.tim.runtime.mqtt;

import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.Output;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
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

/**
 * Configuration is required, so without a MQTTPublishingHandler configuration the component is not
 * activated and handles no events.
 */
@Component(configurationPid = "MQTTPublishingHandler", configurationPolicy = ConfigurationPolicy.REQUIRE, service = EventHandler.class)
public class MQTTPublishingEventHandler implements EventHandler {
	
	private static final Logger logger = Logger.getLogger(MQTTPublishingEventHandler.class.getName());
	
	@Reference
	private MessagingService messaging;
	
	@Reference(target = "(&(emf.model.name=device)(emf.resource.configurator.name=EMFJson))", scope = ReferenceScope.PROTOTYPE_REQUIRED)
	private ResourceSet resourceSet;
	
	/**
	 * Holds the entry from the previous event. It is null on the first event and after an event
	 * without an entry, and a null value forces the next entry to be published.
	 */
	private DataEntry lastEntry;
	
	private MQTTEvtHandlerConfig config;

	@Activate
	public void activate(MQTTEvtHandlerConfig config) throws ConfigurationException {
		this.config = config;
		logger.info(String.format("[%s] MQTTPublishingEventHandler Activated!", config.deviceId()));
	}
	
	@Override
	public void handleEvent(Event event) {
		DataEntry oldEntry = lastEntry;
		DataEntry entry = (DataEntry) event.getProperty(DeviceService.PROP_DATA_ENTRY);
		// The cycle counter is used only in the log message and may be null, in which case %d
		// prints null.
		Integer cycleCounter = (Integer) event.getProperty(DeviceService.PROP_CYCLE_COUNTER);
		if(entry == null) {
			logger.severe("Received event with no data entry");
			lastEntry = entry;
			return;
		}
		
		if(hasEntryChanged(oldEntry, entry)) {
			logger.info(String.format("[%s] Publishing data for TX %d", config.deviceId(), cycleCounter));
			publishDataEntry(entry);
		}
		lastEntry = entry;
	}
	
	
	/**
	 * Returns true when there is no previous entry or when the output values differ. Values whose
	 * element is not an Output are filtered out, so a change to them alone never triggers a
	 * publish.
	 */
	private boolean hasEntryChanged(DataEntry oldEntry, DataEntry entry) {
		if(oldEntry == null) return true;
		
		// Both lists are sorted by element id so that the same outputs in a different order
		// compare as equal, e.g. old [B=1, A=0] and new [A=0, B=1] both become [A=0, B=1] and
		// count as unchanged.
		List<DataValue> oldValues = oldEntry.getValue().stream()
				.filter(v -> v.getElement() instanceof Output)
				.sorted((o1, o2) -> o1.getElement().getId().compareTo(o2.getElement().getId()))
				.collect(Collectors.toList());
		
		List<DataValue> newValues = entry.getValue().stream()
				.filter(v -> v.getElement() instanceof Output)
				.sorted((o1, o2) -> o1.getElement().getId().compareTo(o2.getElement().getId()))
				.collect(Collectors.toList());
		
		// EcoreUtil.equals compares the two lists pairwise by structural content rather than by
		// identity, so a fresh but equal DataValue counts as unchanged, while lists of different
		// length count as changed.
		if(!EcoreUtil.equals(oldValues, newValues)) return true;
		return false;
	}
	
	private void publishDataEntry(DataEntry entry) {
		Resource resource = resourceSet.createResource(URI.createURI("tmp.json"));
		
		// Works on a copy so that clearing the element references does not alter the original
		// entry, which is stored as lastEntry and compared on the next event.
		DataEntry copy = EcoreUtil.copy(entry);
		// drop element references so only the values themselves are serialized
		copy.getValue().forEach(v -> v.setElementRef(null));
		
		resource.getContents().add(copy);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Map<String, Object> saveOptions = new HashMap<>();
		saveOptions.put("OPTION_SERIALIZE_DEFAULT_VALUE", Boolean.TRUE);
		
		try {
			resource.save(baos, saveOptions);
			resource.getContents().clear();
			ByteBuffer buffer = ByteBuffer.wrap(baos.toByteArray());
			// The topic comes from configuration, so each configured instance can publish to its
			// own destination.
			messaging.publish(config.mqttTopic(), buffer);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error publishing data via MQTT", e);
		}
		// Runs whether saving or publishing succeeded or failed, so temporary resources never
		// build up in the resource set.
		resourceSet.getResources().remove(resource);
	}
	
	
	/**
	 * Configuration read from the MQTTPublishingHandler PID: deviceId only labels log messages,
	 * and mqttTopic is the publish destination.
	 */
	@interface MQTTEvtHandlerConfig {
		String deviceId();
		String mqttTopic();
		String eventTopics();
	}
}
