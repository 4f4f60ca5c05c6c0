/*
 * Holds the two index lists that locate a stereocenter's atoms, plus deprecated int-array
 * constructors and accessors that convert to and from the list form.
 */
package com.beldetia.calculations.stereoanal.stereocenters;

import com.google.common.annotations.Beta;
import com.google.common.primitives.Ints;

import java.util.List;

/**
 * Indicates the group of atoms defining a stereocenter,
 * split into primary and secondary atom indexes.
 */
@Beta
public class AtomSelection {

    private final List<Integer> primaryIndexes;
    private final List<Integer> secondaryIndexes;

    /**
     * Both lists are stored as passed, not copied, so later changes made by the caller show
     * through the getters.
     */
    public AtomSelection(List<Integer> primaryIndexes, List<Integer> secondaryIndexes) {
        this.primaryIndexes = primaryIndexes;
        this.secondaryIndexes = secondaryIndexes;
    }

    @Deprecated
    public AtomSelection(int[] primaryIndexes, int[] secondaryIndexes) {
        // Ints.asList returns fixed-size lists backed by the arrays, so writes to the arrays still
        // show through.
        this(Ints.asList(primaryIndexes), Ints.asList(secondaryIndexes));
    }

    @Deprecated
    public AtomSelection(int primaryIndex, int[] secondaryIndexes) {
        this(new int[] {primaryIndex}, secondaryIndexes);
    }

    public List<Integer> getPrimaryIndexes() {
        return primaryIndexes;
    }

    public List<Integer> getSecondaryIndexes() {
        return secondaryIndexes;
    }

    @Deprecated
    public int[] primaryAtomIndexes() {
        // Unlike the list getters, these return a fresh array on each call.
        return Ints.toArray(primaryIndexes);
    }

    @Deprecated
    public int[] secondaryAtomIndexes() {
        return Ints.toArray(secondaryIndexes);
    }

    @Override
    public String toString() {
        // For example, primaries [3] and secondaries [1, 4] print as "[3] - [1, 4]".
        return primaryIndexes.toString() + " - " + secondaryIndexes.toString();
    }
}
