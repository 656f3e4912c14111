/*
 * Five seconds after the component is activated, one sample traffic-signal device is built and
 * stored in the EMF repository, together with its configuration, intersection, signal program and
 * hardware pin mapping. activate schedules the work on a single-thread executor through a delayed
 * promise. createDevice calls createDeviceInfo and createDeviceConfig, which calls
 * createIntersection. That method asks IntersectionService for the intersection layout, sets
 * positions on the outputs and, for one layout, pin mappings, then builds phases and a program
 * through SignalPlanService. One HardwareConfiguration object is passed down this chain, filled in
 * along the way, and saved last.
 */
package de.tortavex.trafficos.device.sample;

import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceActivationType;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.DeviceInfo;
import de.tortavex.trafficos.model.device.DirectionType;
import de.tortavex.trafficos.model.device.HardwareConfiguration;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.OutPinConfiguration;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.OutputConfiguration;
import de.tortavex.trafficos.model.device.OutputElementType;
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
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.util.promise.Promise;
import org.osgi.util.promise.PromiseFactory;

@Component(immediate = true)
public class TestDeviceComponent {
	
	/**
	 * Binds only to a repository service whose repo_id property is timRSA.
	 */
	@Reference(target = "(repo_id=timRSA)")
	private EMFRepository repository; 

	@Reference
	IntersectionService interService;
	
	@Reference
	SignalPlanService sigService;

	public static final Logger logger = Logger.getLogger(TestDeviceComponent.class.getName());

	@Activate
	public void activate() {
		// The executor is local, and the onResolve at the end of the chain shuts it down once the
		// promise settles, whether the work succeeded or not.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		PromiseFactory pf = new PromiseFactory(executor);
		Promise <String> p = pf.resolved("test");
		// The already-resolved promise is delayed by 5000 ms, so activate returns at once and the
		// device is built later on the executor thread.
		p.delay(5000).thenAccept(o ->{
			// The loop runs once, for i = 0, so only "dev_0" is built, and its ids lead to the
			// first layout in createDevice and createIntersection.
			for (int i = 0; i < 1; i++) {
				try {
					logger.info("Creating Device " + i);
					HardwareConfiguration hardware = TOSDeviceFactory.eINSTANCE.createHardwareConfiguration();
					Device device = createDevice("dev_" + i, hardware);
					// Save device and configuration separately first, then save the linked device
					DeviceConfiguration config = device.getConfiguration();
					device.setConfiguration(null);
					repository.save(device);					
					repository.save(config);
					device.setConfiguration(config);
					repository.save(device);
					// The hardware is saved after the device and configuration, by which point
					// createDeviceConfig has set its ids from them.
					repository.save(hardware);
					logger.info("Saved Device " + i);
				} catch (Exception e) {
					// A failure is logged with its index and the loop carries on, so one bad
					// device does not stop the others.
					logger.log(Level.SEVERE, "Error saving device " + i, e);
				}
			}
		}).onResolve(executor::shutdown);
	}

	/**
	 * The position is chosen by the characters in the id, and "0" is tested first, so "dev_10"
	 * would get the first position. An id with neither "0" nor "1" gets no location.
	 */
	private Device createDevice(String id, HardwareConfiguration hardware) {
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
		createDeviceInfo(device);
		createDeviceConfig(device, hardware);				
		return device;
	}

	/**
	 * The configuration id is derived from the device id, so "dev_0" becomes "conf_dev_0".
	 */
	private void createDeviceConfig(Device device, HardwareConfiguration hardware) {
		DeviceConfiguration config = TOSDeviceFactory.eINSTANCE.createDeviceConfiguration();
		config.setId("conf_" + device.getId());
		hardware.setDeviceConfigurationId(config.getId());
		hardware.setDeviceId(device.getId());
		// The hardware takes the device id as its own id, so the device and its hardware share
		// "dev_0".
		hardware.setId(device.getId());
		// This must follow setId, because createIntersection picks its layout from the
		// configuration id.
		createIntersection(config,hardware);
		device.setConfiguration(config);		
	}

	private void createIntersection(DeviceConfiguration config, HardwareConfiguration hardware) {
		// The map links an index to a layout pattern string that is passed to IntersectionService.
		Map<Integer, String> options = new HashMap<Integer,String>();
		Intersection intersection = null;
		// "conf_dev_0" contains "0", so this branch is chosen for the one device that activate
		// builds.
		if(config.getId().contains("0")) {
			options.put(0, "main.straight.right.merge");
			options.put(1, "main.straight.left.sep");
			options.put(2, "sec.left.right.merge");
			intersection = interService.createIntersection(options);
			List<Output> outputs = intersection.getOutput();
			// In this layout every output gets an OutputConfiguration on the hardware, including
			// outputs whose id has no case below. Those outputs get no pins and a position with no
			// coordinates set here.
			for (Output out : outputs) {
				Position loc = TOSDeviceFactory.eINSTANCE.createPosition();
				OutputConfiguration outConf = TOSDeviceFactory.eINSTANCE.createOutputConfiguration();
				outConf.setOutput(out);
				hardware.getPinConfiguration().add(outConf);
				switch(out.getId()) {
				case "SG-1_0":
					loc.setLatitude(50.920967);
					loc.setLongitude(11.581207);
					loc.setOrientation(DirectionType.STRAIGHT);
					// The three arrays line up by index: pin numbers, GPIO numbers and labels,
					// given in red, amber, green order.
					createPinConfigs(outConf,false,new int[] {3,5,7},new int[] {8,9,7},new String[]{"SDA1","SLC1","GPIO04"});
					break;
				case "SG-1_1":
					loc.setLatitude(50.920960);
					loc.setLongitude(11.581207);
					loc.setOrientation(DirectionType.TURN_LEFT);
					createPinConfigs(outConf,false,new int[] {8,10,12},new int[] {15,16,1},new String[]{"TxD","RxD","GPIO18"});
					break;
				// Pedestrian signals pass true and two-element arrays, and no orientation is set
				// for them.
				case "SG-P_1_0":
					loc.setLatitude(50.920970);
					loc.setLongitude(11.581207);
					createPinConfigs(outConf,true,new int[] {16,18},new int[] {4,5},new String[]{"GPIO23","GPIO24"});
					break;
				case "SG-2_1":
					loc.setLatitude(50.921179);
					loc.setLongitude(11.580993);
					loc.setOrientation(DirectionType.LEFT_RIGHT);
					createPinConfigs(outConf,false,new int[] {22,24,26},new int[] {6,10,11},new String[]{"GPIO25","CE0","CE1"});
					break;
				case "SG-P_2_0":
					loc.setLatitude(50.921179);
					loc.setLongitude(11.580990);
					createPinConfigs(outConf,true,new int[] {28,32},new int[] {31,26},new String[]{"SCL0","GPIO12"});
					break;
				case "SG-0_1":
					loc.setLatitude(50.921064);
					loc.setLongitude(11.581170);
					loc.setOrientation(DirectionType.STRAIGHT_RIGHT);
					createPinConfigs(outConf,false,new int[] {36,38,40},new int[] {27,28,29},new String[]{"GPIO16","GPIO20","GPIO21"});
					break;					
				case "SG-P_0_0":
					loc.setLatitude(50.921060);
					loc.setLongitude(11.581170);
					createPinConfigs(outConf,true,new int[] {35,37},new int[] {24,25},new String[]{"GPIO19","GPIO26"});
					break;
				}
				// The position is attached after the switch, so it is added for every output,
				// matched or not.
				out.getLocation().add(loc);
			}		
		}	
		else if(config.getId().contains("1")) {
			options.put(0, "main.straight.turns.sep");
			options.put(1, "sec.straight.right.merge");
			options.put(2, "main.straight.right.merge");
			options.put(3, "sec.straight.left.merge");
			intersection = interService.createIntersection(options);
			List<Output> outputs = intersection.getOutput();
			for (Output out : outputs) {
					Position loc = TOSDeviceFactory.eINSTANCE.createPosition();
					switch(out.getId()) {
					case "SG-0_0":
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578053);
						loc.setOrientation(DirectionType.TURN_RIGHT);
						break;
					case "SG-0_1":
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578055);
						loc.setOrientation(DirectionType.STRAIGHT);
						break;
					case "SG-0_2":
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578057);
						loc.setOrientation(DirectionType.TURN_LEFT);
						break;
					case "SG-P_0_0":
						loc.setLatitude(50.901848);
						loc.setLongitude(11.578059);
						break;
					case "SG-1_1":
						loc.setLatitude(50.901790);
						loc.setLongitude(11.578187);
						loc.setOrientation(DirectionType.STRAIGHT_RIGHT);
						break;
					case "SG-1_2":
						loc.setLatitude(50.901770);
						loc.setLongitude(11.578187);
						loc.setOrientation(DirectionType.TURN_LEFT);
						break;
					case "SG-P_1_0":
						loc.setLatitude(50.901750);
						loc.setLongitude(11.578187);
						break;
					case "SG-2_1":
						loc.setLatitude(50.901696);
						loc.setLongitude(11.578154);
						loc.setOrientation(DirectionType.STRAIGHT_RIGHT);
						break;
					case "SG-2_2":
						loc.setLatitude(50.901696);
						loc.setLongitude(11.578152);
						loc.setOrientation(DirectionType.TURN_LEFT);
						break;
					case "SG-P_2_0":
						loc.setLatitude(50.901696);
						loc.setLongitude(11.578150);
						break;
					case "SG-3_0":
						loc.setLatitude(50.901790);
						loc.setLongitude(11.577800);
						loc.setOrientation(DirectionType.TURN_RIGHT);
						break;
					case "SG-3_1":
						loc.setLatitude(50.901810);
						loc.setLongitude(11.577800);
						loc.setOrientation(DirectionType.STRAIGHT_LEFT);
						break;
					case "SG-P_3_0":
						loc.setLatitude(50.901830);
						loc.setLongitude(11.577800);
						break;
					}
					out.getLocation().add(loc);
			}
			
		}
		// Phases and phase groups are created before createProgram, which reads the intersection's
		// phase groups.
		createPhases(intersection);
		createProgram(intersection);
		// The intersection is both added to the configuration's list and made the current one.
		config.getIntersection().add(intersection);
		config.setCurrentIntersection(intersection);
	}

	private void createProgram(Intersection intersection) {
		// Groups are sorted by ascending penalty, and the first, lowest-penalty group drives the
		// program. The intersection must have at least one group, or get(0) throws.
		List<PhaseGroup> phGroups = intersection.getPhaseGroup().stream()
	    .sorted(Comparator.comparing(PhaseGroup::getPenalty))
	    .collect(Collectors.toList());
		PhaseGroup pg = phGroups.get(0);
		List<Phase> groupPh = pg.getPhase();
		// With three phases, weights are matched by id: PH_0 gets 60 to 70, PH_2 gets 30 to 50,
		// and PH_3 gets 10 to 20. A phase with another id keeps its weights.
		if(groupPh.size()==3) {
			for(Phase p : groupPh) {
				if(p.getId().equals("PH_0")) {
					p.setWeightMax(70);
					p.setWeightMin(60);
				}
				else if(p.getId().equals("PH_2")) {
					p.setWeightMax(50);
					p.setWeightMin(30);	
				}
				else if(p.getId().equals("PH_3")) {
					p.setWeightMax(20);
					p.setWeightMin(10);
				}
			}
		}
		else if(groupPh.size()==4) {
			// With four phases, weights go by list position instead: 35 to 70, 25 to 50, 10 to 20,
			// and 15 to 20. For any other group size no weights are set here.
			for(int i = 0; i<4;i++) {
				Phase p = groupPh.get(i);
				if(i==0) {
					p.setWeightMax(70);
					p.setWeightMin(35);
				}
				else if(i==1) {
					p.setWeightMax(50);
					p.setWeightMin(25);
				}
				else if(i==2) {
					p.setWeightMax(20);
					p.setWeightMin(10);
				}
				else {
					p.setWeightMax(20);
					p.setWeightMin(15);
				}
			}
		}
		// A fixed-time program is built from the chosen group, with a random UUID as its id.
		Program program = sigService.createFixTimeProgram(pg, UUID.randomUUID().toString(), 100);
		// The program is applied to the intersection for the working-day schedule mode, and then
		// its duration values are added to the service cache.
		sigService.applyProgram(intersection, program, ScheduleModeType.WORKING_DAY);
		sigService.addCacheDataValueDurations(program);
		
		
	}

	private void createPhases(Intersection intersection) {
		// Phases are created with the "all.phases" option before createPhaseGroups is called on
		// the same intersection.
		sigService.createPhases(intersection,"all.phases");
		sigService.createPhaseGroups(intersection);
	}
	private void createDeviceInfo(Device device) {
		// Each name field is the device id with its own prefix, so "dev_0" gives "des_dev_0",
		// "name_dev_0", "alias_dev_0" and "tec_dev_0".
		DeviceInfo info = TOSDeviceFactory.eINSTANCE.createDeviceInfo();
		info.setDescription("des_" + device.getId());
		info.setHumanReadableName("name_" + device.getId());
		info.setShortName("alias_" + device.getId());
		info.setTechnicalName("tec_" + device.getId());
		device.setDeviceInformation(info);
	}
	
	/**
	 * Index 0 is always red. A pedestrian output uses index 1 as green. Any other output uses
	 * index 1 as amber and index 2 as green, so the arrays need two or three entries.
	 */
	private void createPinConfigs(OutputConfiguration config,boolean pedestrian,int[] pin,int[] gpio,String[] comments) {
		config.getPin().add(createPinConfig(pin[0],gpio[0],comments[0],OutputElementType.RED));
		if(pedestrian) {
			// For example, SG-P_1_0 gets pin 16 with GPIO 4 as red and pin 18 with GPIO 5 as
			// green.
			config.getPin().add(createPinConfig(pin[1],gpio[1],comments[1],OutputElementType.GREEN));
		}else {
			config.getPin().add(createPinConfig(pin[1],gpio[1],comments[1],OutputElementType.AMBER));
			config.getPin().add(createPinConfig(pin[2],gpio[2],comments[2],OutputElementType.GREEN));
		}
	}
	private OutPinConfiguration createPinConfig(int pin,int gpio,String comment,OutputElementType type) {
		// A new OutPinConfiguration is made on each call, and the caller adds it to the output's
		// pin list.
		OutPinConfiguration pinConfig = TOSDeviceFactory.eINSTANCE.createOutPinConfiguration();
		pinConfig.setPin(pin);
		pinConfig.setGpio(gpio);
		pinConfig.setComment(comment);
		pinConfig.setType(type);
		return pinConfig;
	}
}
