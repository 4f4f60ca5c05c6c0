package com.beldetia.calculations.io;

/**
 * Destination that accepts elements one by one.
 */
public interface Sink<T> {

    /**
     * Writes an element to the sink.
     */
    void put(T item) throws IllegalStateException;

}
