/*
 * Mutable integer set: add elements, then take an IntListSet with build or an independent copy
 * with duplicate.
 */
package com.beldetia.virtuallib.sc.util;

/**
 * Builder of {@link IntListSet}.
 */
public interface IntListSetBuilder extends IntListSet {
    IntListSetBuilder add(int i);

    IntListSetBuilder addAll(int[] i);

    IntListSetBuilder addAll(IntListSet i);

    IntListSet build();

    IntListSetBuilder duplicate();
}
