/*
 * Keeps an integer set in two structures at once: an ArrayList records the order elements arrived
 * in, and a BitSet mirrors membership for constant-time lookups and bitwise operations. Both add
 * and addAll go through add, which keeps the two in step by refusing duplicates. Iteration, get,
 * indexOf, getFirst, equals and hashCode follow insertion order, while ascending, max and the bit
 * operations follow the BitSet. Many operations that return a new set first build an IntListSet
 * from the list and delegate to it.
 */
package com.beldetia.virtuallib.sc.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implementation of {@link IntListSetBuilder}.
 * This is not immutable and uses both {@link BitSet} and {@link List} to have efficient operations on both.
 */
final class IntListSetBuilderImpl implements IntListSetBuilder {

    /**
     * The primary storage.
     */
    private final List<Integer> ints;

    /**
     * Bit set for efficient lookups and add all operations.
     */
    private final BitSet bits;

    IntListSetBuilderImpl() {
        this.ints = new ArrayList<>();
        this.bits = new BitSet();
    }

    /**
     * Clones the given bit set so later changes to it do not leak in, and fills the list in
     * ascending bit order, which becomes the iteration order.
     */
    IntListSetBuilderImpl(BitSet b) {
        this.bits = (BitSet) b.clone();
        this.ints = new ArrayList<>(b.cardinality());
        for (int i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(i + 1)) {
            ints.add(i);
        }
    }

    /**
     * Takes both structures without copying; callers must pass a list and bit set holding the same
     * elements that nothing else refers to.
     */
    private IntListSetBuilderImpl(List<Integer> ints, BitSet bits) {
        this.ints = ints;
        this.bits = bits;
    }

    @Override
    public IntListSetBuilder add(int i) {
        // Duplicates are ignored, so each value appears once in the list; a negative value makes
        // BitSet.get throw IndexOutOfBoundsException before anything changes.
        if (bits.get(i)) {
            return this;
        }
        // Bit and list must always change together, or contains and iteration would disagree.
        bits.set(i);
        ints.add(i);
        return this;
    }

    @Override
    public IntListSetBuilder addAll(int[] i) {
        for (int j : i) {
            add(j);
        }
        return this;
    }

    @Override
    public IntListSetBuilder addAll(IntListSet i) {
        for (int j : i) {
            add(j);
        }
        return this;
    }

    @Override
    public IntListSet build() {
        // Passes the insertion-ordered list, not the bit set, to IntListSets.of.
        return IntListSets.of(ints);
    }

    @Override
    public boolean contains(int i) {
        return bits.get(i);
    }

    @Override
    public boolean containsAll(final int[] elements) {
        for (final int i : elements) {
            if (!bits.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size() {
        return ints.size();
    }

    @Override
    public boolean isEmpty() {
        return ints.isEmpty();
    }

    @Override
    public Iterator<Integer> iterator() {
        return ints.iterator();
    }

    @Override
    public void andNotTo(BitSet b) {
        b.andNot(bits);
    }

    @Override
    public IntListSet without(IntListSet other) {
        // Like the other set-producing methods here, this builds an IntListSet first on every call
        // and delegates to it.
        return build().without(other);
    }

    @Override
    public int hashCode() {
        // Hashes the list, so the hash depends on insertion order, just as equals does.
        return ints.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntListSet)) {
            return false;
        }
        IntListSet other = (IntListSet) obj;
        if (other.size() != size()) {
            return false;
        }
        // Compares in iteration order, so a builder that got 2 then 1 is not equal to one that got
        // 1 then 2; equalElements ignores order.
        Iterator<Integer> tit = iterator();
        Iterator<Integer> oit = other.iterator();
        for (; ; ) {
            if (!tit.hasNext() && !oit.hasNext()) {
                return true; //Both returned their last value
            }
            // Sizes matched above, so iterators ending at different times mean a set changed
            // during the comparison.
            if (tit.hasNext() != oit.hasNext()) {
                throw new ConcurrentModificationException();
            }
            if (!tit.next().equals(oit.next())) {
                return false;
            }
        }
    }

    @Override
    public String toString() {
        return ints.toString();
    }

    @Override
    public boolean intersects(BitSet other) {
        return bits.intersects(other);
    }

    @Override
    public boolean intersects(IntListSet other) {
        // Hands this builder's bit set to the other set, which then runs its own intersection
        // test.
        return other.intersects(bits);
    }

    @Override
    public boolean intersects(final int[] other) {
        for (final int i : other) {
            if (bits.get(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getFirst() {
        // Returns the first value added, not the smallest; on an empty builder ArrayList.get
        // throws IndexOutOfBoundsException.
        return ints.get(0);
    }

    @Override
    public IntListSet without(int value) {
        return build().without(value);
    }

    @Override
    public BitSet toBitSet() {
        // Returns a clone, so the caller cannot change the bits without the list changing too.
        return (BitSet) bits.clone();
    }

    @Override
    public int indexOf(int of) {
        // Linear scan for the position in insertion order; after adding 7, 3, 5, indexOf(3) is 1.
        for (int i = 0; i < ints.size(); i++) {
            if (of == ints.get(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IntListSet lookupMultiple(IntListSet indices) {
        return build().lookupMultiple(indices);
    }

    @Override
    public IntListSet ascending() {
        // Built from the bit set, whose set bits run in ascending order, so adding 7, 3, 5 yields
        // 3, 5, 7.
        return IntListSets.of(bits);
    }

    @Override
    public IntListSetBuilder duplicate() {
        // Copies both structures so the duplicate and this builder can change independently.
        final List<Integer> i = new ArrayList<>(ints);
        final BitSet b = (BitSet) bits.clone();
        return new IntListSetBuilderImpl(i, b);
    }

    public int[] toIntArray() {
        final int[] ret = new int[ints.size()];
        int p = 0;
        for (int i : ints) {
            ret[p++] = i;
        }
        return ret;
    }

    @Override
    public void andTo(BitSet b) {
        b.and(bits);
    }

    @Override
    public IntListSet intersection(IntListSet items) {
        return build().intersection(items);
    }

    @Override
    public IntListSet intersection(int[] items) {
        return build().intersection(items);
    }

    @Override
    public int get(final int index) {
        return ints.get(index);
    }

    @Override
    public IntListSet append(IntListSet sorted) {
        return build().append(sorted);
    }

    @Override
    public void orTo(BitSet b) {
        b.or(bits);
    }

    @Override
    public void copyIntsTo(int[] targetArray, int startPos) {
        // Target must have room for size() values from startPos, otherwise
        // ArrayIndexOutOfBoundsException is thrown after earlier values are written.
        int p = startPos;
        for (int i : ints) {
            targetArray[p++] = i;
        }
    }

    @Override
    public void checkNoIntersection(IntListSet other, String messagePrefix) {
        // The exception message lists the common elements after the prefix.
        if (intersects(other)) {
            throw new IllegalArgumentException(messagePrefix + " " + intersection(other));
        }
    }

    @Override
    public int smallestMissingItem(int beginIndex) {
        // For elements {0, 1, 3} and beginIndex 0 this returns 2; the result can lie past every
        // element.
        return bits.nextClearBit(beginIndex);
    }

    @Override
    public int smallestPresentItem(int beginIndex) {
        // Returns -1 when no element is at or after beginIndex.
        return bits.nextSetBit(beginIndex);
    }

    @Override
    public Iterator<Integer> iterateMissings(int size) {
        return IntListSets.iterateMissing(this, size);
    }

    @Override
    public boolean bitSetEquals(BitSet ints) {
        return bits.equals(ints);
    }

    @Override
    public boolean equalElements(IntListSet ints) {
        // Order-independent, because only the bit sets are compared.
        return ints.bitSetEquals(bits);
    }

    @Override
    public int max() {
        if (bits.isEmpty()) {
            throw new NoSuchElementException("Empty");
        }
        // BitSet.length is the highest set bit plus one, so for {2, 5} it is 6 and the result is 5.
        return bits.length() - 1;
    }

    @Override
    public int maxOr(int valueForEmpty) {
        // Same as max, but an empty set yields the given fallback instead of an exception.
        return bits.isEmpty() ? valueForEmpty : bits.length() - 1;
    }

    @Override
    public boolean containsAll(final BitSet elements) {
        return build().containsAll(elements);
    }

    @Override
    public boolean containsAll(final IntListSet elements) {
        return build().containsAll(elements);
    }

}
