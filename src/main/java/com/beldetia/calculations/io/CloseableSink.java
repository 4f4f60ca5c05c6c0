package com.beldetia.calculations.io;

import com.google.common.base.Function;

import java.io.Closeable;

/**
 * A sink that holds a resource (e.g. an output file), released by {@link #close()}; I/O
 * failures surface as IllegalStateException.
 */
public interface CloseableSink<T> extends Sink<T>, Closeable {

    /**
     * Closeable.close throws IOException. Narrowing it here lets callers close without catching a
     * checked exception.
     */
    @Override
    void close() throws IllegalStateException;

    /**
     * A sink of other elements, each converted into an element of this sink; closing it closes
     * this sink.
     */
    <U> CloseableSink<U> transform(Function<U, T> transformation);
}
