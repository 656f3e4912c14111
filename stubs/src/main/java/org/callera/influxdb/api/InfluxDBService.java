/*
 * Stand-in for the maker's org.callera.influxdb.api.InfluxDBService: implemented by
 * org.callera.influxdb.impl.InfluxDBServiceImpl, which hands on to the InfluxDB 1.x HTTP API.
 */
package org.callera.influxdb.api;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public interface InfluxDBService {

	/** Creates the database if it does not exist yet; false on failure. */
	boolean createDB(String db);

	/** Writes the entries (line protocol, times in epoch milliseconds); false on failure. */
	boolean writeTimeSeries(String db, List<InfluxDBEntry> entries);

	/**
	 * The points of the measurement in the time range (epoch ms, null = open), each as an EObject of the class
	 * (column name = feature name), grouped by the value of the tag or field key.
	 */
	Map<String, List<EObject>> getSeriesMap(String measurement, String db, String key, EClass eClass, Long start, Long end);

	/** The points of the measurement whose key equals the value in the time range, each as an EObject of the class. */
	List<EObject> getEObjectQuery(String measurement, String db, String key, String value, EClass eClass, Long start, Long end);
}
