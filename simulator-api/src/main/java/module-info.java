/**
 * Declares the simulator module, exports only its API package, and opens every package for
 * reflection.
 */
open module de.tortavex.smart.city.traffic.simulator {
	// The device model is required transitively, so modules reading this one also read the model
	// types used in the API.
	exports de.tortavex.trafficos.simulator.api;
	
	// dependencies to integration modules
	requires de.tortavex.smart.city.csv.api;
	requires de.tortavex.smart.city.mqtt.api;
	requires de.tortavex.smart.city.r09.importer.api;
	
	// java
	requires java.base;
	requires java.logging;
	
	// OSGi
	requires org.osgi.framework;
	requires org.osgi.service.component;
	requires org.osgi.service.event;
	requires org.osgi.util.function;
	requires org.osgi.util.promise;
	
	// TrafficOS
	requires transitive de.tortavex.trafficos.device.model;
	
	// dependencies to Gecko Repository
	requires org.eclipse.emf.common;
	requires org.eclipse.emf.ecore;
	requires org.callera.emf.repository.api;
	
}
