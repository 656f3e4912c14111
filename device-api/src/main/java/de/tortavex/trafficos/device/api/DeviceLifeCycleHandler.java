/*
 * Declares access to a concurrent map from string keys to lifecycle device types.
 */
package de.tortavex.trafficos.device.api;

import de.tortavex.trafficos.model.device.LifeCycleDeviceType;

import java.util.concurrent.ConcurrentHashMap;

public interface DeviceLifeCycleHandler {


    ConcurrentHashMap<String, LifeCycleDeviceType> getStatusMap();
}
