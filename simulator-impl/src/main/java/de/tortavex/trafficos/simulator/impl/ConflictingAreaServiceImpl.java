/*
 * Computes, for an intersection, the corners of a square area around each output's first Position:
 * four points 30 m away, at the output's bearing plus 45, 135, 225 and 315 degrees. Corners of all
 * outputs go into one flat list, four per output in output order. Outputs without a Position are
 * logged and skipped. A null intersection, or one without outputs, yields an empty list.
 */
package de.tortavex.trafficos.simulator.impl;

import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Position;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.simulator.api.ConflictingAreaService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;
import org.callera.emf.repository.EMFRepository;
import org.callera.emf.repository.query.QueryRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered with OSGi Declarative Services as the ConflictingAreaService implementation.
 */
@Component(service = ConflictingAreaService.class)
public class ConflictingAreaServiceImpl implements ConflictingAreaService  {

	/**
	 * Injected by the component runtime before the component is activated.
	 */
	@Reference
	private EMFRepository repo;
	
	private Logger logger = Logger.getLogger(ConflictingAreaServiceImpl.class.getName());
	
	// distance from center measured in meters
	private double dist = 30;
	
	private double earthR  = 6371000; // [m]
	
	@Override
	public List<Position> computeConflictingAreas(Intersection intersection) {
		List<Position> vertices = new ArrayList<Position>();
		
		if(intersection == null) {
			logger.severe("Cannot compute conflicting areas for a null Intersection.");
			return vertices;
		}
		
		List<Output> outputs = intersection.getOutput();
		if(outputs.isEmpty()) {
			logger.warning("Cannot compute conflicting areas for an Intersection without any Output");
			return vertices;
		}
		
		for(Output out : outputs) {
			// Location entries that are not Position are dropped, and only the first remaining
			// Position is used below.
			List<Position> positions = out.getLocation().stream().filter(l -> l instanceof Position).map(l -> (Position) l).collect(Collectors.toList());
			if(positions.isEmpty()) {
				logger.warning(String.format("[%s] Cannot compute area around SignalGroup because of missing Position",out.getId()));
				continue;
			}
			Position pos = positions.get(0);
			
			// compute Area around location
			for(int i = 0; i < 4; i++) {
				// Offsetting by 45 puts the corners on the diagonals of the output's heading;
				// bearing 10 gives 55, 145, 235 and 325. Values above 360 need no wrap, since sin
				// and cos are periodic.
				vertices.add(computeVertex(pos,pos.getBearing() + 45 + i*90));
			}
		}
		
		
		return vertices;
	}
	
	private Position computeVertex(Position startingPoint, double bearing) {
		double startingLat = startingPoint.getLatitude();
		double startingLng = startingPoint.getLongitude();
		
		// Spherical destination-point formula; dist/earthR is the angular distance, 30/6371000 ≈
		// 4.71e-6 rad.
		double lat = Math.asin(Math.sin(degToRad(startingLat))*Math.cos(dist/earthR)+Math.cos(degToRad(startingLat))*Math.sin(dist/earthR)*Math.cos(degToRad(bearing)));
		// Uses the new latitude just computed; the longitude is not normalized to the range -180
		// to 180.
		double lng = degToRad(startingLng) + Math.atan2(Math.sin(degToRad(bearing))*Math.sin(dist/earthR)*Math.cos(degToRad(startingLat)),Math.cos(dist/earthR)-Math.sin(degToRad(startingLat))*Math.sin(lat));
		
		// Only latitude and longitude are set on the vertex; its bearing keeps the factory
		// default.
		Position pos = TOSDeviceFactory.eINSTANCE.createPosition();
		pos.setLatitude(radToDeg(lat));
		pos.setLongitude(radToDeg(lng));
		return pos;
	}
	
	private List<EObject> getConflictingAreas(Position pos) {
		
		QueryRepository queryRepository = (QueryRepository) repo;
		
		queryRepository.createQueryBuilder();
		
		return new LinkedList<EObject>();
	}
	
	private double degToRad(double deg) {
		return deg*Math.PI/180;
	}
	
	private double radToDeg(double rad) {
		return rad*180/Math.PI;
	}

}
