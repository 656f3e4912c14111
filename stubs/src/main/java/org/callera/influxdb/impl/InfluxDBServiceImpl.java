/*
 * Stand-in implementation of the maker's InfluxDBService: hands on to the InfluxDB 1.x HTTP API at the setting
 * "influx.url" (component property, else framework property, else http://localhost:8086). Writes use the line
 * protocol with millisecond times; reads use /query with epoch=ms and map every row to an EObject of the given
 * class, column name -> feature of that name (numbers converted to the feature's type, time to epoch ms).
 */
package org.callera.influxdb.impl;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.callera.influxdb.api.InfluxDBEntry;
import org.callera.influxdb.api.InfluxDBService;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.callera.stubs.Settings;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@Component(name = "InfluxDBService", service = InfluxDBService.class)
public class InfluxDBServiceImpl implements InfluxDBService {

	private static final Logger logger = Logger.getLogger(InfluxDBServiceImpl.class.getName());
	private final HttpClient http = HttpClient.newHttpClient();
	private final ObjectMapper mapper = new ObjectMapper();
	private String url;

	@Activate
	void activate(BundleContext context, Map<String, Object> properties) {
		url = Settings.get(context, properties, "influx.url", "http://localhost:8086");
	}

	@Override
	public boolean createDB(String db) {
		return request("/query?q=" + encode("CREATE DATABASE " + quote(db)), "") != null;
	}

	@Override
	public boolean writeTimeSeries(String db, List<InfluxDBEntry> entries) {
		String lines = entries.stream().map(this::line).filter(Objects::nonNull).collect(Collectors.joining("\n"));
		return request("/write?precision=ms&db=" + encode(db), lines) != null;
	}

	@Override
	public Map<String, List<EObject>> getSeriesMap(String measurement, String db, String key, EClass eClass, Long start, Long end) {
		Map<String, List<EObject>> result = new LinkedHashMap<>();
		for (Map<String, Object> row : query(measurement, db, null, null, start, end)) {
			Object value = row.get(key);
			if (value != null) {
				result.computeIfAbsent(value.toString(), k -> new ArrayList<>()).add(toEObject(row, eClass));
			}
		}
		return result;
	}

	@Override
	public List<EObject> getEObjectQuery(String measurement, String db, String key, String value, EClass eClass, Long start, Long end) {
		return query(measurement, db, key, value, start, end).stream().map(row -> toEObject(row, eClass)).collect(Collectors.toList());
	}

	private List<Map<String, Object>> query(String measurement, String db, String key, String value, Long start, Long end) {
		List<String> where = new ArrayList<>();
		if (key != null) {
			where.add(quote(key) + " = '" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
		}
		if (start != null) {
			where.add("time >= " + start + "ms");
		}
		if (end != null) {
			where.add("time <= " + end + "ms");
		}
		String q = "SELECT * FROM " + quote(measurement) + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));
		List<Map<String, Object>> rows = new ArrayList<>();
		String body = request("/query?epoch=ms&db=" + encode(db) + "&q=" + encode(q), null);
		try {
			JsonNode result = body == null ? null : mapper.readTree(body).path("results").path(0);
			if (result != null && result.has("error")) {
				logger.warning(String.format("[%s] InfluxDB query '%s' failed: %s", db, q, result.get("error").asText()));
			}
			for (JsonNode series : result == null ? List.<JsonNode>of() : result.path("series")) {
				JsonNode columns = series.path("columns");
				for (JsonNode values : series.path("values")) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 0; i < columns.size(); i++) {
						JsonNode v = values.path(i);
						row.put(columns.path(i).asText(), v.isNull() ? null : v.isNumber() ? v.numberValue() : v.isBoolean() ? v.booleanValue() : v.asText());
					}
					rows.add(row);
				}
			}
		} catch (IOException e) {
			logger.warning(String.format("[%s] Cannot read the InfluxDB answer: %s", db, e.getMessage()));
		}
		return rows;
	}

	/** The body of a successful (2xx) answer, null (and a warning) otherwise. */
	private String request(String path, String body) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path));
		request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
		try {
			HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 == 2) {
				return response.body();
			}
			logger.warning(String.format("[%s] InfluxDB answered %d: %s", url, response.statusCode(), response.body()));
		} catch (IOException e) {
			logger.warning(String.format("[%s] InfluxDB not reachable: %s", url, e));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** The line of the entry, or null for an entry without fields (InfluxDB needs at least one). */
	private String line(InfluxDBEntry entry) {
		String fields = entry.getFields().entrySet().stream().filter(f -> f.getValue() != null)
				.map(f -> escape(f.getKey()) + "=" + fieldValue(f.getValue())).collect(Collectors.joining(","));
		if (fields.isEmpty()) {
			return null;
		}
		StringBuilder line = new StringBuilder(escape(entry.getMeasurement()));
		entry.getTags().forEach((k, v) -> {
			if (v != null && !v.isEmpty()) {
				line.append(',').append(escape(k)).append('=').append(escape(v));
			}
		});
		return line.append(' ').append(fields).append(' ').append(entry.getTime()).toString();
	}

	private static String fieldValue(Object value) {
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return value + "i";
		} else if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		} else if (value instanceof Date date) {
			return date.getTime() + "i";
		}
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String escape(String s) {
		return s.replace(",", "\\,").replace("=", "\\=").replace(" ", "\\ ");
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\\\"") + "\"";
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private EObject toEObject(Map<String, Object> row, EClass eClass) {
		EObject object = EcoreUtil.create(eClass);
		row.forEach((column, value) -> {
			EStructuralFeature feature = eClass.getEStructuralFeature(column);
			if (feature == null) {
				feature = eClass.getEAllStructuralFeatures().stream().filter(f -> f.getName().equalsIgnoreCase(column)).findFirst().orElse(null);
			}
			if (feature instanceof EAttribute attribute && !attribute.isMany() && value != null) {
				try {
					object.eSet(attribute, convert(value, attribute.getEAttributeType()));
				} catch (RuntimeException e) {
					logger.fine(String.format("[%s] Cannot set %s to %s: %s", eClass.getName(), column, value, e));
				}
			}
		});
		return object;
	}

	private static Object convert(Object value, EDataType type) {
		Class<?> c = type.getInstanceClass();
		if (value instanceof Number n) {
			if (c == long.class || c == Long.class) {
				return n.longValue();
			} else if (c == int.class || c == Integer.class) {
				return n.intValue();
			} else if (c == double.class || c == Double.class) {
				return n.doubleValue();
			} else if (c == float.class || c == Float.class) {
				return n.floatValue();
			} else if (c == Date.class) {
				return new Date(n.longValue());
			}
		}
		return c == String.class ? value.toString() : EcoreUtil.createFromString(type, value.toString());
	}
}
