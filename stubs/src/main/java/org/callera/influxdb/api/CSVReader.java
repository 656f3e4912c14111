/*
 * Stand-in for the maker's org.callera.influxdb.api.CSVReader: reads CSV text into columns (column name -> values).
 * Options: "separator" (String, default ","), "header" (Boolean: the first line names the columns, else they are
 * named "0", "1", ...), "typeDef" (Class<?>[] per column: String, Long/long, Integer/int, Double/double,
 * Float/float, Boolean/boolean, Date (epoch ms or ISO instant); unset = String). Values may be quoted with ".
 * An empty or unconvertible value becomes null.
 */
package org.callera.influxdb.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.osgi.service.component.annotations.Component;

@Component(service = CSVReader.class)
public class CSVReader {

	public static final String OPTION_SEPARATOR = "separator";
	public static final String OPTION_HEADER = "header";
	public static final String OPTION_TYPE_DEF = "typeDef";
	private static final Logger logger = Logger.getLogger(CSVReader.class.getName());

	public static Map<String, Object> createDefaultOptions(String separator, boolean header) {
		Map<String, Object> options = new HashMap<>();
		options.put(OPTION_SEPARATOR, separator);
		options.put(OPTION_HEADER, header);
		return options;
	}

	public Map<String, List<Object>> convert(InputStream input, Map<String, Object> options) throws IOException {
		String separator = (String) options.getOrDefault(OPTION_SEPARATOR, ",");
		boolean header = Boolean.TRUE.equals(options.getOrDefault(OPTION_HEADER, Boolean.TRUE));
		Class<?>[] types = (Class<?>[]) options.getOrDefault(OPTION_TYPE_DEF, new Class<?>[0]);
		Map<String, List<Object>> columns = new LinkedHashMap<>();
		List<String> names = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.isBlank()) {
				continue;
			}
			List<String> values = split(line.replace("\uFEFF", ""), separator);
			if (header && names.isEmpty()) {
				names.addAll(values);
				names.forEach(name -> columns.put(name, new ArrayList<>()));
				continue;
			}
			for (int i = 0; i < Math.max(names.size(), values.size()); i++) {
				if (i == names.size()) {
					names.add(String.valueOf(i));
				}
				String value = i < values.size() ? values.get(i) : "";
				columns.computeIfAbsent(names.get(i), k -> new ArrayList<>()).add(convert(value, i < types.length ? types[i] : String.class));
			}
		}
		return columns;
	}

	private static List<String> split(String line, String separator) {
		List<String> values = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				current.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && line.startsWith(separator, i)) {
				values.add(current.toString().trim());
				current.setLength(0);
				i += separator.length() - 1;
			} else {
				current.append(c);
			}
		}
		values.add(current.toString().trim());
		return values;
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		}
		try {
			if (value.isEmpty()) {
				return null;
			} else if (type == Long.class || type == long.class) {
				return new BigDecimal(value).longValue();
			} else if (type == Integer.class || type == int.class) {
				return new BigDecimal(value).intValue();
			} else if (type == Double.class || type == double.class) {
				return Double.valueOf(value);
			} else if (type == Float.class || type == float.class) {
				return Float.valueOf(value);
			} else if (type == Boolean.class || type == boolean.class) {
				return Boolean.valueOf(value);
			} else if (type == Date.class) {
				return value.matches("-?\\d+") ? new Date(Long.parseLong(value)) : Date.from(Instant.parse(value));
			}
			return value;
		} catch (RuntimeException e) {
			logger.fine(String.format("[%s] Not a %s: %s", value, type.getSimpleName(), e));
			return null;
		}
	}
}
