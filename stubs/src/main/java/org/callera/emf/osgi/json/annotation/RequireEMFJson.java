/*
 * Stand-in for the maker's marker annotation org.callera.emf.osgi.json.annotation.RequireEMFJson (requires the EMF JSON resource support).
 * Here a plain annotation without members; the runtime configuration provides what it asked for.
 */
package org.callera.emf.osgi.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface RequireEMFJson {
}
