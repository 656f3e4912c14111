/*
 * Stand-in for the maker's marker annotation org.callera.runtime.logging.annotation.RequireSLF4J (requires an SLF4J logging backend).
 * Here a plain annotation without members; the runtime configuration provides what it asked for.
 */
package org.callera.runtime.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface RequireSLF4J {
}
