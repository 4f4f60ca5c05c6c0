package com.beldetia.search.util;

/**
 * A read-only sequence of longs.
 */
public interface LongSequence {
    /**
     * This interface offers access by index and a size, and no way to change values.
     */
    long get(int index);

    int size();
}
