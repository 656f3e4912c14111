/*
 * Stand-in for the maker's org.callera.emf.osgi.rest.jaxrs.annotation.json.EMFJSONConfig: configures how the
 * EObject message body reader/writer (org.callera.emf.osgi.rest.jaxrs.impl) handles JSON for a resource method
 * (the response) or a parameter (the request body). The defaults are those of emfjson-jackson.
 */
package org.callera.emf.osgi.rest.jaxrs.annotation.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.PARAMETER })
public @interface EMFJSONConfig {

	/** Name of the JSON field carrying the EClass URI. */
	String typeFieldName() default "eClass";

	/** java.text.SimpleDateFormat pattern for date values. */
	String dateFormat() default "yyyy-MM-dd'T'HH:mm:ss";
}
