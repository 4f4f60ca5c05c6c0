package com.beldetia.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * Processes a single piece of data read from an input iterator or data read from the previous
 * data processing {@link Worker}.
 *
 * @param <I> Type of items read from the iterator.
 * @param <O> Type of items processed by the worker.
 */
public abstract class Worker<I, O> implements Callable<O> {

    private I input = null;
    private BlockingQueue<Worker<I, O>> workerPool = null;
    private boolean initialized = false;

    /**
     * Processes an input item. This method is called by the {@link #call()} method.
     *
     * @param input An input item.
     * @return The output item.
     */
    public abstract O process(I input);

    @Override
    public final O call() {
        // Each prepare allows exactly one call; the flag is cleared before processing, so a second
        // call fails.
        if (!initialized) {
            throw new IllegalStateException("Worker has not been prepared.");
        }
        initialized = false;
        try {
            return process(input);
        } finally {
            // The worker rejoins the pool even when process throws, so a failed item does not
            // starve the writer of workers.
            if (workerPool != null) {
                workerPool.add(this);
            }
        }
    }

    /**
     * Prepares the worker for processing an item.
     *
     * @param input An input item.
     * @param pool The pool of new workers.
     * @return The worker.
     */
    public Worker<I, O> prepare(I input, BlockingQueue<Worker<I, O>> pool) {
        this.input = input;
        this.workerPool = pool;
        initialized = true;
        return this;
    }
}
