/*
 * Lists every subset of a collection that has at least minCount elements, treating each integer r
 * from 0 to 2^n - 1 as a bit mask over the elements. Collections of more than 20 elements are
 * rejected, which caps the work at 1,048,576 masks.
 */
package com.beldetia.markush.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Enumerates subsets.
 *
 */
public class SubsetEnumerator {

    private SubsetEnumerator() {
    }

    public static <T> List<List<T>> enumerateSubsets(Collection<T> collection, int minCount) {
        int n = collection.size();
        if (n > 20) {
            throw new IllegalArgumentException("Too many subsets.");
        }

        // Copying into a list gives each element a fixed index, so a bit position maps to the same
        // element for every mask.
        final List<T> elements = new ArrayList<T>(collection);
        final List<List<T>> result = new ArrayList<List<T>>();
        final int totalCount = 1 << n;
        // Subsets come out in mask order, so with minCount 0 the empty subset comes first; for [a,
        // b, c], r = 5 (binary 101) gives [a, c].
        for (int r = 0; r < totalCount; ++r) {
            List<T> subset = createSubset(elements, r);
            if (subset.size() >= minCount) {
                result.add(subset);
            }
        }
        return result;
    }

    // Bit i of r selects element i
    private static <T> List<T> createSubset(List<T> elements, int r) {
        List<T> subset = new ArrayList<T>();
        for (int i = 0; i < elements.size(); ++i) {
            if (((r >> i) & 1) == 1) {
                subset.add(elements.get(i));
            }
        }
        return subset;
    }

}
