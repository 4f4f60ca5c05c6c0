package com.beldetia.util.concurrent;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Defines an object that controls the behaviour of a {@link Processor} object.
 *
 * @param <T> Type of items stored by a task generated for an input item.
 */
interface Strategy<T> extends Iterator<T>, Closeable {

    /**
     * Cancels the processing jobs. No more data is read from the iterator, and data is no longer returned.
     */
    @Override
    void close();
}
