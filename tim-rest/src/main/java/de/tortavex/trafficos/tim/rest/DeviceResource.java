/*
 * Exposes the device service over REST as a JAX-RS whiteboard resource, covering listing, lookup,
 * update, removal, configuration and info changes, start/stop, and time-ranged data queries. Each
 * endpoint checks its path arguments and calls the injected DevicesService. It maps a null result
 * to 500 or 204 depending on the endpoint, and otherwise wraps the result in an OK response. Model
 * objects are copied with EcoreUtil before being stripped of configuration or element references,
 * so the service's own instances stay unchanged. Every response carries a wildcard CORS origin
 * header and no-cache, which browser clients rely on.
 */
package de.tortavex.trafficos.tim.rest;

import de.tortavex.trafficos.device.api.DeviceException;
import de.tortavex.trafficos.device.api.DevicesService;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.LifeCycleDeviceType;
import de.tortavex.trafficos.model.device.Location;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Parameter;
import de.tortavex.trafficos.tim.runtime.annotation.RequireRuntime;
import de.tortavex.traffics.tim.rest.model.tim.AvailableSignalGroups;
import de.tortavex.traffics.tim.rest.model.tim.CycleCounter;
import de.tortavex.traffics.tim.rest.model.tim.DeviceConfigurationList;
import de.tortavex.traffics.tim.rest.model.tim.DeviceResponse;
import de.tortavex.traffics.tim.rest.model.tim.Position;
import de.tortavex.traffics.tim.rest.model.tim.SignalGroup;
import de.tortavex.traffics.tim.rest.model.tim.SignalGroupValue;
import de.tortavex.traffics.tim.rest.model.tim.TimRestFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.callera.emf.osgi.rest.jaxrs.annotation.json.EMFJSONConfig;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsName;
import org.osgi.service.jaxrs.whiteboard.propertytypes.JaxrsResource;

/**
 * Prototype-scoped component mounted under /device, so the whiteboard can create a fresh instance
 * per request scope; it holds no per-request state besides the injected service.
 */
@Path("/device")
@RequireRuntime

@JaxrsResource
@JaxrsName("TIM Device Resource")
@Component(service = DeviceResource.class, enabled = true, scope = ServiceScope.PROTOTYPE)
public class DeviceResource {
	
	/**
	 * Single backing service for every endpoint; the component cannot activate until it is bound.
	 */
	@Reference
	private DevicesService devService;
	
	private static final Logger logger = Logger.getLogger(DeviceResource.class.getName());

	/**
	 * Lists every device, answering 204 for none and otherwise a DeviceResponse that holds
	 * detached copies.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Path("/all")
	public Response getAllDevices() {
		List<Device> devices = new LinkedList<>();
		// copyAll produces detached copies, so clearing configuration below cannot alter devices
		// held by the service.
		devices.addAll(EcoreUtil.copyAll(devService.getAllDevices()));
		// Configuration is dropped so the listing stays small; clients fetch it separately through
		// /config/{deviceId}.
		devices.forEach(d -> d.setConfiguration(null));
		logger.info("Devices " + devices.size());
		if (devices.isEmpty()){
			return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}else {
			// Re-typed as an EObject list only because sendOkResponse accepts List<EObject>.
			return sendOkResponse(new ArrayList<EObject>(devices));
		}
	}

	/**
	 * Same copy-and-strip flow as getAllDevices, restricted to active devices and offered as JSON
	 * only.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/active")
	public Response getActiveDevices() {
		List<Device> devices = new LinkedList<>();
		devices.addAll(EcoreUtil.copyAll(devService.getActiveDevices()));
		devices.forEach(d -> d.setConfiguration(null));
		if (devices.isEmpty()){
			return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}else {
			return sendOkResponse(new ArrayList<EObject>(devices));
		}
	}

	/**
	 * Returns the lifecycle state as plain text from the enum's toString; a null state from the
	 * service is reported as 500 rather than 204.
	 */
	@GET
	@Produces({ MediaType.TEXT_PLAIN })
	@Path("/status/{deviceId}")
	public Response getDeviceStatus(@PathParam("deviceId") String deviceId) {
		if (deviceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		LifeCycleDeviceType status = devService.getStatus(deviceId);
		if (status == null){
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		return Response.status(Response.Status.OK).entity(status.toString()).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}

	/**
	 * Returns one device copy without its configuration, or 204 when the service knows no such id.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON})
	@Path("/{deviceId}")
	public Response getDeviceById(@PathParam("deviceId") String deviceId) {
		logger.info("Request for Device with ID " + deviceId);
		if (deviceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		// Copying before the null check works because EcoreUtil.copy passes a null input through
		// as null.
		Device device = EcoreUtil.copy(devService.getDeviceById(deviceId));
		if (device == null) {
			return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		device.setConfiguration(null);
		return Response.status(Response.Status.OK).entity(device).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}

	/**
	 * The _type field in the JSON body selects the concrete EMF class to build; a body without an
	 * id is rejected with 400 before the service is called.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/update")
	public Response updateDevice(@EMFJSONConfig(typeFieldName = "_type") Device device) {
		logger.info("Updating " + device);
		if (device == null || device.getId() == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		Device upDevice = devService.updateDevice(device);
			// The service's returned device is sent as is, so unlike the read endpoints its
			// configuration is not stripped.
			return Response.status(Response.Status.OK).entity(upDevice).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();

	}
	
	/**
	 * Answers the browser CORS preflight for /update; without it cross-origin JSON POSTs would be
	 * blocked before reaching the method above.
	 */
	@OPTIONS
	@Consumes({MediaType.WILDCARD})
	@Path("/update")
	public Response updateDevice(){
		logger.info("I am in the test OPTIONS request ");
		return Response.ok().header("Access-Control-Allow-Origin", "*").header("Access-Control-Allow-Methods", "POST, OPTIONS").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Deletes a device; a lookup comes first so an unknown id yields 204 and removeDevice is
	 * called only for existing devices.
	 */
	@DELETE
	@Path("/delete/{deviceId}")
	public Response removeDevice(@PathParam("deviceId") String deviceId){
		if (deviceId == null){
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		Device device = devService.getDeviceById(deviceId);
		if (device== null){
			return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		devService.removeDevice(deviceId);
			// Success returns 200 with no body.
			return Response.status(Response.Status.OK).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();

	}
	
	/**
	 * Replaces a device's configuration from JSON or XML, returning the stored configuration, or
	 * 500 when the service returns null.
	 */
	@POST
	@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/confUpdate/{deviceId}")
	public Response updateDeviceConfiguration(@PathParam("deviceId") String deviceId, @EMFJSONConfig(typeFieldName = "_type") DeviceConfiguration config){
		logger.info("Updating Config for Device " + deviceId);
		if(deviceId == null || config == null){
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		DeviceConfiguration upConfig = devService.updateDeviceConfiguration(deviceId, config);
		if (upConfig == null){
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		return Response.status(Response.Status.OK).entity(upConfig).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Updates the descriptive DeviceInfo; the happy path sits inside the null check and the 400
	 * response is the fall-through at the end.
	 */
	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/infoUpdate/{deviceId}")
	public Response updateDeviceInfo(@PathParam("deviceId") String deviceId, @EMFJSONConfig(typeFieldName="_type") DeviceInfo info){
		logger.info("Updating DeviceInfo");
		if(deviceId != null && info != null){
			DeviceInfo upInfo = devService.updateDeviceInformation(deviceId, info);
			if(upInfo == null ){
				// Logged at severe because a null here means the service accepted the call but
				// produced nothing.
				logger.severe("Updated DeviceInfo is null!");
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}
			return Response.status(Response.Status.OK).entity(upInfo).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Returns the active configuration directly from the service without copying; a missing
	 * configuration is treated as a server error.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/config/{deviceId}")
	public Response getCurrentConfiguration(@PathParam("deviceId") String deviceId){		
		if(deviceId == null){
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		DeviceConfiguration config = devService.getCurrentConfiguration(deviceId);
		if(config == null){
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		return Response.status(Response.Status.OK).entity(config).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Lists all stored configurations of a device as XML; a null list means 500 and an empty one
	 * 204.
	 */
	@GET
	@Produces({MediaType.APPLICATION_XML})
	@Path("/configs/{deviceId}")
	public Response getConfigurations(@PathParam("deviceId") String deviceId){
		if(deviceId == null){
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		List<DeviceConfiguration> configs = devService.getConfigurations(deviceId);
		if(configs == null){
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		} if(configs.isEmpty()){
		return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		// The list wrapper gives the XML serializer a single root element.
		DeviceConfigurationList list = TimRestFactory.eINSTANCE.createDeviceConfigurationList();
		// Copies are added so the service's own configuration objects are not placed inside the
		// response object.
		list.getDeviceConfiguration().addAll(EcoreUtil.copyAll(configs));
		return Response.status(Response.Status.OK).entity(list).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		
	}
	
	/**
	 * Reports the running flag as plain text, always with 200 once an id is present.
	 */
	@GET
	@Produces({MediaType.TEXT_PLAIN})
	@Path("/running/{deviceId}")
	public Response isRunning(@PathParam("deviceId") String deviceId){
		if(deviceId == null){
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		boolean isRunning = devService.isRunning(deviceId);
		return Response.status(Response.Status.OK).entity(isRunning).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Starts a device through a GET call and returns the service's boolean outcome; a
	 * DeviceException becomes 500 with no body.
	 */
	@GET
	@Produces({ MediaType.TEXT_PLAIN })
	@Path("/start/{deviceId}")
	public Response startDevice(@PathParam("deviceId") String deviceId) {
		if (deviceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		try {
			boolean result = devService.startDevice(deviceId);
			return Response.status(Response.Status.OK).entity(result).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			} catch (DeviceException e) {
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();		
			}
	}
	
	/**
	 * Mirror of startDevice for stopping; the boolean from the service is returned unchanged.
	 */
	@GET
	@Produces({ MediaType.TEXT_PLAIN })
	@Path("/stop/{deviceId}")
	public Response stopDevice(@PathParam("deviceId") String deviceId) {
		if (deviceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		try {
			boolean result = devService.stopDevice(deviceId);
			return Response.status(Response.Status.OK).entity(result).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		} catch (DeviceException e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
	}
	
	/**
	 * The dateFormat path segment is a SimpleDateFormat pattern for parsing the start and end
	 * query values, while the EMFJSONConfig pattern only governs how timestamps are written in the
	 * response.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON})
	@Path("/dataEntry/{deviceId}/{dateFormat}")
	@EMFJSONConfig(dateFormat = "yyyy-MM-dd'T'HH:mm:ssXXX")
	public Response getDataEntries(@PathParam("deviceId") String deviceId, @PathParam("dateFormat") String dateFormat, @QueryParam("start") String start, 
			@QueryParam("end") String end) {
		if (deviceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		
		Date startDate;
		Date endDate;
		try {
			// A new formatter per request is needed because SimpleDateFormat is not thread-safe
			// and the pattern changes per call.
			DateFormat df = new SimpleDateFormat(dateFormat);
			startDate = df.parse(start);
			endDate = df.parse(end);
		} catch (ParseException | IllegalArgumentException | NullPointerException e) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		
		// The service decides how the range is applied; null from it is read as a failure, an
		// empty list as no data.
		List<DataEntry> dataEntries = devService.getDataEntries(deviceId, startDate, endDate);
		
			if (dataEntries == null){
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}else if(dataEntries.isEmpty()){
				return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}
			List<DataEntry> copy = new LinkedList<>();
			// Entries are copied one by one so nulling element references does not touch the
			// service's data.
			dataEntries.forEach(de -> copy.add(EcoreUtil.copy(de)));
		
			// Remove the reference to the element, otherwise you have to serialize the real device properties also 
			copy.forEach(de -> {
				de.getValue().forEach(v -> {
					v.setElementRef(null);
				});
			});
			// Re-typed to EObject so sendOkResponse can wrap the entries.
			List<EObject> result = new LinkedList<>();
			result.addAll(copy);
			return sendOkResponse(result);
	}
	
	/**
	 * Fetches the entry valid at the moment of the request, using the server clock as the
	 * reference date.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/currDataEntry/{deviceId}")
	public Response getCurrentDataEntries(@PathParam("deviceId")String deviceId){
		if (deviceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		
		Date date = new Date();
		DataEntry entry = devService.getCurrentDataEntry(deviceId, date);
			if (entry == null){
				return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}
			// Wraps the single entry in the same DeviceResponse shape the range query uses, so
			// clients parse both alike.
			DeviceResponse response = TimRestFactory.eINSTANCE.createDeviceResponse();
			DataEntry copy = EcoreUtil.copy(entry);
			response.getData().add(copy);
			// Element references are cleared on the copy for the same reason as in the range
			// queries.
			copy.getValue().forEach(v -> {
				v.setElementRef(null);
				});
		return Response.status(Response.Status.OK).entity(response).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Same range parsing as getDataEntries; parameter order differs but JAX-RS binds by annotation
	 * name, so the URL template order is what matters.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON})
	@Path("/signalGroups/{deviceId}/{dateFormat}")
	@EMFJSONConfig(dateFormat = "yyyy-MM-dd'T'HH:mm:ssXXX")
	public Response getSignalGroups(@PathParam("dateFormat") String dateFormat, @PathParam("deviceId") String deviceId, @QueryParam("start") String start, 
			@QueryParam("end") String end) {
		if (deviceId == null) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		
		Date startDate;
		Date endDate;
		try {
			DateFormat df = new SimpleDateFormat(dateFormat);
			startDate = df.parse(start);
			endDate = df.parse(end);
		} catch (ParseException | IllegalArgumentException | NullPointerException e) {
			return Response.status(Response.Status.BAD_REQUEST).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
		}
		
		List<DataEntry> entries = devService.getDataEntries(deviceId, startDate, endDate);
			if (entries == null){
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}else if(entries.isEmpty()){
				return Response.status(Response.Status.NO_CONTENT).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
			}
			List<DataEntry> copy = new LinkedList<>();
			entries.forEach(de -> copy.add(EcoreUtil.copy(de)));
		
			// Remove the reference to the element, otherwise you have to serialize the real device properties also 
			copy.forEach(de -> {
				de.getValue().forEach(v -> {
					v.setElementRef(null);
				});
			});
			// Element references are already null on these copies, so the conversion relies on
			// getElement to classify each value.
			return convertToAvSigGroups(copy, deviceId);
	}
	
	/**
	 * Regroups flat data entries into per-signal-group time series plus cycle counters. Values
	 * whose element is an Output of type SignalGroup are collected under that output's id. A group
	 * is created once, on first sight, with name, device id and optional position. Later entries
	 * only append timestamped values. Values whose element is a Parameter each become one cycle
	 * counter. Example: two entries, each holding a value for output sg1 and one Parameter value,
	 * yield one group sg1 with two values in entry order and two cycle counters.
	 */
	private Response convertToAvSigGroups(List<DataEntry> dataEntries, String deviceId){
		AvailableSignalGroups avSigGroups = TimRestFactory.eINSTANCE.createAvailableSignalGroups();
		Map<String,SignalGroup> sigGroupMap = new HashMap<>();
		for (DataEntry entry : dataEntries){
			List<DataValue> dataValues = entry.getValue();
			Date timestamp = entry.getTimestamp();
			for(DataValue dv : dataValues){
				if(dv.getElement() instanceof Output){
					Output og = (Output) dv.getElement();
					if(og.getType().equals("SignalGroup")){
						SignalGroupValue value = TimRestFactory.eINSTANCE.createSignalGroupValue();
						Position pos = TimRestFactory.eINSTANCE.createPosition();
						SignalGroup sg;
						// Group metadata and position are set only on first sight of an id, so
						// later entries with different names or locations do not change the group.
						if (!sigGroupMap.containsKey(og.getId())){
							sg = TimRestFactory.eINSTANCE.createSignalGroup();
							sg.setId(og.getId());
							sg.setName(og.getName());
							sg.setDeviceId(deviceId);
							List<Location> location = og.getLocation();
							if (!location.isEmpty()){
								// Only Position locations are used; when several exist the first
								// one in the output's list wins.
								location = location.stream().filter(l -> l instanceof de.tortavex.trafficos.model.device.Position).collect(Collectors.toList());
								if (!location.isEmpty()) {
									de.tortavex.trafficos.model.device.Position position = (de.tortavex.trafficos.model.device.Position) location.get(0);
									pos.setLatitude(position.getLatitude());
									pos.setLongitude(position.getLongitude());
									// The orientation enum is sent in its string form because the
									// REST Position model holds it as text.
									pos.setOrientation(position.getOrientation().toString());
									sg.setPosition(pos);
								}
							}							
						}else{
							sg = sigGroupMap.get(og.getId());
						}
						value.setTimestamp(timestamp);
						value.setValue(dv.getValue());
						sg.getValues().add(value);
						// Re-putting an existing group is harmless, since the map already holds
						// the same instance.
						sigGroupMap.put(og.getId(), sg);
					}
				}
				// Checked independently of the Output branch, so an element matching both types
				// would feed both results.
				if (dv.getElement() instanceof Parameter){
					CycleCounter cc = TimRestFactory.eINSTANCE.createCycleCounter();
					cc.setTimestamp(timestamp);
					cc.setValue(dv.getValue());
					avSigGroups.getCycleCounters().add(cc);
				}
			}
		}
		// Groups come out in HashMap order, so clients must not rely on their sequence; values
		// within a group keep entry order.
		avSigGroups.getSignalGroups().addAll(sigGroupMap.values());
		return Response.status(Response.Status.OK).entity(avSigGroups).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}
	
	/**
	 * Shared success path: puts the objects into a fresh DeviceResponse data list and adds the
	 * same CORS and no-cache headers as every other endpoint.
	 */
	private Response sendOkResponse(List<EObject> result) {
		DeviceResponse response = TimRestFactory.eINSTANCE.createDeviceResponse();
		response.getData().addAll(result);
		return Response.ok().entity(response).header("Access-Control-Allow-Origin", "*").cacheControl(CacheControl.valueOf("no-cache")).build();
	}

}
