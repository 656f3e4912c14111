/*
 * Receives the simulator's running state: true after a start, false after a stop.
 */
package de.tortavex.trafficos.simulator.api;

public interface DeviceStatusCallback {

	public void statusChanged(boolean active);

}
