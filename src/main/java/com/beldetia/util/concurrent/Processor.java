package com.beldetia.util.concurrent;

import java.util.Iterator;

/**
 * Entry point for processing input data using one or more {@link Worker} objects in a multi-threaded fashion,
 * or perform a single-threaded processing when there is only one worker specified.
 *
 * @param <I> Type of items read from the iterator.
 * @param <O> Type of items stored by a task generated for an input item.
 */
public class Processor<I, O> implements Iterator<O> {

    public static final int DEFAULT_CACHE_SIZE = 1000;
    private final Strategy<O> strategy;

    /**
     * Runs a processing job using the defined parameters and the default input cache size.
     *
     * @param iterator Input iterator.
     * @param workers Workers used for processing.
     */
    public Processor(Iterator<I> iterator, Worker<I, O>... workers) {
        this(iterator, DEFAULT_CACHE_SIZE, workers);
    }

    /**
     * Runs a processing job using the defined parameters and input cache size.
     *
     * @param iterator Input iterator.
     * @param cacheSize The maximum number of items to be cached.
     * @param workers Workers used for processing.
     */
    public Processor(Iterator<I> iterator, int cacheSize, Worker<I, O>... workers) {
        // A single worker runs in the caller's thread, since the multi-thread strategy requires at
        // least two.
        if (workers.length == 0) {
            throw new IllegalArgumentException("No workers specified.");
        } else if (workers.length > 1) {
            this.strategy = new MultiThreadStrategy<I, O>(iterator, cacheSize, workers);
        } else {
            this.strategy = new SingleThreadStrategy<I, O>(iterator, workers[0]);
        }
    }

    @Override
    public boolean hasNext() {
        return strategy.hasNext();
    }

    @Override
    public O next() {
        return strategy.next();
    }

    @Override
    public void remove() {
        strategy.remove();
    }

    /**
     * Cancels the processing jobs. No more data is read from the iterator, and data is no longer returned.
     */
    public void cancel() {
        // After cancellation, hasNext() returns false. In multi-thread mode this blocks until both
        // background threads exit.
        strategy.close();
    }

    @Override
    protected void finalize() throws Throwable {
        // This stops background threads if the processor is discarded without being cancelled.
        cancel();
        super.finalize();
    }
}
