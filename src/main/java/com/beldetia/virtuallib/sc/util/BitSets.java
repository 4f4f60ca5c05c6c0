package com.beldetia.virtuallib.sc.util;

import com.google.common.collect.AbstractIterator;

import java.util.BitSet;
import java.util.Iterator;

/*
   BitSets utility functions
 */
public final class BitSets {

    private BitSets() {
    }

    /**
     * Create bit sets from an array of int values.
     *
     * @param ints Integers.
     * @return Bit set containing the given integers.
     */
    public static BitSet of(int[] ints) {
        final BitSet ret = new BitSet();
        for (int i : ints) {
            ret.set(i);
        }
        return ret;
    }

    public static BitSet intersection(BitSet a, BitSet b) {
        // Works on a clone so neither argument is changed.
        final BitSet ac = (BitSet) a.clone();
        ac.and(b);
        return ac;
    }

    /**
     * Iterate over a bit set.
     *
     * @param b The bit set.
     * @return An iterator over the set bits.
     */
    public static Iterator<Integer> iterateBits(final BitSet b) {
        // Gives the set bits in ascending order without copying them; changes to the bit set
        // during iteration are seen by the iterator.
        return new AbstractIterator<Integer>() {

            private int p = b.nextSetBit(0);

            @Override
            protected Integer computeNext() {
                if (p < 0) {
                    return endOfData();
                }
                final int ret = p;
                p = b.nextSetBit(p + 1);
                return ret;
            }
        };
    }

    /**
     * Each call to iterator() starts a new walk, so the result can be looped over more than once.
     */
    public static Iterable<Integer> iterate(final BitSet b) {
        return new Iterable<Integer>() {
            @Override
            public Iterator<Integer> iterator() {
                return iterateBits(b);
            }
        };
    }

}
