/*
 * Stand-in for the maker's org.callera.influxdb.api.InfluxDBEntryHelper: turns the columns read by CSVReader into
 * InfluxDBEntry points (one per row) of the measurement, taking the tag, field and time columns named in initialize.
 */
package org.callera.influxdb.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.service.component.annotations.Component;

@Component(service = InfluxDBEntryHelper.class)
public class InfluxDBEntryHelper {

	private String measurement;
	private Set<String> fieldKeys = Set.of();
	private Set<String> tagKeys = Set.of();
	private String timeKey;

	public void initialize(String measurement, Set<String> fieldKeys, Set<String> tagKeys, String timeKey) {
		this.measurement = measurement;
		this.fieldKeys = fieldKeys;
		this.tagKeys = tagKeys;
		this.timeKey = timeKey;
	}

	/** One entry per row; a row without a time gets the current time. */
	public List<InfluxDBEntry> getInfluxdbEntries(Map<String, List<Object>> columns) {
		int rows = columns.values().stream().filter(Objects::nonNull).mapToInt(List::size).max().orElse(0);
		List<InfluxDBEntry> entries = new ArrayList<>(rows);
		for (int row = 0; row < rows; row++) {
			Object time = value(columns, timeKey, row);
			InfluxDBEntry entry = new InfluxDBEntry(measurement, time instanceof Date d ? d.getTime()
					: time instanceof Number n ? n.longValue()
					: time != null ? new BigDecimal(time.toString()).longValue() : System.currentTimeMillis());
			for (String key : tagKeys) {
				Object value = value(columns, key, row);
				if (value != null) {
					entry.getTags().put(key, value.toString());
				}
			}
			for (String key : fieldKeys) {
				Object value = value(columns, key, row);
				if (value != null) {
					entry.getFields().put(key, value);
				}
			}
			entries.add(entry);
		}
		return entries;
	}

	private static Object value(Map<String, List<Object>> columns, String key, int row) {
		List<Object> values = key == null ? null : columns.get(key);
		return values == null || row >= values.size() ? null : values.get(row);
	}
}
