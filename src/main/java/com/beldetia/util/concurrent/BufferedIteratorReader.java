/*
 * A background thread copies items from the iterator into a bounded staging queue and hands them
 * on in blocks to a second bounded queue, which a consumer empties through drainTo. start()
 * launches the thread, and cancel() sets a flag that every loop checks, then waits for the thread
 * to end. A block moves only when enough items are staged and the whole block fits. Once the
 * iterator is exhausted, leftover staged items move as space frees up.
 */
package com.beldetia.util.concurrent;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffers data read from an iterator for a writer.
 *
 * @param <T> Type of items read from the iterator.
 */
class BufferedIteratorReader<T> {

    private static final int WAIT_TIME = 100;
    private static final String DATA_READ_INTERRUPTED = "Data reading has been interrupted.";
    private static final Logger LOGGER = Logger.getLogger(BufferedIteratorReader.class.getName());
    private final Iterator<T> iterator;
    private final BlockingQueue<T> temporaryBuffer;
    private final BlockingQueue<T> iteratorCache;
    private final int minBlockSize;
    private final int maxBlockSize;
    private volatile boolean cancelled = false;
    private final Thread readerThread;

    BufferedIteratorReader(Iterator<T> iterator, int minBlockSize, int maxBlockSize) {
        this.readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readDataToIteratorCache();
                } catch (InterruptedException e) {
                    LOGGER.log(Level.WARNING, DATA_READ_INTERRUPTED, e);
                }
            }
        });
        this.iterator = iterator;
        this.minBlockSize = minBlockSize;
        this.maxBlockSize = maxBlockSize;
        // Both queues get the larger of the two sizes. With 4 workers and a cache of 1000 (as
        // MultiThreadStrategy passes them), each queue holds 1000.
        this.temporaryBuffer = new LinkedBlockingQueue<T>(Math.max(minBlockSize, maxBlockSize));
        this.iteratorCache = new LinkedBlockingQueue<T>(Math.max(minBlockSize, maxBlockSize));
    }

    void start() {
        readerThread.start();
    }

    /**
     * Sets the flag first so the reader loops exit, then joins the thread.
     */
    synchronized void cancel() {
        cancelled = true;
        try {
            readerThread.join();
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, DATA_READ_INTERRUPTED, e);
        }
    }

    boolean isRunning() {
        // Stays true after the thread ends while cached items remain, so a consumer keeps draining
        // the tail.
        return readerThread.isAlive() || !iteratorCache.isEmpty();
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    int drainTo(final Collection<T> collection, final int maxElements) {
        return iteratorCache.drainTo(collection, maxElements);
    }

    int getMaxBlockSize() {
        return maxBlockSize;
    }

    private void readDataToIteratorCache() throws InterruptedException {
        while (!cancelled && iterator.hasNext()) {
            addToBufferOrWait();
            drainBufferIfPossible();
        }
        drainRemainingBufferItems();
    }

    private void addToBufferOrWait() throws InterruptedException {
        if (temporaryBuffer.remainingCapacity() > 0) {
            addItemToBuffer();
        } else {
            Thread.sleep(WAIT_TIME);
        }
    }

    private void addItemToBuffer() throws InterruptedException {
        T item = iterator.next();
        // The item has already been taken from the iterator, so this retries until the queue
        // accepts it; if cancelled meanwhile, the item is never buffered.
        while (!cancelled && !temporaryBuffer.offer(item, WAIT_TIME, TimeUnit.MILLISECONDS)) {
            Thread.sleep(WAIT_TIME);
        }
    }

    private void drainBufferIfPossible() {
        // drainTo without a limit adds to a bounded queue, so the whole staged block must fit
        // first. With minBlockSize 2 and 3 staged items, the block moves if the cache has 5 free
        // slots but waits if it has 2.
        if (temporaryBuffer.size() >= minBlockSize && temporaryBuffer.size() <= iteratorCache.remainingCapacity()) {
            temporaryBuffer.drainTo(iteratorCache);
        }
    }

    private void drainRemainingBufferItems() {
        while (!cancelled && !temporaryBuffer.isEmpty()) {
            // Limited to the free space in the cache, this loops until the consumer frees room or
            // the reader is cancelled.
            temporaryBuffer.drainTo(iteratorCache, iteratorCache.remainingCapacity());
        }
    }
}
