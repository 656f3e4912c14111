/*
 * Keeps the latest lifecycle status reported for each device by listening on the device lifecycle
 * event topic, and hands that map to readers through getStatusMap. handleEvent is the only writer.
 * Readers receive the live map, not a copy, so they see later updates as they arrive.
 */
package de.tortavex.trafficos.device.proxy;

import de.tortavex.trafficos.device.api.DeviceLifeCycleHandler;
import de.tortavex.trafficos.device.api.DeviceService;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * provides information about the lifecycle status of devices
 * 
 */
@Component(immediate = true, service = { EventHandler.class, DeviceLifeCycleHandler.class },
	property = "event.topics=device/topic/lifecycle")
public class DeviceLifeCycleHandlerImpl implements EventHandler, DeviceLifeCycleHandler {
	
	// Keyed by device id. Each newer event replaces the earlier status for that id, and nothing in
	// this class ever removes an entry.
	private ConcurrentHashMap<String, LifeCycleDeviceType> statusMap = new ConcurrentHashMap<String, LifeCycleDeviceType>();
	
	private static final Logger logger = Logger.getLogger(DeviceLifeCycleHandlerImpl.class.getName());

	@Activate
	public void activate() {
		logger.fine("LifeCycle Handler " + this);
	}

	@Override
	public void handleEvent(Event event) {	
		if (event.containsProperty(DeviceService.PROP_DEVICE_ID) && event.containsProperty(DeviceService.PROP_DEVICE_STATUS)) {
			// An event missing either the device id or the status property is ignored. A repeated
			// id simply overwrites the stored status, so only the most recent report counts.
			statusMap.put((String) event.getProperty(DeviceService.PROP_DEVICE_ID), (LifeCycleDeviceType) event.getProperty(DeviceService.PROP_DEVICE_STATUS));
		}
	}

	@Override
	public ConcurrentHashMap<String, LifeCycleDeviceType> getStatusMap() {
		return statusMap;
	}
	
}
