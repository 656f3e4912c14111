/*
 * Builds a complete sample DeviceConfiguration in memory from the EMF factory. It creates three
 * IOGroups, each with one detector Input and one signal-group Output, then internal switch-on,
 * switch-off and off programs, one fixed-time cycle program, a time table and one parameter. Call
 * order inside createSampleConfiguration matters: the program builders iterate config.getOutput(),
 * so every addIO call must run first or the programs get no per-output entries. addTimeTable looks
 * up program "p01", so addProgram must come before it. The two getters search the finished
 * configuration by id.
 */
package de.tortavex.trafficos.device.impl;

import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.IOGroup;
import de.tortavex.trafficos.model.device.Input;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.OutputGroup;
import de.tortavex.trafficos.model.device.Parameter;
import de.tortavex.trafficos.model.device.ParameterDataType;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ProgramEntry;
import de.tortavex.trafficos.model.device.ProgramEntryState;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TimeTable;
import de.tortavex.trafficos.model.device.TimeTableEntry;
import de.tortavex.trafficos.model.device.TimeTableModeType;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class DeviceDataHelper {

	private static final Logger logger = Logger.getLogger(DeviceDataHelper.class.getName());
	
	public static DeviceConfiguration createSampleConfiguration() {
		
		DeviceConfiguration config = TOSDeviceFactory.eINSTANCE.createDeviceConfiguration();
		
		IOGroup device01 = createGroup("tl01", "Ampel 01", config);
		addIO("det01", "DET-01", "sg01", "SG-01", device01, config);
		IOGroup device02 = createGroup("tl02", "Ampel 02", config);
		addIO("det02", "DET-02", "sg02", "SG-02", device02, config);
		IOGroup device03 = createGroup("tl03", "Ampel 03", config);
		addIO("det03", "DET-03", "sg03", "SG-03", device03, config);
		// Runs after the three addIO calls so that each of the three signal groups gets an entry
		// in every internal program.
		addSwitchOnOffPrograms(config);
		addProgram("p01", "SP01-WD", config);
		// Must follow addProgram: both time table entries point at the program with id "p01", and
		// the table is skipped with a warning if that program is absent.
		addTimeTable("t01", "Default Schedule", config);
		addParameter("tx", "Cycle Counter", ParameterDataType.INTEGER, config);
		return config;

	}

	/**
	 * Appends without checking for duplicate ids; getParameter would then return the first
	 * parameter added.
	 */
	private static void addParameter(String pId, String pName, ParameterDataType dataType, DeviceConfiguration config) {
		
		Parameter parameter = TOSDeviceFactory.eINSTANCE.createParameter();
		parameter.setId(pId);
		parameter.setName(pName);
		parameter.setDataType(dataType);
		config.getParameter().add(parameter);
		
	}

	/**
	 * Installs the table as the configuration's single time table, replacing any previous one;
	 * both entries run program "p01".
	 */
	private static void addTimeTable(String tId, String tName, DeviceConfiguration config) {
	
		String program = "p01";
		Program p01 = config.getProgram().stream().filter(p -> program.equals(p.getId())).findFirst().orElse(null);
		// Returns before any table is created, so the configuration keeps whatever time table it
		// had.
		if(p01 == null) {
			logger.warning(String.format("[%s] Cannot find program", program));
			return;
		}
		
		TimeTable table = TOSDeviceFactory.eINSTANCE.createTimeTable();
		table.setId(tId);
		table.setName(tName);
		// Outside the windows of its entries the table falls back to mode OFF.
		table.setDefaultMode(TimeTableModeType.OFF);
		config.setTimeTable(table);
		
		TimeTableEntry entry = TOSDeviceFactory.eINSTANCE.createTimeTableEntry();
		table.getEntry().add(entry);
		entry.setIndex(0);
		entry.setMode(ScheduleModeType.WORKING_DAY);
		// Begin and end are hours times 60, so the working-day window is 360 to 1320 and the
		// weekend window 420 to 1200.
		entry.setBegin(6*60);
		entry.setEnd(22*60);
		entry.setProgram(p01);
		
		entry = TOSDeviceFactory.eINSTANCE.createTimeTableEntry();
		table.getEntry().add(entry);
		entry.setIndex(1);
		entry.setMode(ScheduleModeType.WEEKEND);
		entry.setBegin(7*60);
		entry.setEnd(20*60);
		entry.setProgram(p01);
	}

	/**
	 * Registers the group in the configuration before returning it, so callers fill its inputs and
	 * outputs afterwards.
	 */
	public static IOGroup createGroup(String gId, String gName, DeviceConfiguration config) {
		
		IOGroup group = TOSDeviceFactory.eINSTANCE.createIOGroup();
		group.setId(gId);
		group.setName(gName);
		config.getGroup().add(group);
		return group;
	}

	/**
	 * Builds a two-level tree: a "SignalGroup" holding one "SignalElement", which holds one Output
	 * per lamp colour with that colour as its default value. Child ids are the group id plus a
	 * suffix, e.g. "sg01" yields "sg01SE", "sg01RED", "sg01AMBER" and "sg01GREEN"; pedestrian
	 * groups lack the AMBER output.
	 */
	public static OutputGroup createSignalGroup(String oId, String oName, boolean pedestrian) {
		
		OutputGroup group = TOSDeviceFactory.eINSTANCE.createOutputGroup();
		group.setId(oId);
		group.setName(oName);
		group.setType("SignalGroup");
		
		OutputGroup element = TOSDeviceFactory.eINSTANCE.createOutputGroup();
		element.setId(oId + "SE");
		element.setName(oName + "SE");
		element.setType("SignalElement");
		group.getOutput().add(element);
		
		Output output01 = TOSDeviceFactory.eINSTANCE.createOutput();
		output01.setId(oId + "RED");
		output01.setDefaultValue("RED");
		element.getOutput().add(output01);
		
		if(!pedestrian) {
			Output output02 = TOSDeviceFactory.eINSTANCE.createOutput();
			output02.setId(oId + "AMBER");
			output02.setDefaultValue("AMBER");
			element.getOutput().add(output02);
		}
		
		Output output03 = TOSDeviceFactory.eINSTANCE.createOutput();
		output03.setId(oId + "GREEN");
		output03.setDefaultValue("GREEN");
		element.getOutput().add(output03);
		
		return group;
	}

	/**
	 * Adds one detector input and one vehicle signal group to the given IOGroup and also registers
	 * both at the top level of the configuration.
	 */
	public static void addIO(String iId, String iName, String oId, String oName, IOGroup group,
			DeviceConfiguration config) {
		
		OutputGroup signalGroup = createSignalGroup(oId, oName, false);

		// Only the outer SignalGroup goes into config.getOutput(), so the programs and
		// getSignalGroup see the group, not its element or lamp outputs.
		config.getOutput().add(signalGroup);
		
		Input input = TOSDeviceFactory.eINSTANCE.createInput();
		input.setId(iId);
		input.setName(iName);
		group.getInput().add(input);
		group.getOutput().add(signalGroup);
		config.getInput().add(input);
	}

	/**
	 * Creates the three internal programs, puts each in its own configuration slot, and gives
	 * every output registered so far one entry per program. Switch-on lasts 5 with RED over 1..5.
	 * Switch-off lasts 7 with RED over 1..5 and then DARK over 6..7. Off lasts 300 with DARK over
	 * 1..300.
	 */
	public static void addSwitchOnOffPrograms(DeviceConfiguration config) {
		
		Program switchOnProgram = TOSDeviceFactory.eINSTANCE.createProgram();
		switchOnProgram.setId("switchOn");
		switchOnProgram.setName("SwitchOnProgram");
		switchOnProgram.setInternal(true);
		switchOnProgram.setLength(5);
		config.setSwitchOnProgram(switchOnProgram);
		
		Program switchOffProgram = TOSDeviceFactory.eINSTANCE.createProgram();
		switchOffProgram.setId("switchOff");
		switchOffProgram.setName("SwitchOffProgram");
		switchOffProgram.setInternal(true);
		switchOffProgram.setLength(7);
		config.setSwitchOffProgram(switchOffProgram);
		
		Program offProgram = TOSDeviceFactory.eINSTANCE.createProgram();
		offProgram.setId("off");
		offProgram.setName("OffProgram");
		offProgram.setInternal(true);
		offProgram.setLength(300);
		config.setOffProgram(offProgram);
		
		// These states are templates; the loop adds a separate copy to each entry, never the
		// templates themselves.
		ProgramEntryState entrySwitchOn = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entrySwitchOn.setBegin(1);
		entrySwitchOn.setEnd(5);
		entrySwitchOn.setValue("RED");
		
		ProgramEntryState entrySwitchOff = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entrySwitchOff.setBegin(6);
		entrySwitchOff.setEnd(7);
		entrySwitchOff.setValue("DARK");
		
		ProgramEntryState entryOff = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entryOff.setBegin(1);
		entryOff.setEnd(300);
		entryOff.setValue("DARK");
		
		// Outputs added to the configuration after this call get no entries in these programs.
		config.getOutput().forEach(o -> {
			
			ProgramEntry entry = TOSDeviceFactory.eINSTANCE.createProgramEntry();
			entry.setOutput(o);
			ProgramEntryState state = EcoreUtil.copy(entrySwitchOn);
			entry.getEntry().add(state);
			switchOnProgram.getOutputEntry().add(entry);
			
			entry = TOSDeviceFactory.eINSTANCE.createProgramEntry();
			entry.setOutput(o);
			state = EcoreUtil.copy(entrySwitchOn);
			entry.getEntry().add(state);
			state = EcoreUtil.copy(entrySwitchOff);
			entry.getEntry().add(state);
			switchOffProgram.getOutputEntry().add(entry);
			
			entry = TOSDeviceFactory.eINSTANCE.createProgramEntry();
			entry.setOutput(o);
			state = EcoreUtil.copy(entryOff);
			entry.getEntry().add(state);
			offProgram.getOutputEntry().add(entry);
			
		});
		
	}

	/**
	 * Adds a 180-long program with base phases RED 1..5, RED-AMBER 6..10, GREEN 11..50, AMBER
	 * 51..55 and RED 56..180. Each output registered so far gets its own copy of this cycle,
	 * shifted by an offset. For the second output (offset 60) that gives RED 1..65, RED-AMBER
	 * 66..70, GREEN 71..110, AMBER 111..115 and RED 116..180.
	 */
	public static void addProgram(String pId, String pName, DeviceConfiguration config) {
		
		Program program = TOSDeviceFactory.eINSTANCE.createProgram();
		program.setId(pId);
		program.setName(pName);
		program.setLength(180);
		config.getProgram().add(program);
		
		ProgramEntryState entry01 = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entry01.setBegin(1);
		entry01.setEnd(5);
		entry01.setValue("RED");
		
		ProgramEntryState entry02 = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entry02.setBegin(6);
		entry02.setEnd(10);
		entry02.setValue("RED-AMBER");
		
		ProgramEntryState entry03 = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entry03.setBegin(11);
		entry03.setEnd(50);
		entry03.setValue("GREEN");
		
		ProgramEntryState entry04 = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entry04.setBegin(51);
		entry04.setEnd(55);
		entry04.setValue("AMBER");
		
		ProgramEntryState entry05 = TOSDeviceFactory.eINSTANCE.createProgramEntryState();
		entry05.setBegin(56);
		entry05.setEnd(180);
		entry05.setValue("RED");
		
		// each following output gets its phases shifted by another 60 seconds
		AtomicInteger i = new AtomicInteger();
		
		// The offset lives in an AtomicInteger because a lambda can capture only effectively final
		// locals, yet the offset must change between iterations.
		config.getOutput().forEach(o -> {
			
			ProgramEntry entry = TOSDeviceFactory.eINSTANCE.createProgramEntry();
			entry.setOutput(o);
			
			ProgramEntryState state = EcoreUtil.copy(entry01);
			// The first RED keeps begin 1 and only its end moves, so every output's cycle still
			// starts at the beginning.
			if(state.getBegin() > 1) state.setBegin(state.getBegin() + i.get());
			state.setEnd(state.getEnd() + i.get());
			entry.getEntry().add(state);
			
			state = EcoreUtil.copy(entry02);
			state.setBegin(state.getBegin() + i.get());
			state.setEnd(state.getEnd() + i.get());
			entry.getEntry().add(state);
			
			state = EcoreUtil.copy(entry03);
			state.setBegin(state.getBegin() + i.get());
			state.setEnd(state.getEnd() + i.get());
			entry.getEntry().add(state);
			
			state = EcoreUtil.copy(entry04);
			state.setBegin(state.getBegin() + i.get());
			state.setEnd(state.getEnd() + i.get());
			entry.getEntry().add(state);
			
			state = EcoreUtil.copy(entry05);
			state.setBegin(state.getBegin() + i.get());
			// The last RED keeps end 180 and only its begin moves, so it shrinks instead of
			// running past the program length.
			if(state.getEnd() < 180) state.setEnd(state.getEnd() + i.get());
			entry.getEntry().add(state);
			
			program.getOutputEntry().add(entry);
			
			// Offsets go 0, 60 and 120 for the first three outputs.
			i.addAndGet(60);
			
		});
	}
	

	/**
	 * Returns null when no top-level output matches; element and lamp ids such as "sg01RED" are
	 * not searched.
	 */
	public static Output getSignalGroup(String oId, DeviceConfiguration config) {
		
		return config.getOutput().stream().filter(o -> oId.equals(o.getId())).findFirst().orElse(null);
	}
	
	/**
	 * Returns the first parameter with that id, or null when none matches.
	 */
	public static Parameter getParameter(String pId, DeviceConfiguration config) {
		
		return config.getParameter().stream().filter(p -> pId.equals(p.getId())).findFirst().orElse(null);
	}

}
