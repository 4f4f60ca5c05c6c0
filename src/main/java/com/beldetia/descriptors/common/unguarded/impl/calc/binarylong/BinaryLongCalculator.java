package com.beldetia.descriptors.common.unguarded.impl.calc.binarylong;

import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;

/**
 * Base of the dissimilarity calculators on bit vectors packed into longs: counts the bits set in
 * the target only, the query only and in both, and hands them to the measure. The two vectors
 * must have the same number of longs.
 */
abstract class BinaryLongCalculator implements UnguardedDissimilarityCalculator<long[]> {

    private static final long serialVersionUID = 1L;

    @Override
    public final double calculateDissimilarity(long[] target, long[] query) {
        // The loop indexes the query by the target's positions, so without this check a shorter
        // query would throw mid-loop and a longer one would have its extra longs ignored.
        if (target.length != query.length) {
            throw new IllegalArgumentException("Bit vector lengths differ: " + target.length + " and " + query.length);
        }
        int targetOnly = 0;
        int queryOnly = 0;
        int common = 0;
        // Empty arrays give all three counts 0. Example: target 1100 and query 1010 give
        // targetOnly 1, queryOnly 1 and common 1.
        for (int i = 0; i < target.length; i++) {
            targetOnly += Long.bitCount(target[i] & ~query[i]);
            queryOnly += Long.bitCount(query[i] & ~target[i]);
            common += Long.bitCount(target[i] & query[i]);
        }
        return dissimilarity(targetOnly, queryOnly, common);
    }

    /** The dissimilarity from the bit counts. */
    abstract double dissimilarity(int targetOnly, int queryOnly, int common);
}
