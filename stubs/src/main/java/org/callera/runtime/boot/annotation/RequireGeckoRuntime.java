/*
 * Stand-in for the maker's marker annotation org.callera.runtime.boot.annotation.RequireGeckoRuntime (requires the maker's OSGi runtime).
 * Here a plain annotation without members; the runtime configuration provides what it asked for.
 */
package org.callera.runtime.boot.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface RequireGeckoRuntime {
}
