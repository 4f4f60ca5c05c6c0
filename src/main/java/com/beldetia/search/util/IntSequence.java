package com.beldetia.search.util;

/**
 * A read-only sequence of ints.
 */
public interface IntSequence {
    /**
     * This interface offers access by index and a size, and no way to change values.
     */
    int get(int index);

    int size();
}
