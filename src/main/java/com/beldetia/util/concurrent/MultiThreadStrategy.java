/*
 * Turns concurrent worker results into an iterator. The reader thread buffers input, and the
 * writer thread gives each item to an idle worker and queues the resulting Future. hasNext() and
 * next() take those futures in queue order and wait on each one. The first hasNext() starts both
 * threads, and one result is prepared ahead, tracked by nextItemPrepared. A worker's failure is
 * stored and rethrown from next(). close() stops the reader, then waits for the writer.
 */
package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processing strategy used when multiple threads are used.
 *
 * @param <I> Type of items read from the iterator.
 * @param <O> Type of items stored by a task generated for an input item.
 */
class MultiThreadStrategy<I, O> implements Strategy<O> {
    
    private static final String DATA_PROCESSING_INTERRUPTED = "Data processing has been interrupted.";
    private static final String DATA_PROCESSING_FAILED = "Data processing failed.";
    private static final String INVALID_CACHE_SIZE = "Cache size must be positive.";
    private static final String INVALID_WORKER_COUNT = "At least two worker is required. "
            + "Consider using SingleThreadStrategy for single thread processing.";
    private static final String REMOVE_NOT_SUPPORTED = "Remove is not supported";
    private static final String NO_MORE_ELEMENTS = "No more elements.";
    private static final Logger LOGGER = Logger.getLogger(MultiThreadStrategy.class.getName());
    private static final int WAIT_TIME = 100;
    private O nextItem = null;
    private boolean nextItemPrepared = false;
    private boolean hasNextItem = false;
    private boolean iterationStarted = false;
    private volatile boolean iterationCancelled = false;
    private final BlockingQueue<Future<O>> outputQueue;
    private RuntimeException workerException = null;
    private final BufferedIteratorReader<I> bufferedInputReader;
    private final BufferedIteratorWriter<I, O> bufferedOutputWriter;

    MultiThreadStrategy(Iterator<I> iterator, int cacheSize, Worker<I, O>... workers) {
        assertCacheSize(cacheSize);
        assertWorkers(workers.length);
        // Capacity is the larger of the worker count and the cache size: 4 workers with a cache of
        // 1000 gives 1000.
        this.outputQueue = new LinkedBlockingQueue<Future<O>>(Math.max(workers.length, cacheSize));
        // The worker count is the reader's minimum block size, and the cache size is its maximum.
        this.bufferedInputReader = new BufferedIteratorReader<I>(iterator, workers.length, cacheSize);
        this.bufferedOutputWriter = new BufferedIteratorWriter<I, O>(bufferedInputReader, outputQueue, workers);
    }

    private static void assertCacheSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException(INVALID_CACHE_SIZE);
        }
    }

    private static void assertWorkers(int workerCount) {
        // Processor sends a single worker to SingleThreadStrategy, so this path needs at least
        // two.
        if (workerCount < 2) {
            throw new IllegalArgumentException(INVALID_WORKER_COUNT);
        }
    }

    private void prepareNext() {
        startProcessingIfNotRunning();
        doItemPreparation();
    }

    private void startProcessingIfNotRunning() {
        // Guards against starting the threads twice, since Thread.start() cannot be repeated.
        if (!iterationStarted) {
            iterationStarted = true;
            bufferedInputReader.start();
            bufferedOutputWriter.start();
        }
    }

    private void doItemPreparation() {
        // Prepares the next processed item for next()
        try {
            getNextProcessedItem();
        } catch (InterruptedException e) {
            // Restores the interrupt status cleared by the caught exception.
            Thread.currentThread().interrupt();
            this.workerException = new RuntimeException(DATA_PROCESSING_INTERRUPTED, e);
            LOGGER.log(Level.WARNING, DATA_PROCESSING_INTERRUPTED, e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                // Runtime failures are kept to be rethrown from next(); other causes are wrapped
                // and rethrown from next() as well.
                this.workerException = (RuntimeException) e.getCause();
            } else {
                this.workerException = new RuntimeException(DATA_PROCESSING_FAILED, e.getCause());
            }
            LOGGER.log(Level.INFO, DATA_PROCESSING_FAILED, e);
        } finally {
            // Runs on failure as well, so next() consumes the stored failure instead of hasNext()
            // retrying.
            nextItemPrepared = true;
        }
    }

    private void getNextProcessedItem() throws InterruptedException, ExecutionException {
        // Set before retrieval, so if get() throws, hasNext() still reports true and next()
        // reaches the stored exception.
        hasNextItem = true;
        // Polls every WAIT_TIME while the writer thread lives. The check after the loop catches a
        // result queued just before the writer exited.
        while (bufferedOutputWriter.isRunning()) {
            if (nextItemRetrievedFromQueue()) {
                return;
            }
            Thread.sleep(WAIT_TIME);
        }
        if (nextItemRetrievedFromQueue()) {
            return;
        }
        hasNextItem = false;
    }

    private boolean nextItemRetrievedFromQueue() throws InterruptedException, ExecutionException {
        if (!outputQueue.isEmpty()) {
            // Removes the head and blocks in get() until that worker finishes, which keeps results
            // in submission order.
            nextItem = outputQueue.remove().get();
            return true;
        }
        return false;
    }

    @Override
    public boolean hasNext() {
        // After close(), iteration reports no further items without touching the queues.
        if (iterationCancelled) {
            return false;
        }
        if (!nextItemPrepared) {
            prepareNext();
        }
        return hasNextItem;
    }

    @Override
    public O next() {
        if (hasNext()) {
            // Clearing the flag makes the next hasNext() prepare a fresh item.
            nextItemPrepared = false;
            // The failure is cleared before it is thrown, so a later next() goes on with the
            // following result.
            throwExceptionIfRetrieveFailed();
            return nextItem;
        } else {
            throw new NoSuchElementException(NO_MORE_ELEMENTS);
        }
    }

    private void throwExceptionIfRetrieveFailed() {
        if (workerException != null) {
            RuntimeException failure = workerException;
            workerException = null;
            throw failure;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(REMOVE_NOT_SUPPORTED);
    }

    @Override
    public void close() {
        // The reader is cancelled first because the writer's loops stop on the reader's cancelled
        // flag, which lets the join below return.
        bufferedInputReader.cancel();
        bufferedOutputWriter.cancel();
        iterationCancelled = true;
    }
}
