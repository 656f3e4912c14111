/*
 * Part of the stand-ins in stubs/: how each of them reads its setting (data.folder, broker.url, influx.url).
 */
package org.callera.stubs;

import java.util.Map;

import org.osgi.framework.BundleContext;

public class Settings {

	/** The component property, else the framework property of the same name, else the default. */
	public static String get(BundleContext context, Map<String, Object> properties, String name, String defaultValue) {
		Object value = properties.get(name);
		if (value == null && context != null) {
			value = context.getProperty(name);
		}
		return value == null ? defaultValue : value.toString();
	}
}
