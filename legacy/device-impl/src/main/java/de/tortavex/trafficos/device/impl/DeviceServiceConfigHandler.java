/*
 * Keeps a Configuration Admin factory configuration under the TOSDevice factory PID in step with
 * device events. An update event creates or refreshes the configuration named after the event's
 * device id. A remove event deletes that configuration. DeviceServiceImpl requires configuration
 * under that same PID, so these configurations drive the creation, modification and removal of its
 * per-device instances.
 */
package de.tortavex.trafficos.device.impl;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, service = EventHandler.class, property={EventConstants.EVENT_TOPIC + "=" + "device/*"})
public class DeviceServiceConfigHandler implements EventHandler {

	private static final Logger logger = Logger.getLogger(DeviceServiceConfigHandler.class.getName());
	
	@Reference
	ConfigurationAdmin configAdmin;
	
	@Override
	public void handleEvent(Event event) {
		
		String topic = event.getTopic();
		// The id is read under the literal key device.prop.id and also names the factory
		// configuration.
		String deviceId = (String) event.getProperty("device.prop.id");
		
		// Other topics under device/ reach this handler but are ignored.
		if("device/topic/update".equals(topic)) {
			try {
				Configuration config = configAdmin.getFactoryConfiguration("TOSDevice", deviceId, "?");
				Dictionary<String, Object> properties = config.getProperties();
				// A factory configuration that has just been created has no properties until its
				// first update, so an empty table is built for it. Both branches write the id so
				// that the configured component can find its device.
				if(properties==null) {
					properties = new Hashtable<String, Object>();
					properties.put("device.prop.id", deviceId);
				}else {
					properties.put("device.prop.id", deviceId);
				}
				config.update(properties);
				
			} catch (IOException e) {
				logger.severe("Error updating Configuration for Device "+ deviceId+e);
			}
		}else if("device/topic/remove".equals(topic)) {
			try {
				Configuration config = configAdmin.getFactoryConfiguration("TOSDevice", deviceId, "?");
				config.delete();
				
			} catch (IOException e) {
				logger.severe("Error removing Configuration for Device "+ deviceId+e);
			}	
		}
	}

}
