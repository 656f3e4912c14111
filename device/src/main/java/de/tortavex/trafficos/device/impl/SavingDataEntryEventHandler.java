/*
 * Receives events under "dataEntry/", reads the data entry and cycle counter, and logs the current
 * colour of element "sg01" together with a seconds count derived from the counter. It then saves
 * the entry in the repository; events without an entry are logged and dropped.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;

import java.util.logging.Logger;

import org.callera.emf.repository.EMFRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@Component(property = "event.topics=dataEntry/*")
public class SavingDataEntryEventHandler implements EventHandler {

	private static final Logger logger = Logger.getLogger(SavingDataEntryEventHandler.class.getName());
	@Reference(scope = ReferenceScope.PROTOTYPE_REQUIRED)
	private EMFRepository repository;
	
	@Override
	public void handleEvent(Event event) {
		
		DataEntry entry = (DataEntry) event.getProperty(DeviceService.PROP_DATA_ENTRY);
		Integer cycleCounter = (Integer) event.getProperty(DeviceService.PROP_CYCLE_COUNTER);
		
		if(entry == null) {
			logger.severe("Received event with no data entry");
		} else {
			
			// The colour is null when the entry holds no value for "sg01".
			String color = entry.getValue().stream().filter(v -> "sg01".equals(v.getElement().getId()))
				.findFirst()
				.map(DataValue::getValue)
				.orElse(null);
			int diff = 0;
			// Worked values: counter 3 gives diff 2, which the last branch reports as 3. Counter
			// 20 gives -15, which the middle branch turns into 50 - 15 = 35. Counter 60 gives -55,
			// which the last branch reports as 60. Only a negative counter reaches the first
			// branch.
			diff = 5 - cycleCounter;
			if(diff > 5) {
				logger.severe(String.format("[%s][%s] Zähler ist '%s' GREEN in '%s' seconds: color is: %s", entry.getDevice(), entry.getConfiguration(), cycleCounter, diff, color));
			} else if(diff < 0 && diff > -51) {
				diff *= -1;
				diff = 50 - diff;
				logger.severe(String.format("[%s][%s] Zähler ist '%s' RED in '%s' seconds: color is: %s", entry.getDevice(), entry.getConfiguration(), cycleCounter, diff, color));
			} else {
				diff *= -1;
				diff += 5;
				logger.severe(String.format("[%s][%s] Zähler ist '%s' GREEN in '%s' seconds: color is: %s", entry.getDevice(), entry.getConfiguration(), cycleCounter, diff, color));
			}
			// Saved after logging, whichever branch ran.
			repository.save(entry);
		}
		
		
	}

}
