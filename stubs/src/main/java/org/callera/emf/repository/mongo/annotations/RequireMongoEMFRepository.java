/*
 * Stand-in for the maker's marker annotation org.callera.emf.repository.mongo.annotations.RequireMongoEMFRepository (requires the MongoDB EMF repository).
 * Here a plain annotation without members; the runtime configuration provides what it asked for.
 */
package org.callera.emf.repository.mongo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface RequireMongoEMFRepository {
}
