/*
 * Serves two JSON test endpoints under /test that ask the injected IntersectionService for a
 * sample intersection built from four fixed option strings. Each endpoint keeps only the outputs
 * with ids SG-0_0 and SG-0_1, as copies tagged with a new position. The intersection endpoint
 * returns those outputs in a fresh intersection. The data entry endpoint wraps them in two
 * timestamped entries with fixed signal values and durations. Both endpoints answer with a
 * wildcard CORS header and no-cache, and return 500 with no body when the service yields null.
 */
package de.tortavex.trafficos.tim.rest;

import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.DirectionType;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Position;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.simulator.api.IntersectionService;
import de.tortavex.trafficos.tim.runtime.annotation.RequireRuntime;
import de.tortavex.traffics.tim.rest.model.tim.DeviceResponse;
import de.tortavex.traffics.tim.rest.model.tim.TimRestFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsName;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsResource;

@Path("/test")
@RequireRuntime
@JaxrsResource
@JaxrsName("TIM Device Test Resource")
@Component(service = { DeviceTestResource.class }, enabled = true, scope = ServiceScope.PROTOTYPE)
public class DeviceTestResource {

	// Injected by OSGi declarative services; every request dereferences it through
	// createDummyIntersection.
	@Reference
	private IntersectionService interService;
	
	private static final Logger logger = Logger.getLogger(DeviceTestResource.class.getName());

	public DeviceTestResource() {
		
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/dummy/intersection")
	public Response getIntersection() {
		
		Intersection intersection = createDummyIntersection();
		// A null result from the service ends the request here with a 500 that still carries the
		// CORS and cache headers.
		if (intersection == null) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*")
					.cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		
		// The new intersection copies only the source id, so outputs other than the two kept ids
		// never reach the response.
		Intersection inter = TOSDeviceFactory.eINSTANCE.createIntersection();
		inter.setId(intersection.getId());
		for (Output out: intersection.getOutput()) {
			if (out.getId().equals("SG-0_0") || out.getId().equals("SG-0_1")) {
				// The copy receives the new position, so the service's intersection is left
				// unchanged.
				Output out2 = EcoreUtil.copy(out);
				Position pos = TOSDeviceFactory.eINSTANCE.createPosition();
				// SG-0_0 is marked TURN_RIGHT and SG-0_1 STRAIGHT; no other id reaches this
				// branch.
				if (out.getId().equals("SG-0_0")) {
					pos.setOrientation(DirectionType.TURN_RIGHT);					
				} else {
					pos.setOrientation(DirectionType.STRAIGHT);
				}
				out2.getLocation().add(pos);
				inter.getOutput().add(out2);
			
			}
		}
	
        // Logs 2 when each kept id appears exactly once in the source.
        logger.info("Output are " + inter.getOutput().size());
		return Response.status(Status.OK).entity(inter).header("Access-Control-Allow-Origin", "*")
				.cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	private Intersection createDummyIntersection() {
		
		// Keys 0 to 3 pair with fixed option strings, which are passed to the service unchanged.
		Map<Integer, String> options = new HashMap<>();
		options.put(0, "main.straight.turns.sep");
	    options.put(1, "sec.straight.right.merge");
	    options.put(2, "main.straight.right.merge");
	    options.put(3, "sec.straight.left.merge");
	    
     	return interService.createIntersection(options);
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/dummy/dataEntry")
	public Response getDataEntries() {
		Intersection intersection = createDummyIntersection();
		if (intersection == null) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*")
					.cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		Intersection inter = TOSDeviceFactory.eINSTANCE.createIntersection();
		inter.setId(intersection.getId());
		for (Output out: intersection.getOutput()) {
			if (out.getId().equals("SG-0_0") || out.getId().equals("SG-0_1")) {
				Output out2 = EcoreUtil.copy(out);
				Position pos = TOSDeviceFactory.eINSTANCE.createPosition();
				if (out.getId().equals("SG-0_0")) {
					pos.setOrientation(DirectionType.TURN_RIGHT);					
				} else {
					pos.setOrientation(DirectionType.STRAIGHT);
				}
				out2.getLocation().add(pos);
				inter.getOutput().add(out2);
			
			}
		}
		
		DeviceResponse response = TimRestFactory.eINSTANCE.createDeviceResponse();
		// Builds two entries with ids "0" and "1", each stamped with the current time when it is
		// created.
		for (int i = 0; i < 2; i++) {
			DataEntry de1 = TOSDeviceFactory.eINSTANCE.createDataEntry();
			de1.setId(String.valueOf(i));
			de1.setTimestamp(new Date(System.currentTimeMillis()));
			for (Output out: inter.getOutput()) {
				DataValue dv = TOSDeviceFactory.eINSTANCE.createDataValue();
				// Element and elementRef each get a separate copy of the output.
				dv.setElement(EcoreUtil.copy(out));
				dv.setElementRef(EcoreUtil.copy(out));
				// Entry 0 gives SG-0_0 GREEN for 5 and SG-0_1 RED for 1; entry 1 gives SG-0_0
				// GREEN for 4 and SG-0_1 AMBER for 1. Any other id would get no value, but inter
				// holds only these two.
				if (out.getId().equals("SG-0_0") && i == 0) {
					dv.setValue("GREEN");      	
					dv.setDuration(5);
				} else if (out.getId().equals("SG-0_0") && i == 1) {
					dv.setValue("GREEN");      	
					dv.setDuration(4);
				} else if (out.getId().equals("SG-0_1") && i == 0) {
					dv.setValue("RED"); 
					dv.setDuration(1);
				} else if (out.getId().equals("SG-0_1") && i == 1) {
					dv.setValue("AMBER"); 
					dv.setDuration(1);
				}
				de1.getValue().add(dv);
			}
			response.getData().add(de1);
		}
		
		
		// Response.ok gives status 200, the same as the explicit OK used by getIntersection.
		return Response.ok().entity(response)
				.header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();

	}

}
