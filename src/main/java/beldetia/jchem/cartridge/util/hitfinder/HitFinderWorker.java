/*
 * Pulls inputs from a shared producer until it returns null or the worker is cancelled, tests each
 * target with its hit finder, and pushes the cd_id and rowid of every hit into the shared queue. A
 * HitException either aborts the worker or is recorded as an error record and counted as a miss,
 * depending on haltOnError. When the "-stat" logger is enabled at FINER, the time spent fetching
 * input and testing hits is measured per record. Only the slowest and fastest times are kept,
 * together with the record id, and they are logged once the loop ends.
 */
package beldetia.jchem.cartridge.util.hitfinder;

import beldetia.util.BlockingMolIndexEntryIDQueue;
import beldetia.util.concurrent.worker.Worker;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HitFinderWorker extends Worker<Void> {
    private static final Logger logger = Logger.getLogger(HitFinderWorker.class.getName());
    private static final Logger statLogger = Logger.getLogger(HitFinderWorker.class.getName() + "-stat");
    private static final Level statLoggerLevel = Level.FINER;
    
    private HitFinderInputProducer<HitStructure> inputProducer;
    private HitFinder<HitStructure> hitFinder;
    private BlockingMolIndexEntryIDQueue hitArray;
    private boolean haltOnError;
    private long processedCount;
    private long hitCount;
    private Stats stats = new Stats();
    
    public HitFinderWorker(HitFinderInputProducer<HitStructure> inputProducer, HitFinder<HitStructure> hitFinder,
            BlockingMolIndexEntryIDQueue hitArray, boolean haltOnError) {
        this.inputProducer = inputProducer;
        this.hitFinder = hitFinder;
        this.hitArray = hitArray;
        this.haltOnError = haltOnError;
    }

    @Override
    protected Void work() throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Started");
        }
        // The loop stops on a null input or on cancellation; the cancel check runs only after an
        // input has been fetched, so one extra input may be consumed and then dropped.
        for (HitFinderInput<HitStructure> input = getNextInput(); input != null && !isCancelled(); input = getNextInput()) {
            if (isHit(input)) {
                hitArray.add(input.cdId, input.rowid);
                hitCount++;
            }
            // Counts every input examined, hit or not, for the finish log line.
            processedCount++;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Finished (processedCount=" + processedCount + ", hitCount=" + hitCount + ")");
        }
        if (statLogger.isLoggable(statLoggerLevel)) {
            statLogger.log(statLoggerLevel, stats.toString());
        }
        return null;
    }

    private HitFinderInput<HitStructure> getNextInput() throws Exception {
        if (statLogger.isLoggable(statLoggerLevel)) {
            stats.getInput.start();
        }
        HitFinderInput<HitStructure> input = inputProducer.getNextInput();
        if (statLogger.isLoggable(statLoggerLevel)) {
            if (input == null) {
                // -1 marks the end-of-input fetch, since there is no cd_id to attach.
                stats.getInput.stop(-1);
            } else {
                stats.getInput.stop(input.cdId);
            }
        }
        return input;
    }

    private boolean isHit(HitFinderInput<HitStructure> input) throws Exception {
        boolean isHit;
        if (statLogger.isLoggable(statLoggerLevel)) {
            stats.hitFinder.start();
        }

        try {
            isHit = hitFinder.yieldsHit(input.target);
        } catch (HitException he) {
            // With haltOnError the exception leaves work() and stops this worker; the timing below
            // is then skipped for this input.
            if (haltOnError) {
                throw he;
            } else {
                isHit = false;
                // No partial message is passed; the record only carries the cd_id of the failing
                // input.
                he.createErrorRecord(null, input.cdId);
            }
        }
        
        if (statLogger.isLoggable(statLoggerLevel)) {
            stats.hitFinder.stop(input.cdId);
        }
        
        return isHit;
    }
    
    private static class Stats {
        private MinMaxMonitor getInput = new MinMaxMonitor();
        private MinMaxMonitor hitFinder = new MinMaxMonitor();
        
        @Override
        public String toString() {
            return "getInput=[" + getInput + "], " + 
                    "hitFinder=[" + hitFinder + "]";  
        }
    }
    
    private static class MinMaxMonitor {
        private int minId;
        /**
         * Starts at Long.MAX_VALUE so the first measured time always becomes the minimum.
         */
        private long min = Long.MAX_VALUE;
        private int maxId;
        /**
         * Starts at 0, so a run whose every time is 0 ms leaves max at 0 and maxId at 0.
         */
        private long max;
        private Timer t = new Timer();
        
        void start() {
            t.start();
        }
        
        void stop(int id) {
            long time = t.stop();
            // Both checks run independently; for times 5, 2, 9 ms, min ends at 2 and max at 9,
            // each with the id passed alongside.
            if (time < min) {
                min = time;
                minId = id;
            } 
            if (time > max) {
                max = time;
                maxId = id;
            }
        }
        
        @Override
        public String toString() {
            return "min=" + min + " @" + minId + ", "+  
                    "max=" + max + " @" + maxId;
        }
    }
    
    /**
     * Wall-clock millisecond stopwatch; one instance per monitor, so start/stop pairs must not
     * overlap.
     */
    private static class Timer {
        long start;
        
        public void start() {
            start = System.currentTimeMillis();
        }
        
        public long stop() {
            long end = System.currentTimeMillis();
            return end - start;
        }
    }
    
}
