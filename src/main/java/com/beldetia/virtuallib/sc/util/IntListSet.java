package com.beldetia.virtuallib.sc.util;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Iterator;

/**
 * A set of integers.
 * {@link IntListSetBuilder} is the mutable variant used to build such sets.
 * Elements are returned by iteration in a well defined and repeatable order.
 */
public interface IntListSet extends Serializable, Iterable<Integer> {


    /**
     * Check if the set contains the give element.
     *
     * @param atomIndex The element to check for.
     * @return True if the given value is contained.
     */
    boolean contains(int atomIndex);


    /**
     * Check if the set contains all of the given values.
     *
     * @param elements The elementes to check for.
     * @return True if the given elements are all contained in this list.
     */
    boolean containsAll(int[] elements);

    boolean containsAll(IntListSet elements);

    boolean containsAll(BitSet elements);


    /**
     * Size of this list.
     *
     * @return The number of elements in this list.
     */
    int size();

    /**
     * Check if this int list is empty.
     *
     * @return Whether this int list has no elements.
     */
    boolean isEmpty();

    /**
     * Clear the elements of this set from the given bit set.
     *
     * @param items Bit set to modify in place.
     */
    void andNotTo(BitSet items);

    /**
     * Create a copy of this list where the given items are removed.
     * Missing elements are unaffected.
     *
     * @param items Items to remove.
     * @return A new set without the given items.
     */
    IntListSet without(IntListSet items);

    /**
     * Check if there is any intersection between this set and the provided bit set.
     *
     * @param other Other set.
     * @return True if this list and the other set have at least one common element.
     */
    boolean intersects(BitSet other);

    /**
     * Check if there is any intersection between this set and the provided set.
     *
     * @param other Other set.
     * @return True if this list and the other set have at least one common element.
     */
    boolean intersects(IntListSet other);

    boolean intersects(int[] other);


    /**
     * Get the first integer, use it when you expect this to have just a single element.
     *
     * @return The first int of this list.
     */
    int getFirst();

    /**
     * Get the i-th int.
     *
     * @param index The position in the set.
     * @return The i-th int. No bound checking, use IOOBE.
     */
    int get(int index);


    /**
     * Max item in the set.
     * @return Max item, or {@link java.util.NoSuchElementException} if the set is empty
     */
    int max();

    /**
     * Same value as max(), but returns valueForEmpty instead of throwing on an empty set.
     */
    int maxOr(int valueForEmpty);

    /**
     * Remove the single given element.
     * Missing element is unaffected.
     *
     * @param element The element to remove.
     * @return A new object.
     */
    IntListSet without(int element);

    BitSet toBitSet();

    int[] toIntArray();

    /**
     * Find the position of the given value in this set.
     *
     * @param of The value to look for.
     * @return The position of the value, or -1 if it is missing.
     */
    int indexOf(int of);

    /**
     * Look up the positions of the given values in this set.
     *
     * @param indices The values to look up.
     * @return The positions of the values.
     */
    IntListSet lookupMultiple(IntListSet indices);

    /**
     * Returns the same elements sorted from smallest to largest.
     */
    IntListSet ascending();

    IntListSet intersection(int[] items);

    IntListSet intersection(IntListSet items);


    /**
     * Append the given items to this set.
     *
     * @param sorted The items to append.
     * @return A new int list.
     */
    IntListSet append(IntListSet sorted);

    /**
     * In place `b &= this`.
     *
     * @param b Bit set to modify.
     */
    void andTo(BitSet b);

    /**
     * In-place `b |= this`.
     *
     * @param b Bit set to modify.
     */
    void orTo(BitSet b);

    void copyIntsTo(int[] targetArray, int startPos);

    /**
     * Checks that this list and the given list has no common element.
     *
     * @param other         The other int list.
     * @param messagePrefix Prefix to use in the exception message.
     * @throws IllegalArgumentException If there is a common element.
     */
    void checkNoIntersection(IntListSet other, String messagePrefix);

    /**
     * Get the smallest number from the given region which is not an element of this set.
     *
     * @param beginIndex The first index to consider.
     * @return The smallest missing natural number.
     */
    int smallestMissingItem(int beginIndex);

    /**
     * Get the smallest number from the given region which is an element of this set.
     *
     * @param beginIndex The first index to consider.
     * @return The smallest present natural number.
     */
    int smallestPresentItem(int beginIndex);

    /**
     * Iterate over the int indices missing from this set up to the given limit.
     *
     * @param size The limit of the iteration.
     * @return An iterator over the missings of this int list set.
     */
    Iterator<Integer> iterateMissings(final int size);

    /**
     * Check if this set has exactly the elements of the given bit set.
     *
     * @param bits The other set as BitSet.
     * @return True if the elements are the same.
     */
    boolean bitSetEquals(BitSet bits);


    /**
     * Check if this int list returns the same ints as the input int list.
     * The order of the elements doesnt matter but they have to be the identical in value.
     *
     * @param ints The other int list.
     * @return True if both lists have the same elements.
     */
    boolean equalElements(IntListSet ints);


}
