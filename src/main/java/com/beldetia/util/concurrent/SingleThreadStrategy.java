package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Processing strategy for a single thread.
 *
 * @param <I> Type of items read from the iterator.
 * @param <O> Type of items stored by a task generated for an input item.
 */
class SingleThreadStrategy<I, O> implements Strategy<O> {
    private static final String NO_MORE_ELEMENTS = "No more elements.";
    private final Iterator<I> iterator;
    private final Worker<I, O> worker;
    private boolean cancelled = false;

    SingleThreadStrategy(Iterator<I> iterator, Worker<I, O> worker) {
        this.iterator = iterator;
        this.worker = worker;
    }

    @Override
    public boolean hasNext() {
        // Items are processed lazily: each call to next() runs the worker on one item in the
        // calling thread.
        return (!cancelled) && iterator.hasNext();
    }

    @Override
    public O next() {
        if (cancelled) {
            throw new NoSuchElementException(NO_MORE_ELEMENTS);
        } else {
            return worker.process(iterator.next());
        }
    }

    @Override
    public void remove() {
        if (cancelled) {
            throw new NoSuchElementException(NO_MORE_ELEMENTS);
        } else {
            iterator.remove();
        }
    }

    @Override
    public void close() {
        this.cancelled = true;
    }
}
