package com.beldetia.descriptors.metrics;

import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;
import com.google.common.annotations.Beta;

/**
 * A similarity/dissimilarity measure of binary vectors (bit strings) of a given size, expressed
 * through four counts: bits set in the target only, in the query only, in both, and (implicitly,
 * from the size) in neither.
 */
@Beta
public interface BinaryVectorComparator extends MetricMetadata {

    /** The smallest dissimilarity possible for vectors of the given size. */
    double getLowerBoundForBinaryVectors(int size);

    /** The largest dissimilarity possible for vectors of the given size. */
    double getUpperBoundForBinaryVectors(int size);

    /**
     * The dissimilarity of two vectors of {@code size} bits with the given counts of bits set in
     * the target only, in the query only and in both.
     */
    double calculateBinaryVectorDissimilarity(int size, int targetOnly, int queryOnly, int common);

    /** The similarity of two vectors with the given counts; see the dissimilarity. */
    double calculateBinaryVectorSimilarity(int size, int targetOnly, int queryOnly, int common);

    /**
     * A calculator that computes the dissimilarity directly on bit vectors packed into longs, for
     * vectors of {@code bitCount} bits.
     */
    UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(int bitCount);

    /** Argument checks shared by the implementations. */
    @Beta
    final class Util {
        private Util() {
        }

        /**
         * Checks that the counts are non-negative and fit into the size.
         *
         * @throws IllegalArgumentException otherwise
         */
        public static void checkBitCounts(int size, int targetOnly, int queryOnly, int common) {
            // A negative size is rejected together with negative counts, so the remainder check
            // below needs no separate sign test.
            if (size < 0 || targetOnly < 0 || queryOnly < 0 || common < 0) {
                throw new IllegalArgumentException("Negative bit count: size " + size + ", target only "
                    + targetOnly + ", query only " + queryOnly + ", common " + common);
            }
            // Summing in long keeps three counts near Integer.MAX_VALUE from wrapping negative and
            // passing. Size minus the sum is the count of bits set in neither vector. Example:
            // counts 3, 2 and 1 with size 5 sum to 6 and are rejected.
            if ((long) targetOnly + queryOnly + common > size) {
                throw new IllegalArgumentException("Bit counts " + targetOnly + " + " + queryOnly + " + " + common
                    + " exceed the vector size " + size);
            }
        }
    }
}
