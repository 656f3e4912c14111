/*
 * Stand-in for the maker's org.callera.influxdb.api.InfluxDBEntry: one point of a measurement, with tags, fields
 * and a time in epoch milliseconds.
 */
package org.callera.influxdb.api;

import java.util.HashMap;
import java.util.Map;

public class InfluxDBEntry {

	private final String measurement;
	private final Map<String, String> tags = new HashMap<>();
	private final Map<String, Object> fields = new HashMap<>();
	private final long time;

	public InfluxDBEntry(String measurement, long time) {
		this.measurement = measurement;
		this.time = time;
	}

	public String getMeasurement() {
		return measurement;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public Map<String, Object> getFields() {
		return fields;
	}

	public long getTime() {
		return time;
	}
}
