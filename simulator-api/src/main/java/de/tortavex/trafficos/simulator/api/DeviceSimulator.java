/*
 * Runs a once-per-second simulation of an intersection's signal program on a single scheduled
 * thread and hands one DataEntry per simulated second to the registered consumer. Each tick finds
 * the time-table entry for the current weekday type and minute of day. It then moves a cycle
 * position forward modulo the program length and emits the cached signal values stored for that
 * position. initializeSimulation must be called before startSimulation, because ticks and log
 * messages read the intersection. Start and stop report through the status callback, and stop also
 * shuts down the executor, which start then replaces.
 */
package de.tortavex.trafficos.simulator.api;

import de.tortavex.trafficos.model.device.CacheDataEntry;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.SignalTable;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TimeTable;
import de.tortavex.trafficos.model.device.TimeTableEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class DeviceSimulator {
	
	private static final Logger logger = Logger.getLogger(DeviceSimulator.class.getName());

	private Intersection intersection;
	private Calendar lastEntry = null;
	/**
	 * Counts cycles begun: incremented whenever counter is at a multiple of the program length
	 * just before a step.
	 */
	private AtomicInteger numCycles = new AtomicInteger();
	/**
	 * Total simulated seconds; its incremented value is the DataEntry index, so the first entry
	 * gets index 1.
	 */
	private AtomicInteger counter = new AtomicInteger();
	/**
	 * Position within the cycle; starting at -1 makes the first step land on position 0.
	 */
	private AtomicInteger cycleCounter = new AtomicInteger(-1);
	private BiConsumer<DataEntry, Integer> notifyConsumer;

	private ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> simulationFuture;
	/**
	 * Fair lock; simulate only uses tryLock, so a tick that overlaps a running step is skipped,
	 * not queued.
	 */
	private ReentrantLock simLock = new ReentrantLock(true);
	private Date startTime;
	private Program program;
	private final DeviceStatusCallback statusCallback;

	public DeviceSimulator(DeviceStatusCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	public void initializeSimulation(Intersection intersection) {
		this.intersection = intersection;
	}
	
	public boolean startSimulation() {
		if (!isRunning()) {
			// stopSimulation shuts the executor down, and a shut-down executor rejects new tasks,
			// so a restart needs a fresh one.
			if (ses.isShutdown()) {
				ses = Executors.newSingleThreadScheduledExecutor();
			}
			// The first tick runs at once, then one every second.
			simulationFuture =  ses.scheduleAtFixedRate(this::simulate, 0, 1, TimeUnit.SECONDS);
			statusCallback.statusChanged(true);
			return true;
		} else {
			logger.warning(String.format("[%s] Simulation for device is already running", intersection.getId()));
			return false;
		}
	}

	public boolean stopSimulation() {
		if (isRunning()) {
			
			// stop the currently running task
			simulationFuture.cancel(true);
			
			// wait until we are really done
			while (!simulationFuture.isDone()) {
				try {
					// Polls every 50 ms; an interrupt is only logged and the loop keeps waiting.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					logger.severe(String.format("[%s] Simulation stopping was interrupted", intersection.getId()));
				}
			}
			
			// now close the (scheduled) thread pool executor
			ses.shutdown();
			try {
				// Gives running work up to 60 seconds to finish before forcing shutdown.
				if (!ses.awaitTermination(60, TimeUnit.SECONDS)) {
					ses.shutdownNow();
				}
			} catch (InterruptedException ie) {
				ses.shutdownNow();
			}
			
			statusCallback.statusChanged(false);
			return true;
		} else {
			logger.warning(String.format("[%s] Simulation for device is not running", intersection.getId()));
			return false;
		}
	}

	
	public void setNotifyConsumer(BiConsumer<DataEntry, Integer> notifyConsumer) {
		this.notifyConsumer = notifyConsumer;
	}

	public boolean isRunning() {
		// A periodic task only becomes done by cancellation or by throwing, so a done future
		// counts as stopped.
		if (simulationFuture != null && !simulationFuture.isDone()) {
			return true;
		} else {
			return false;
		}
	}

	public Date getStartTime() {
		return startTime;
	}
	
	public int getNumCycles() {
		return numCycles.get();
	}
	
	public Program getRunningProgram() {
		return program;
	}
	
	private void simulate() {
		if(simLock.tryLock()) {
			try {
				doSimulate();
			} finally {
				simLock.unlock();
			}
		} else {
			logger.warning(String.format("[%s] Simulation step is currently in progress, waiting", intersection.getId()));
		}
	}

	private void doSimulate() {
		final Calendar current = GregorianCalendar.getInstance();
		final TimeTableEntry tte = getEntry(current);
		if (tte == null) {
			logger.warning(String.format("[%s] There is no time table for the current ScheduleMode '%s'", intersection.getId(), current.getTimeInMillis()));
			return;
		}

		// in case it has been a while since the last entry, we have to simulate
		// every second in between
		long currentSecond = current.getTimeInMillis() / 1000;
		// Without a previous entry both seconds are equal, the difference is 0, and only the
		// current second is simulated.
		long lastSecond = lastEntry == null ? currentSecond : lastEntry.getTimeInMillis() / 1000;
			
		int diffSeconds = (int) (currentSecond - lastSecond);
		// For example, lastSecond 100 and currentSecond 103 simulate 101, 102 and 103, all with
		// the entry looked up for the present time.
		if (diffSeconds > 1) {
			for (int i = 1; i <= diffSeconds; i++) {
				doSimulateSecond(lastSecond + i, tte);
			}
		} else {
			doSimulateSecond(currentSecond, tte);
		}
	}

	private void doSimulateSecond(long currentSecond, TimeTableEntry entry) {

		Calendar current = GregorianCalendar.getInstance();
		// Rebuilds the calendar from whole seconds, dropping the milliseconds of the real clock.
		current.setTimeInMillis(currentSecond * 1000);
		
		final Program p = entry.getProgram();
		if(p == null){
			logger.severe(String.format("[%s] There is no Program to start for such Intersection", intersection.getId()));
			stopSimulation();
			return;
		}

		if (p.getLength() <= 0) {
			logger.severe(String.format("[%s] The Program has length <= 0. Cannot start a simulation for such Intersection", intersection.getId()));
			stopSimulation();
			return;
		}
		
		// Kept so getRunningProgram reports the program of the last simulated second.
		program = p;
		this.runProgram(p, current);
	}

	private void runProgram(Program program, Calendar current) {
		final int cycleLength = program.getLength();
		// With length 60, counter 0 raises numCycles to 1 and counter 60 raises it to 2.
		if (counter.get() % cycleLength == 0) {
			numCycles.incrementAndGet();
		}
		int cnt = counter.incrementAndGet();

		// With length 3, the position goes -1 to 0, 1, 2, then 3 % 3 = 0; writing it back keeps
		// the stored value within 0 to length - 1.
		final int currentTx = (cycleCounter.incrementAndGet()) % cycleLength;
		cycleCounter.set(currentTx);

		//Get Signaltable from Program
		SignalTable sigTab = program.getSignalTable();
		List<CacheDataEntry> cacheDataEntry = new ArrayList<>(sigTab.getCacheDataEntry());
		// Cached entries are keyed by their cycle second as a decimal string id, and exactly one
		// must match or the simulation stops.
		cacheDataEntry = cacheDataEntry.stream().filter(de -> String.valueOf(currentTx).equals(de.getId())).collect(Collectors.toList());

		if(cacheDataEntry.isEmpty()) {
			logger.severe(String.format("[%s] No cached DataEntry for TX %d", intersection.getId(), currentTx));
			stopSimulation();
			return;
		}

		if (cacheDataEntry.size() > 1) {
			logger.severe(String.format("[%s] More than one cached DataEntry for TX %d",intersection.getId(), currentTx));
			stopSimulation();
			return;
		}

		final CacheDataEntry cde = cacheDataEntry.get(0);

		//Set start time on arrival in cycle with CycleTime == 0;
		if(currentTx == 0) {
			startTime = current.getTime();
		}

		DataEntry dataEntry = TOSDeviceFactory.eINSTANCE.createDataEntry();
		dataEntry.setIndex(cnt);
		dataEntry.setTimestamp(current.getTime());
		// The configuration id comes from the enclosing DeviceConfiguration, or falls back to the
		// intersection id when it has no such container.
		if(this.intersection.eContainer() instanceof DeviceConfiguration) {
			DeviceConfiguration config = (DeviceConfiguration)this.intersection.eContainer();
			dataEntry.setConfiguration(config.getId());
		}else {
			dataEntry.setConfiguration(this.intersection.getId());
		}
		dataEntry.setDevice(this.intersection.getId());
		// Copies the values, because adding contained EMF objects to another containment list
		// would move them out of the cached signal table.
		dataEntry.getValue().addAll(EcoreUtil.copyAll(cde.getValue()));

		//notify
		if(notifyConsumer != null)
			notifyConsumer.accept(dataEntry, currentTx);
		else
			logger.severe(String.format("[%s] NotifyConsumer is null", intersection.getId()));
	}

	private TimeTableEntry getEntry(Calendar current) {
		final TimeTable table = intersection.getTimeTable();
		final ScheduleModeType schedMode = isWeekend(current) ? ScheduleModeType.WEEKEND : ScheduleModeType.WORKING_DAY;
		// Minute of day from 0 to 1439, for example 07:30 gives 450.
		final int minute = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE);

		// an entry without a time window (begin equals end) holds all day
		final TimeTableEntry entry = table.getEntry().stream()
				.filter(tte -> schedMode.equals(tte.getMode()))
				.filter(tte -> tte.getBegin() == tte.getEnd() || (tte.getBegin() <= minute && minute < tte.getEnd()))
				.findFirst().orElse(null);

		if(entry == null) {
			logger.severe(String.format("[%s] No TimeTableEntry found for current time", this.intersection.getId()));
		}
		return entry;
	}

	private boolean isWeekend(Calendar timestamp) {
		final int weekday = timestamp.get(Calendar.DAY_OF_WEEK);
		// Saturday and Sunday select WEEKEND entries, and every other day selects WORKING_DAY.
		return (Calendar.SUNDAY == weekday || Calendar.SATURDAY == weekday);
	}
}
