/*
 * Builds two sample traffic devices after a five-second delay and stores them in the EMF
 * repository. activate runs the work on a single-thread executor, and for each index createDevice
 * assembles the device, its info and its configuration. createIntersection asks the intersection
 * service for an intersection, places its outputs, then hands it to createPhases and
 * createProgram, which use the signal plan service to derive phases, phase groups and a fixed-time
 * program. The id string from the loop, and the configuration id derived from it, choose by
 * substring which layout and coordinates a device gets.
 */
package de.tortavex.trafficos.runtime.test.sample;

import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.DirectionType;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Phase;
import de.tortavex.trafficos.model.device.PhaseGroup;
import de.tortavex.trafficos.model.device.Position;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.simulator.api.IntersectionService;
import de.tortavex.trafficos.simulator.api.SignalPlanService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.callera.emf.repository.EMFRepository;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.util.promise.Promise;
import org.osgi.util.promise.PromiseFactory;

public class TestDeviceComponent {
	/**
	 * Devices and their configurations built here are saved through this repository, chosen by the
	 * repo_id filter.
	 */
	@Reference(target = "(repo_id=tos.trafficos)")
	private EMFRepository repository;

	@Reference
	IntersectionService interService;
	@Reference
	SignalPlanService sigService;
	
	public static final Logger logger = Logger.getLogger(TestDeviceComponent.class.getName());

	@Activate
	public void activate() {
		// The executor belongs to this one activation: the promise chain runs on it, and onResolve
		// shuts it down once the chain settles, whether it succeeded or failed.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		PromiseFactory pf = new PromiseFactory(executor);
		Promise<String> p = pf.resolved("test");
		// delay(5000L) holds the already resolved value for five seconds before the loop runs; the
		// value itself is never read.
		p.delay(5000L).thenAccept(value -> {
			// Two iterations give the ids dev_0 and dev_1, which select the first and second
			// position and intersection layout below.
			for (int i = 0; i < 2; i++) {
				try {
					logger.info("Creating Device " + i);
					Device device = createDevice("dev_" + String.valueOf(i));

					// Saves the configuration, then the device, then the configuration again; an
					// exception for one index is logged and the loop goes on with the next index.
					repository.save(device.getConfiguration());
					repository.save(device);
					repository.save(device.getConfiguration());
					logger.info("Saved Device " + i);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error saving device " + i, e);
				}
			}
		}).onResolve(executor::shutdown);

	}

	/**
	 * The location is chosen by substring: dev_0 contains "0" and gets the first coordinates,
	 * dev_1 gets the second, an id with neither gets no location, and one with both, such as
	 * dev_10, takes the first branch.
	 */
	private Device createDevice(String id) {
		Device device = TOSDeviceFactory.eINSTANCE.createDevice();
		device.setId(id);
		device.setActivationState(DeviceActivationType.ACTIVE);
		if(id.contains("0")) {
			Position pos = TOSDeviceFactory.eINSTANCE.createPosition();
			pos.setLatitude(50.921036);
			pos.setLongitude(11.581245);
			device.getLocation().add(pos);
		}else if(id.contains("1")) {
			Position pos = TOSDeviceFactory.eINSTANCE.createPosition();
			pos.setLatitude(50.901747);
			pos.setLongitude(11.578155);
			device.getLocation().add(pos);
		}
		
		// Info and configuration are attached after setId because both build their strings from
		// device.getId().
		createDeviceInfo(device);

		createDeviceConfig(device);

		return device;
	}

	private void createDeviceConfig(Device device) {
		DeviceConfiguration config = TOSDeviceFactory.eINSTANCE.createDeviceConfiguration();
		// For dev_0 this gives conf_dev_0, whose "0" later selects the three-entry option layout
		// in createIntersection.
		config.setId("conf_" + device.getId());

		createIntersection(config);

		device.setConfiguration(config);
	}

	private void createIntersection(DeviceConfiguration config) {
		// Options map an index to a descriptor string that is passed to the intersection service;
		// the first layout has three entries and the second has four.
		Map<Integer, String> options = new HashMap<Integer, String>();
		Intersection intersection = null;
		if(config.getId().contains("0")) {
			options.put(0, "main.straight.right.merge");
			options.put(1, "main.straight.left.sep");
			options.put(2, "sec.left.right.merge");
			intersection = interService.createIntersection(options);
			
			List<Output> outputs = intersection.getOutput();
			// Each output gets a fresh Position; ids not listed in the switch still have it
			// appended with nothing set, and the SG-P ids get coordinates but no orientation.
			for (Output out : outputs) {
				Position loc = TOSDeviceFactory.eINSTANCE.createPosition();
				switch (out.getId()) {
				case "SG-1_0":
					loc.setLatitude(50.920967);
					loc.setLongitude(11.581207);
					loc.setOrientation(DirectionType.STRAIGHT);
					break;
				case "SG-1_1":
					loc.setLatitude(50.920960);
					loc.setLongitude(11.581207);
					loc.setOrientation(DirectionType.TURN_LEFT);
					break;
				case "SG-P_1_0":
					loc.setLatitude(50.920970);
					loc.setLongitude(11.581207);
					break;
				case "SG-2_1":
					loc.setLatitude(50.921179);
					loc.setLongitude(11.580993);
					loc.setOrientation(DirectionType.LEFT_RIGHT);
					break;
				case "SG-P_2_0":
					loc.setLatitude(50.921179);
					loc.setLongitude(11.580990);
					break;
				case "SG-0_1":
					loc.setLatitude(50.921064);
					loc.setLongitude(11.581170);
					loc.setOrientation(DirectionType.STRAIGHT_RIGHT);
					break;
				case "SG-P_0_0":
					loc.setLatitude(50.921060);
					loc.setLongitude(11.581170);
					break;
				default:
					break;
				}
				out.getLocation().add(loc);
			}
		}else if(config.getId().contains("1")) {
			options.put(0, "main.straight.turns.sep");
			options.put(1, "sec.straight.right.merge");
			options.put(2, "main.straight.right.merge");
			options.put(3, "sec.straight.left.merge");
			intersection = interService.createIntersection(options);
			
			List<Output> outputs = intersection.getOutput();
			// Same placement rule as the first layout: each output gets a new Position, and ids
			// that match no case get an empty one appended.
			for (Output out : outputs) {
				Position loc = TOSDeviceFactory.eINSTANCE.createPosition();
				switch (out.getId()) {
					case "SG-0_0":
						//SG-right
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578053);
						loc.setOrientation(DirectionType.TURN_RIGHT);
						break;
					case "SG-0_1":
						//SG-mid
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578055);
						loc.setOrientation(DirectionType.STRAIGHT);
						break;
					case "SG-0_2":
						//SG-left
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578057);
						loc.setOrientation(DirectionType.TURN_LEFT);
						break;
					case "SG-P_0_0":
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578059);
						break;
					
					case "SG-1_1":
						//SG-mid-right
						loc.setLatitude(50.901790);
						loc.setLongitude(11.578187);
						loc.setOrientation(DirectionType.STRAIGHT_RIGHT);
						break;
					case "SG-1_2":
						//SG-mid-left-main
						loc.setLatitude(50.901770);
						loc.setLongitude(11.578187);
						loc.setOrientation(DirectionType.TURN_LEFT);
						break;
					case "SG-P_1_0":
						loc.setLatitude(50.901750);
						loc.setLongitude(11.578187);
						break;
					
					case "SG-2_1":
						//SG-mid-right - secondary
						loc.setLatitude(50.901696);
						loc.setLongitude(11.578154);
						loc.setOrientation(DirectionType.STRAIGHT_RIGHT);
						break;
					case "SG-2_2":
						//SG-mid-left - secondary
						loc.setLatitude(50.901696);
						loc.setLongitude(11.578152);
						loc.setOrientation(DirectionType.TURN_LEFT);
						break;
					case "SG-P_2_0":
						loc.setLatitude(50.901696);
						loc.setLongitude(11.578150);
						break;
					
					case "SG-3_0":
						//SG-left-right
						loc.setLatitude(50.901790);
						loc.setLongitude(11.577800);
						loc.setOrientation(DirectionType.TURN_RIGHT);
						break;
					case "SG-3_1":
						//SG-left-mid
						loc.setLatitude(50.901810);
						loc.setLongitude(11.577800);
						loc.setOrientation(DirectionType.STRAIGHT_LEFT);
						break;
					case "SG-P_3_0":
						loc.setLatitude(50.901830);
						loc.setLongitude(11.577800);
						break;
					
					default:
						break;
				}
				out.getLocation().add(loc);
			}
		}

		
		
		
		// Phases and phase groups are created first because createProgram sorts and reads the
		// intersection's phase groups; only then is the intersection added to the configuration
		// and made its current one.
		createPhases(intersection);
		createProgram(intersection);
		config.getIntersection().add(intersection);
		config.setCurrentIntersection(intersection);
	}

	private void createProgram(Intersection intersection) {
		// Sorting by penalty in ascending order makes get(0) the lowest-penalty group; an
		// intersection with no phase groups makes get(0) throw.
		List<PhaseGroup> phGroups = intersection.getPhaseGroup().stream()
				.sorted(Comparator.comparing(PhaseGroup::getPenalty)).collect(Collectors.toList());
		
		
		PhaseGroup pg = phGroups.get(0);
		List<Phase> groupPh = pg.getPhase();
		// With three phases, weights are set by id: PH_0 gets 60 to 70, PH_2 gets 30 to 50 and
		// PH_3 gets 10 to 20; a phase with any other id keeps its weights.
		if(groupPh.size() == 3) {
			for (Phase p : groupPh) {
				if(p.getId().equals("PH_0")) {
					p.setWeightMax(70);
					p.setWeightMin(60);
				}else if(p.getId().equals("PH_2")) {
					p.setWeightMax(50);
					p.setWeightMin(30);
				}else if(p.getId().equals("PH_3")) {
					p.setWeightMax(20);
					p.setWeightMin(10);
				}
			}
		}else if(groupPh.size() == 4) {
			// With four phases, weights are set by list position instead: 35–70, 25–50, 10–20 and
			// 15–20; any other group size leaves every weight unchanged.
			for(int i=0;i<4;i++) {
				Phase p = groupPh.get(i);
				if(i == 0) {
					p.setWeightMax(70);
					p.setWeightMin(35);
				}else if(i == 1) {
					p.setWeightMax(50);
					p.setWeightMin(25);
				}else if(i == 2) {
					p.setWeightMax(20);
					p.setWeightMin(10);
				}else {
					p.setWeightMax(20);
					p.setWeightMin(15);
				}
			}
		}
		
		// The program gets a random UUID as its id and the value 100, is applied to the
		// intersection for working days, and is then passed to addCacheDataValueDurations.
		Program program = sigService.createFixTimeProgram(pg, UUID.randomUUID().toString(), 100);
		sigService.applyProgram(intersection, program, ScheduleModeType.WORKING_DAY);
		
		sigService.addCacheDataValueDurations(program);
	}

	private void createPhases(Intersection intersection) {
		// Phases are built from the all.phases descriptor and phase groups after them;
		// createProgram needs at least one group to exist.
		sigService.createPhases(intersection, "all.phases");
		sigService.createPhaseGroups(intersection);
	}

	private void createDeviceInfo(Device device) {
		DeviceInfo info = TOSDeviceFactory.eINSTANCE.createDeviceInfo();
		// Each text field is the device id with a prefix; dev_0, for example, gives des_dev_0,
		// name_dev_0, alias_dev_0 and tec_dev_0.
		info.setDescription("des_" + device.getId());
		info.setHumanReadableName("name_" + device.getId());
		info.setShortName("alias_" + device.getId());
		info.setTechnicalName("tec_" + device.getId());

		device.setDeviceInformation(info);

	}
}
