package com.beldetia.overlap.concurrent;

/**
 * Process result
 */
public interface ResultHandler<S,T> {

    /**
     * Process result. Can throw custom exeptions
     * @param index index of source unit/input unit relative to the input
     * @param source corresponding source for the found result
     * @param result result
     * @return The count of units passed to it. Must be at least 1.
     */
    long result(int index, S source, T result);
}
