package de.tortavex.trafficos.simulator.api;

import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Intersection;

import java.util.function.BiConsumer;

/**
 * SimulatorService, runs the program of an intersection second by second
 */
public interface SimulatorService {

	void initializeSimulation(Intersection intersection);

	void startSimulation();

	void stopSimulation();

	/**
	 * DeviceSimulator passes each DataEntry with its cycle position as the Integer.
	 */
	void setNotifyConsumer(BiConsumer<DataEntry, Integer> notifyConsumer);

	boolean isRunning();

}
