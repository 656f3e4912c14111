/*
 * Simulates the signal output of one intersection, one step per second. After initializeSimulation
 * stores the intersection and a default consumer that posts OSGi events, startSimulation schedules
 * simulate on a single-thread executor every second. Each step picks the time table entry for the
 * current day type and minute and runs its program for each second to be simulated. Running a
 * program advances a cycle position modulo the program length, copies the cached values for that
 * position into a new DataEntry with a running index, and passes it to the notify consumer. The
 * counters, lastEntry and the intersection are shared across steps, and simLock keeps steps from
 * overlapping.
 */
package de.tortavex.trafficos.simulator.impl;

import de.tortavex.trafficos.model.device.CacheDataEntry;
import de.tortavex.trafficos.model.device.DataEntry;
import de.tortavex.trafficos.model.device.Intersection;
import de.tortavex.trafficos.model.device.Program;
import de.tortavex.trafficos.model.device.ScheduleModeType;
import de.tortavex.trafficos.model.device.SignalTable;
import de.tortavex.trafficos.model.device.TOSDeviceFactory;
import de.tortavex.trafficos.model.device.TimeTable;
import de.tortavex.trafficos.model.device.TimeTableEntry;
import de.tortavex.trafficos.simulator.api.SimulatorService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * With prototype scope each service consumer gets its own instance, so the intersection, counters
 * and executor are never shared between simulations.
 */
@Component(service = SimulatorService.class, scope = ServiceScope.PROTOTYPE)
public class SimulatorServiceImpl implements SimulatorService {

    @Reference
    private EventAdmin eventAdmin;

    private Logger logger = Logger.getLogger(SimulatorServiceImpl.class.getName());

    private Intersection intersection;
    
    private Calendar lastEntry = null;
    
    private AtomicInteger counter = new AtomicInteger();
    
    /**
     * Starts at -1 so the first increment in runProgram yields cycle position 0.
     */
    private AtomicInteger cycleCounter = new AtomicInteger(-1);

    private BiConsumer<DataEntry, Integer> notifyConsumer;

    private final ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();

    private ScheduledFuture<?> simulationFuture;
    
    /**
     * Guards doSimulate; simulate uses tryLock, so a step that finds the lock held is skipped
     * instead of queued.
     */
    private ReentrantLock simLock = new ReentrantLock(true);

    @Activate
    public void activate() {
        logger.info("SimulatorService activated!");
    }

    @Deactivate
    public void deactivate() {
        // Stops a running simulation first, then gives the executor up to 60 seconds to finish
        // before forcing it down.
        if (isRunning()) {
            stopSimulation();
        }
        ses.shutdown();
        try {
            if (!ses.awaitTermination(60, TimeUnit.SECONDS)) {
                ses.shutdownNow();
            }
        } catch (InterruptedException ie) {
            ses.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void initializeSimulation(Intersection intersection) {
        this.intersection = intersection;
        // Installs the event-posting default; calling this after setNotifyConsumer replaces a
        // custom consumer, so the consumer must be set afterwards.
        notifyConsumer = this::handleDataEntry;
    }

    @Override
    public void startSimulation() {
        if (!isRunning()) {
            logger.info("Starting Simulation");
            // First step runs at once, then every second; only one executor thread exists, so
            // steps run one after another.
            this.simulationFuture = this.ses.scheduleAtFixedRate(this::simulate,0,1,TimeUnit.SECONDS);
        }
        else {
            logger.warning(String.format("[%s] Simulation for device is already running", this.intersection.getId()));
        }
    }

    @Override
    public void stopSimulation() {
        if (isRunning()) {
            // Cancelling with interruption stops an in-progress step; an interrupt while waiting
            // is logged and the wait goes on.
            this.simulationFuture.cancel(true);
            while(!this.simulationFuture.isDone()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                	logger.severe(String.format("[%s] Simulation stopping was interrupted", this.intersection.getId()));
                }
            }
        }
        else {
            logger.warning(String.format("[%s] Simulation for device is not running",this.intersection.getId()));
        }
    }

    @Override
    public void setNotifyConsumer(BiConsumer<DataEntry, Integer> notifyConsumer) {
        this.notifyConsumer = notifyConsumer;
    }

    @Override
    public boolean isRunning() {
        // False before the first start and after the future is cancelled or ends.
        return this.simulationFuture != null && !this.simulationFuture.isDone();
    }

    private void simulate() {
    	if (this.simLock.tryLock()) {
    		try {
    			this.doSimulate();
    		}
    		finally {
    			this.simLock.unlock();
    		}
    	}
    	else {
    		this.logger.warning(String.format("[%s] Simulation step is currently in progress, waiting", this.intersection.getId()));
    	}
    }
    
    private void doSimulate() {
        Calendar current = GregorianCalendar.getInstance();
        TimeTableEntry tte = getEntry(current);
        // With no matching entry the step ends before any counter changes, so no data entry is
        // emitted this second.
        if (tte == null) {
            logger.warning(String.format("[%s] There is no time table for the current ScheduleMode '%s'",
            		this.intersection.getId(), current.getTimeInMillis()));
            return;
        }
        // !! current scheduler works with seconds pass, not millis !! 
        long currentSecond = current.getTimeInMillis() / 1000;
        // When lastEntry is null the two seconds are equal, the difference is zero and only the
        // current second is simulated.
        long lastSecond = this.lastEntry == null ? currentSecond : this.lastEntry.getTimeInMillis() / 1000;
        int diffSeconds = (int) (currentSecond - lastSecond);
        // Each elapsed second is simulated in order, e.g. lastSecond 100 and currentSecond 103 run
        // 101, 102 and 103.
        if (diffSeconds > 1) {
	        for (int i = 1;i <= diffSeconds; i++) {
	            this.doSimulateSecond(lastSecond + i, tte);
	        }
        }
        else {
            this.doSimulateSecond(currentSecond, tte);
        }
    }
    
    private void doSimulateSecond(long currentSecond, TimeTableEntry entry) {
        Calendar current = GregorianCalendar.getInstance();
        // The calendar is rebuilt from the whole second, so the emitted timestamp has no
        // milliseconds.
        current.setTimeInMillis(currentSecond * 1000);
        Program program = entry.getProgram();
        runProgram(program, current);
    }

    /**
     * Creates the data entry for the next cycle second of the program and
     * passes it to the notify consumer.
     * 
     * @param program
     *            the program to run
     * @param current
     *            timestamp of the simulated second
     */
    private void runProgram(Program program, Calendar current) {
        int cycleLength = program.getLength();
        // Incremented before the lookup, so a failed lookup below still uses up an index.
        int cnt = this.counter.incrementAndGet(); // isImportant as DataEntry index
        // Wraps the position and stores it back, e.g. length 60 with cycleCounter 59 gives 60 % 60
        // = 0; a length of zero throws ArithmeticException.
        int currentTx = cycleCounter.incrementAndGet() % cycleLength;
		cycleCounter.set(currentTx);
        // get signal table
        SignalTable sigTab = program.getSignalTable();
        List<CacheDataEntry> cacheDataEntry = sigTab.getCacheDataEntry();
        // find cached entry for the current tx
        cacheDataEntry = cacheDataEntry.stream().filter(de -> String.valueOf(currentTx).equals(de.getId()))
                .collect(Collectors.toList());
        // Missing or duplicate entries emit nothing, but the cycle position stays advanced.
        if (cacheDataEntry.isEmpty()) {
            logger.severe("No cached DataEntry for tx " + currentTx);
            return;
        }
        if (cacheDataEntry.size() > 1) {
            logger.severe("More than one cached DataEntry for tx " + currentTx);
            return;
        }
        CacheDataEntry cde = cacheDataEntry.get(0);
        // add all values to the new data entry
        DataEntry dataEntry = TOSDeviceFactory.eINSTANCE.createDataEntry();
        dataEntry.setIndex(cnt);
        dataEntry.setTimestamp(current.getTime());
        // Both configuration and device carry the intersection id.
        dataEntry.setConfiguration(this.intersection.getId());
        dataEntry.setDevice(this.intersection.getId());
        // The values are copied so the cached values stay in the signal table and later cycles can
        // reuse them.
        dataEntry.getValue().addAll(EcoreUtil.copyAll(cde.getValue()));
        if (notifyConsumer != null)
            notifyConsumer.accept(dataEntry, currentTx);
        else
            logger.severe("NotifyConsumer is null");
    }
    
    /**
     * Get the time table entry for a given time stamp
     * 
     * @param current
     *            timestamp for calculating the ScheduleMode and the minute of the day
     * @return TimeTableEntry or null, if no matching TTE was found
     */
    private TimeTableEntry getEntry(Calendar current) {
        TimeTable table = this.intersection.getTimeTable();
        // Saturday and Sunday use WEEKEND, every other day WORKING_DAY.
        ScheduleModeType schedMode = isWeekend(current) ? ScheduleModeType.WEEKEND : ScheduleModeType.WORKING_DAY;
        // Minute of the day, e.g. 14:30 gives 14 * 60 + 30 = 870.
        int minute = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE);
        // an entry without a time window (begin equals end) holds all day
        return table.getEntry().stream()
                .filter(tte -> schedMode.equals(tte.getMode()))
                .filter(tte -> tte.getBegin() == tte.getEnd() || (tte.getBegin() <= minute && minute < tte.getEnd()))
                .findFirst().orElse(null);
    }

    private boolean isWeekend(Calendar timestamp) {
        int weekday = timestamp.get(Calendar.DAY_OF_WEEK);
        return Calendar.SUNDAY == weekday || Calendar.SATURDAY == weekday;
    }
    
    private void handleDataEntry(DataEntry entry, Integer cycleCnt) {
        // Topic is "dataEntry/" followed by the intersection id, letting handlers subscribe per
        // device.
        String topic = String.format("dataEntry/%s", this.intersection.getId());
        Map<String, Object> properties = new HashMap<>();
        properties.put("device.dataEntry", entry);
        properties.put("device.cycleCounter", cycleCnt);
        Event event = new Event(topic, properties);
        // postEvent delivers asynchronously, so the simulation step does not wait for handlers.
        this.eventAdmin.postEvent(event);
    }
}
