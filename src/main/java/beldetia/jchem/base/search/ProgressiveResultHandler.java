/*
 * Carries hits from the search to a consumer through the inherited blocking queue, and passes on
 * an error that the search sets. Each consumer read first takes its value from the queue, then
 * rethrows a recorded error wrapped in an exception.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.BlockingMolIndexEntryIDQueue;

import java.util.List;

/**
 * Progressive result handler based on a blocking queue which reports errors set during the search to the consumer.
 */
public class ProgressiveResultHandler extends BlockingMolIndexEntryIDQueue implements GeneralProgressiveResultHandler {

    private volatile boolean active;
    private volatile Throwable error;

    public ProgressiveResultHandler() {
        super();
    }


    /**
     * Starting again clears an error left from the previous run.
     */
    @Override
    public synchronized void start() {
        super.start();
        this.active = true;
        this.error = null;
    }

    @Override
    public synchronized void stop() {
        super.stop();
        this.active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public synchronized void setError(Throwable error) {
        // Only the first non-null error is kept; passing null always clears it.
        if (error == null || this.error == null) {
            this.error = error;
        }
    }


    @Override
    public synchronized IntVector getAvailableNewHitArray(int arraySize) throws DatabaseSearchException, InterruptedException {
        // The queue is read before the error check, so when an error is set the hits taken by this
        // call are dropped and the error is raised instead.
        IntVector hits = super.getAvailableNewHitArray(arraySize);
        if (error != null) {
            throw new DatabaseSearchException("Error", error);
        }
        return hits;
    }

    @Override
    public synchronized boolean hasMoreHits() throws InterruptedException {
        boolean has = super.hasMoreHits();
        if (error != null) {
            // Unlike getAvailableNewHitArray, these reads raise the error as an unchecked
            // RuntimeException.
            throw new RuntimeException("Error", error);
        }
        return has;
    }

    @Override
    public synchronized int getNextHit() throws InterruptedException {
        int i = super.getNextHit();
        if (error != null) {
            throw new RuntimeException("Error", error);
        }
        return i;
    }


    @Override
    public List<ResultContext> getAllResults() {
        return super.getAllResults();
    }

    @Override
    public void stopAbruptly() {
        this.stop();
    }
}
