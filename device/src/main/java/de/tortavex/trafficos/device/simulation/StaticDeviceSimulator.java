/*
 * Simulates a traffic device by emitting one DataEntry per second from a single-thread scheduler.
 * Each tick chooses the time table entry for weekday or weekend, runs either that entry's program
 * or the configuration's off program depending on the minute of day, and advances a shared cycle
 * position (tx) through the program length. The entry carries the tx parameter plus the value of
 * each program output at that tx, and is handed to the optional consumer. The running index and
 * cycle position persist across start and stop.
 */
package de.tortavex.trafficos.device.simulation;

import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.DataValue;
import de.tortavex.trafficos.model.device.Device;
import de.tortavex.trafficos.model.device.DeviceConfiguration;
import de.tortavex.trafficos.model.device.Output;
import de.tortavex.trafficos.model.device.Parameter;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TimeTable;
import de.tortavex.trafficos.model.device.TimeTableEntry;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class StaticDeviceSimulator {

	private static final Logger logger = Logger.getLogger(StaticDeviceSimulator.class.getName());

	private final Device device;
	private final DeviceConfiguration config;
	/**
	 * Replaced with a fresh executor in startSimulation once stopSimulation has shut it down, so
	 * the simulator can be restarted.
	 */
	private ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> simulationFuture;

	/**
	 * Fair lock guarding one simulation step; simulate only tries it, so a tick that finds it held
	 * is skipped rather than queued.
	 */
	private ReentrantLock simLock = new ReentrantLock(true);

	// CHECKSTYLE:OFF
	private Calendar lastEntry = null;
	// CHECKSTYLE:ON

	private AtomicInteger counter = new AtomicInteger();
	/**
	 * Position within the current program's cycle; starting at 1 means the first step yields tx 2
	 * modulo the program length.
	 */
	private AtomicInteger cycleCounter = new AtomicInteger(1);

	/**
	 * Receives each built entry together with its tx; null means entries are built but not
	 * delivered.
	 */
	private BiConsumer<DataEntry, Integer> notifyConsumer;

	/**
	 * Creates a new instance for the given device
	 * 
	 * @param device
	 *            the device to simulate
	 */
	public StaticDeviceSimulator(Device device) {
		this.device = device;
		config = device.getConfiguration();
	}

	/**
	 * Sets a consumer that can be notified with the updated data entry
	 * 
	 * @param notifyConsumer
	 *            the callback to notify
	 */
	public void setNotifyConsumer(BiConsumer<DataEntry, Integer> notifyConsumer) {
		this.notifyConsumer = notifyConsumer;
	}

	/**
	 * @return if simulation is running or not
	 */
	public boolean isRunning() {
		// False both before the first start and after a cancel, since a cancelled future reports
		// done.
		return simulationFuture != null && !simulationFuture.isDone();
	}

	/**
	 * Starts the simulation (ticking once a second) if not already running
	 */
	public void startSimulation() {
		if (!isRunning()) {
			if (ses.isShutdown()) {
				ses = Executors.newSingleThreadScheduledExecutor();
			}
			// Zero initial delay, so the first step runs immediately.
			simulationFuture = ses.scheduleAtFixedRate(this::simulate, 0, 1, TimeUnit.SECONDS);
		} else {
			logger.warning(String.format("[%s] Simulation for device is already running", device.getId()));
		}
	}

	/**
	 * Stops the simulation if running
	 */
	public void stopSimulation() {
		if (isRunning()) {
			simulationFuture.cancel(true);
			while (!simulationFuture.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					logger.severe(String.format("[%s] Simulation stopping was interrupted", device.getId()));
				}
			}
			ses.shutdown();
		} else {
			logger.warning(String.format("[%s] Simulation for device is not running", device.getId()));
		}
	}

	/**
	 * This method is called once a second
	 */
	private void simulate() {
		// Skips instead of blocking, so a slow step cannot pile up waiting ticks behind it.
		if (simLock.tryLock()) {
			try {
				doSimulate();
			} finally {
				simLock.unlock();
			}
		} else {
			logger.warning(String.format("[%s] Simulation step is currently in progress, waiting", device.getId()));
		}
	}

	private void doSimulate() {
		Calendar current = GregorianCalendar.getInstance();
		TimeTableEntry tte = getEntry(current);
		// Without an entry for today's mode nothing is emitted, and counters stay unchanged for
		// this tick.
		if (tte == null) {
			logger.warning(String.format("[%s] There is no time table for the current ScheduleMode '%s'", device.getId(), current.getTimeInMillis()));
			return;
		}

		// compute if some missed events are missing
		long currentSecond = current.getTimeInMillis() / 1000;
		long lastSecond = lastEntry == null ? currentSecond : lastEntry.getTimeInMillis() / 1000;
		// When lastEntry holds an earlier time, the gap in whole seconds is replayed below, for
		// example last 100 and current 103 simulate seconds 101, 102 and 103; a gap of 0 or 1
		// simulates only the current second.
		int diffSeconds = (int) (currentSecond - lastSecond);

		// simulate missing events if any
		if (diffSeconds > 1) {
			for (int i = 1; i <= diffSeconds; i++) {
				doSimulateSecond(lastSecond + i, tte);
			}
		} else {
			doSimulateSecond(currentSecond, tte);
		}
	}

	private void doSimulateSecond(long currentSecond, TimeTableEntry tte) {
		Calendar current = GregorianCalendar.getInstance();
		current.setTimeInMillis(currentSecond * 1000);
		int minute = current.get(Calendar.MINUTE);
		int hour = current.get(Calendar.HOUR_OF_DAY);

		// Minutes since midnight, for example 07:30 gives 450; the window is begin inclusive and
		// end exclusive.
		int mod = hour * 60 + minute;
		if (mod >= tte.getBegin() && mod < tte.getEnd()) {
			Program p = tte.getProgram();
			runProgram(p, current);
		} else {
			runProgram(config.getOffProgram(), current);
		}
	}

	private void runProgram(Program p, Calendar current) {

		int cycleLength = p.getLength();
		int cnt = counter.incrementAndGet();
		// Wraps the cycle position, for example length 90 with previous tx 89 gives 0; a length of
		// zero throws ArithmeticException.
		int currentTx = cycleCounter.incrementAndGet() % cycleLength;
		// Stores the wrapped value so the counter stays below the program length.
		cycleCounter.set(currentTx);

		DataEntry dataEntry = TOSDeviceFactory.eINSTANCE.createDataEntry();
		dataEntry.setIndex(cnt);
		dataEntry.setTimestamp(current.getTime());
		dataEntry.setConfiguration(config.getId());
		dataEntry.setDevice(device.getId());
		createTXValue(currentTx, dataEntry);
		createOutputValue(p, currentTx, dataEntry);

		// notify any observers
		if (notifyConsumer != null) {
			notifyConsumer.accept(dataEntry, currentTx);
		}
	}

	private void createOutputValue(Program p, int currentTx, DataEntry dataEntry) {
		p.getOutputEntry().forEach(pe -> {

			final Output o = pe.getOutput();
			DataValue dataValue = TOSDeviceFactory.eINSTANCE.createDataValue();
			// Attaches a copy so the data value does not take over the configuration's own Output
			// object.
			dataValue.setElement(EcoreUtil.copy(o));

			String value = pe.getEntry().stream()
					.filter(pes -> pes.getBegin() <= currentTx && pes.getEnd() >= currentTx)
					.findFirst().map(
							pes -> pes.getValue())
					.orElse(null);
			if (value != null) {
				dataValue.setValue(value);
				dataEntry.getValue().add(dataValue);
			} else {
				// The output is left out of the entry instead of getting an empty value.
				logger.warning(String.format("[%s][%s] Found no program state entry for current tx '%s'", device.getId(), o.getId(), currentTx));
			}
		});
	}

	private void createTXValue(int currentTx, DataEntry dataEntry) {
		// Only a parameter whose id is exactly "tx" is used; without it the entry carries outputs
		// only.
		Parameter ptx = config.getParameter().stream().filter(p -> "tx".equals(p.getId())).findFirst().orElse(null);

		if (ptx != null) {
			DataValue dataValue = TOSDeviceFactory.eINSTANCE.createDataValue();
			dataValue.setElement(EcoreUtil.copy(ptx));
			dataValue.setValue(Integer.toString(currentTx));
			dataEntry.getValue().add(dataValue);
		} else {
			logger.warning(String.format("[%s] Found no parameter with id 'tx' in config", device.getId()));
		}
	}

	private TimeTableEntry getEntry(Calendar current) {
		TimeTable table = config.getTimeTable();
		ScheduleModeType schedMode = isWeekend(current) ? ScheduleModeType.WEEKEND : ScheduleModeType.WORKING_DAY;

		// The first entry with the matching mode is used, and any later entries for the same mode
		// are ignored.
		return table.getEntry().stream()
				.filter(tte -> schedMode.equals(tte.getMode()))
				.findFirst()
				.orElse(null);
	}

	private boolean isWeekend(Calendar timestamp) {
		int weekday = timestamp.get(Calendar.DAY_OF_WEEK);
		return Calendar.SUNDAY == weekday
				|| Calendar.SATURDAY == weekday;
	}
}
