/*
 * Sits between a search that produces hits and a downstream result handler, applying a post-filter
 * to the hits before they reach the downstream handler. Hits are collected under this object's
 * lock into batches of 350, and each full batch is handed through a bounded queue to a filtering
 * task. That task is started on the first full batch; it runs PostFilterer on each batch with the
 * filter query and forwards the surviving entries to the delegate. stop() flushes the last partial
 * batch, sends a sentinel list and waits on a latch until the task finishes, while stopAbruptly()
 * cancels the task and raises the shared stop flag. Retrieval calls go straight to the delegate,
 * so consumers only ever see filtered hits.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.base.search.filter.PostFilterer;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.InterruptSQLHandler;
import beldetia.util.BlockingMolIndexEntryIDQueue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.GuardedBy;

public class FilteringProgressiveResultHandler implements GeneralProgressiveResultHandler {
	
	private static final Logger logger = Logger.getLogger(FilteringProgressiveResultHandler.class.getName());
    /**
     * A batch is queued once the collector holds this many entries; for example, the 350th add
     * queues the list and the 351st entry starts a fresh one.
     */
    private static final int FILTERING_BATCH_SIZE = 350;
    /**
     * Sentinel that ends the filtering loop; it is compared by identity, so only this instance
     * stops the loop, and an ordinary empty batch does not.
     */
    private static final List<ResultContext> POISON_LIST = new LinkedList<ResultContext>();

    private FilteringDBParams filteringDBParams;
    private String filterQueryString = null;
    /**
     * Replaced by setParameters with a flag shared with the caller; stopAbruptly sets it, and both
     * the filtering loop and PostFilterer read it.
     */
    private AtomicBoolean isStopRequested = new AtomicBoolean(false);
    /**
     * Starts at count zero, so an await returns at once when no filtering task was ever created; a
     * count-one latch replaces it each time a task starts.
     */
    private CountDownLatch filteringDoneSignal = new CountDownLatch(0);
    /**
     * Volatile because the filtering task's finally block clears it while search-side threads read
     * it.
     */
    private volatile boolean isFilteringThreadRunning;
    
    @GuardedBy("this")
    private List<ResultContext> collectorList = new LinkedList<ResultContext>();
    /**
     * Bounded queue of collected batches waiting for the filtering thread;
     * the search thread waits when it is full.
     */
    private BlockingQueue<List<ResultContext>> filterFeederQueue = 
            new ArrayBlockingQueue<List<ResultContext>>(1000);
    
    private GeneralProgressiveResultHandler delegate = 
            new ProgressiveResultHandler();
    
    private Future<?> filterer;

    /**
     * The assertion states the precondition that a non-null filter query comes with a usable
     * connection. The filtering task reads these fields when it runs, so they are set before
     * batches are queued.
     */
    public void setParameters(String filterQueryString, AtomicBoolean isStopRequested, FilteringDBParams filteringDBParams) {
        this.filterQueryString = filterQueryString;
        this.isStopRequested = isStopRequested;
        this.filteringDBParams = filteringDBParams;
        // If query string != null, then connection != null
        assert filterQueryString == null || filteringDBParams.connectionHandler.getConnection() != null;
    }

    public FilteringProgressiveResultHandler(GeneralProgressiveResultHandler progressiveResultHandler) {
        this.delegate = progressiveResultHandler;
    }

    @Override
    public void setError(Throwable error) {
        // The error is recorded on the delegate before stopping, so consumers can see it.
        delegate.setError(error);
        stopAbruptly();
    }

    @Override
    public void stopAbruptly() {
        logger.finer("stop received at result handler");
        // Cancels only a live task; counting the latch down releases a stop() already waiting,
        // even if the cancelled task never reaches its finally block.
        if (filterer != null && !filterer.isDone() && isFilteringThreadRunning) {
            filterer.cancel(true);
            filteringDoneSignal.countDown();
        }
        isStopRequested.set(true);
    }

    @Override
    public synchronized void stop() {
        // An inactive delegate has nothing left to receive, so the remaining batch is not flushed.
        if (!delegate.isActive()) {
            delegate.stop();
            return;
        }
        try {
            // A threshold of 1 queues any non-empty partial batch; an empty collector is not
            // queued.
            putCollectorListToFilteringFeeder(1);
            if (isFilteringThreadRunning) {
                putPoisonToFilterFeeder();
                filteringDoneSignal.await();
            }
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown unchecked as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        } finally {
            delegate.stop();
            isFilteringThreadRunning = false;
        }
    }

    private void putPoisonToFilterFeeder() throws InterruptedException {
        // A threshold of 0 means the sentinel is always offered, even though it is empty.
        // Afterwards the collector is replaced with a new list, so the sentinel itself never
        // receives entries.
        collectorList = POISON_LIST;
        putCollectorListToFilteringFeeder(0);
    }

    @Override
    public synchronized void add(ResultContext entry) throws InterruptedException {
        collectorList.add(entry);
        putCollectorListToFilteringFeeder(FILTERING_BATCH_SIZE);
    }

    private synchronized void putCollectorListToFilteringFeeder(int filteringBatchSize) throws InterruptedException {
        if (collectorList.size() >= filteringBatchSize) {
            // The new latch is created before the task is submitted, so the task's countDown
            // always lands on the latch that stop() waits on.
            if (!isFilteringThreadRunning) {
                filteringDoneSignal = new CountDownLatch(1);
                filterer = createFilteringThread();
                isFilteringThreadRunning = true;
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("queue size: " + filterFeederQueue.size());
            }
            // If the queue stays full for ten minutes the offer returns false and the search is
            // ended with an error.
            if (!filterFeederQueue.offer(collectorList, 10, TimeUnit.MINUTES)) {
                setError(new IllegalStateException("Filtering queue stayed full; a batch of hits could not be queued"));
            }
            // The queued list now belongs to the filtering task, so later entries go into a new
            // list.
            collectorList = new LinkedList<ResultContext>();
        }
    }

    @Override
    public boolean isActive() {
        return delegate.isActive();
    }

    @Override
    public synchronized void add(int cdId, byte[] extraInformation) throws InterruptedException {
        // Wraps the id and extra bytes into a ResultContext and goes through the batching path.
        add(BlockingMolIndexEntryIDQueue.createResultContext(cdId, extraInformation));
    }

    @Override
    public void start() {
        delegate.start();
    }

    /**
     * Create filtering thread.
     */
    public Future<?> createFilteringThread() {
        Runnable filteringRunnable = createFilteringRunnable();
        return MolSetSearch.ABAS_EXECUTOR.submit(filteringRunnable);
    }
    
    public Runnable createFilteringRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                logger.finer("filtering thread started");
                Callable<Void> callable = new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        List<ResultContext> currentList;
                        // Batches are taken in queue order until the sentinel arrives, with each
                        // poll waiting up to ten minutes.
                        while ((currentList = filterFeederQueue.poll(10, TimeUnit.MINUTES)) != POISON_LIST) {
                            List<ResultContext> filteredList = new ArrayList<ResultContext>();
                            // Surviving entries are written into filteredList, which is then
                            // forwarded in order.
                            PostFilterer.doPostFilter(currentList, filteredList, filterQueryString, isStopRequested, filteringDBParams, null);
                            for (ResultContext entry : filteredList) {
                                delegate.add(entry);
                            }
                            // Stop filtering early when a stop is requested
                            if (isStopRequested.get()) {
                                break;
                            }
                        }

                        return null;
                    }
                };
                try {
                    // The callable is wrapped by InterruptSQLHandler under the name "filtering
                    // thread" and invoked synchronously on this task's thread.
                    InterruptSQLHandler.INSTANCE.addInterruptHandling(callable, "filtering thread").call();
                } catch (Exception e) {
                    // setError also raises the stop flag through stopAbruptly.
                    setError(e);
                    return;
                } finally {
                    // These run on every exit path: the latch is released, the flag is cleared so
                    // the next full batch starts a new task, and leftover batches are discarded.
                    delegate.stop();
                    filteringDoneSignal.countDown();
                    isFilteringThreadRunning = false;
                    filterFeederQueue.clear();
                }
            }
        };
    }

    @Override
    public int getNextHit() throws InterruptedException {
        // This and the following retrieval methods only forward, so their results reflect hits the
        // filtering task has already passed on.
        return delegate.getNextHit();
    }

    @Override
    public boolean hasMoreHits() throws InterruptedException {
        return delegate.hasMoreHits();
    }

    @Override
    public int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException {
        return delegate.getAvailableNewHits(arraySize);
    }

    @Override
    public List<byte[]> getAvailableNewExtraInformationArray(int arraySize) throws DatabaseSearchException, InterruptedException {
        return delegate.getAvailableNewExtraInformationArray(arraySize);
    }

    @Override
    public List<ResultContext> getAllResults() {
        return delegate.getAllResults();
    }
}
