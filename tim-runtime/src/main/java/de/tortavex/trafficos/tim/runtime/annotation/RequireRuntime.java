package de.tortavex.trafficos.tim.runtime.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.callera.emf.osgi.json.annotation.RequireEMFJson;
import org.callera.emf.osgi.rest.jaxrs.annotation.RequireEMFMessageBodyReaderWriter;
import org.callera.emf.repository.mongo.annotations.RequireMongoEMFRepository;
import org.callera.runtime.boot.annotation.RequireGeckoRuntime;
import org.callera.runtime.logging.annotation.RequireSLF4J;
import org.osgi.service.jaxrs.whiteboard.annotations.RequireJaxrsWhiteboard;

/**
 * This annotations marks the TIM component to depend on a default
 * set of runtime features 
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.PACKAGE})
@RequireJaxrsWhiteboard
@RequireEMFJson
@RequireEMFMessageBodyReaderWriter
@RequireSLF4J
@RequireGeckoRuntime
@RequireMongoEMFRepository
public @interface RequireRuntime {
	
}
