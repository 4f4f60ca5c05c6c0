package com.beldetia.descriptors.metrics;

import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.descriptors.common.unguarded.UnguardedDissimilarityCalculator;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongCommonpart;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongCommonpartNormalized;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongDice;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongEuclidean;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongEuclideanNormalized;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongManhattan;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongManhattanNormalized;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongPetke;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongSimpson;
import com.beldetia.descriptors.common.unguarded.impl.calc.binarylong.BinaryLongTanimoto;
import com.google.common.annotations.Beta;

/**
 * Dissimilarity/similarity calculation methods applicable on binary vector descriptors  (also known as bit strings and binary
 * fingerprints). These coefficients are interpreted as a function of the following bit position counts: bits where only the query has
 * set bit, the target has set bit, both has set bit and none has set bit. Fingerprint length is also possibly considered.
 */
@Beta
public enum BinaryMetrics implements BinaryVectorComparator {

    /**
     * Dissimilarity value is calculated as the number of bit positions containing differing values. This measure is also known as
     * "Taxicab geometry".
     */
    @Description(
            shortName = "manhattan",
            name = "Manhattan distance",
            description = "Dissimilarity value is calculated as the number of bit positions containing differing values. "
                          + "This measure is also known as \"Taxicab geometry\"")
    MANHATTAN {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0.0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            // The largest distance is reached when every position differs, so the bound grows with
            // the fingerprint length and is not a fixed constant.
            return size;
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int size,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(size, targetOnly, queryOnly, common);
            // Differing positions are the bits set in exactly one vector, so the distance is
            // targetOnly + queryOnly; common and the all-zero positions add nothing. Example:
            // targetOnly 3, queryOnly 2 gives 5.
            return targetOnly + queryOnly;
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            // Similarity mirrors dissimilarity against the upper bound, so with size 16 and a
            // distance of 5 the similarity is 11. Identical vectors give size and complementary
            // vectors give 0.
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongManhattan();
        }
    },

    /**
     * Dissimilarity value is calculated as the number of bit positions containing differing values. This measure is also known as
     * "Taxicab geometry". Similarity/dissimilarity value range is normalized to the unit interval (0.0 -  1.0 including bounds).
     */
    @Description(
            shortName = "manhattan_norm",
            name = "Manhattan distance (normalized)",
            description = "Dissimilarity value is calculated as the number of bit positions containing differing values. "
                          + "This measure is also known as \"Taxicab geometry\". "
                          + "Similarity/dissimilarity value range is normalized to the unit interval (0.0 -  1.0 including bounds).")
    MANHATTAN_NORMALIZED {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0.0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            return 1.0;
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int bitCount,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(bitCount, targetOnly, queryOnly, common);
            // Dividing by bitCount maps the distance onto 0..1, so 5 differing bits out of 16 give
            // 0.3125. A bitCount of zero yields NaN unless checkBitCounts rejects it beforehand.
            return (targetOnly + queryOnly) / (double) bitCount;
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            // Since the upper bound is 1.0, the similarity is the fraction of positions that
            // agree, 1 - 0.3125 = 0.6875 in the example above.
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            // The unguarded calculator is built with bitCount because it has to divide by the same
            // length that this method uses.
            return new BinaryLongManhattanNormalized(bitCount);
        }
    },

    /**
     * Dissimilarity value is calculated as the square root of the number of bit positions containing differing values.
     */
    @Description(
            shortName = "euclidean",
            name = "Binary Euclidean distance",
            description = "Dissimilarity value is calculated as the square root of the number of bit positions containing differing values.")
    BINARY_EUCLIDEAN {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0.0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            // The square root of the full length is the distance for vectors that differ in every
            // position, for example 8.0 for a length of 64.
            return Math.sqrt(size);
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int size,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(size, targetOnly, queryOnly, common);
            // The square root of the differing count is the Euclidean distance between 0/1
            // vectors, because each differing coordinate adds exactly 1 to the sum of squares.
            // Example: 9 differing bits give 3.0.
            return Math.sqrt(targetOnly + queryOnly);
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            // The similarity is sqrt(size) minus the distance, so it is not linear in the number
            // of agreeing bits. With size 16 and 9 differing bits it is 4 - 3 = 1.
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongEuclidean();
        }
    },

    /**
     * Dissimilarity value is calculated as the square root of the number of bit positions containing differing values. Similarity/dissimilarity
     * value range is normalized to the unit interval (0.0 -  1.0 including bounds).
     */
    @Description(
            shortName = "euclidean_norm",
            name = "Binary Euclidean distance (normalized)",
            description = "Dissimilarity value is calculated as the square root of the number of bit positions "
                          + "containing differing values. Similarity/dissimilarity value range is normalized to the unit interval "
                          + "(0.0 -  1.0 including bounds).")
    BINARY_EUCLIDEAN_NORMALIZED {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0.0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            return 1.0;
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int size,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(size, targetOnly, queryOnly, common);
            // The root is taken after normalizing, so the value equals the plain Euclidean
            // distance divided by sqrt(size). Example: 4 differing bits out of 16 give sqrt(0.25)
            // = 0.5.
            return Math.sqrt((targetOnly + queryOnly) / (double) size);
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            // With an upper bound of 1.0 the similarity is 1 - sqrt(differing/size), 0.5 for the
            // example above.
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            // The calculator receives bitCount so that it normalizes by the same length as the
            // method above.
            return new BinaryLongEuclideanNormalized(bitCount);
        }
    },

    /**
     * Similarity value is calculated as the bit positions containing set values in both compared descriptor. Dissimilarity value is calculated
     * by substracting this common bit counts from the fingerprint length.
     */
    @Description(
            shortName = "commonpart",
            name = "Binary common part distance",
            description = "Similarity value is calculated as the bit positions containing set values in both compared descriptor. "
                          + "Dissimilarity value is calculated by substracting this common bit counts from the fingerprint length.")
    BINARY_COMMONPART {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            // This returns false because the distance depends only on the shared set bits. Two
            // identical vectors with few set bits still get a large distance, for example size 16
            // with 2 common bits gives 14.
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            // The flag is false and isMetricSpace follows it, so callers must not use metric-space
            // pruning with this measure.
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return false;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            return size;
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int size,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(size, targetOnly, queryOnly, common);
            // Only common set bits count, and targetOnly and queryOnly are ignored once they pass
            // validation. With size 16 and common 5 the result is 11.
            return size - common;
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount, final int targetOnly, final int queryOnly, final int common) {
            // The similarity reduces to size - (size - common) = common, the number of shared set
            // bits.
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongCommonpart(bitCount);
        }
    },

    /**
     * Similarity value is calculated as the bit positions containing set values in both compared descriptor. Dissimilarity value is calculated
     * by substracting this common bit counts from the fingerprint length. Similarity/dissimilarity value range is normalized to the unit
     * interval (0.0 -  1.0 including bounds) by dividing the values with the fingerprint length.
     */
    @Description(
            shortName = "commonpart_norm",
            name = "Binary common part distance (normalized)",
            description = "Similarity value is calculated as the bit positions containing set values in both compared "
                          + "descriptor. Dissimilarity value is calculated by substracting this common bit counts from "
                          + "the fingerprint length. Similarity/dissimilarity value range is normalized to the unit "
                          + "interval (0.0 -  1.0 including bounds) by dividing the values with the fingerprint length.")
    BINARY_COMMONPART_NORMALIZED {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            // Identical vectors reach distance 0 only when every position is set, because the
            // measure ignores bits set in just one vector.
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return false;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            return 1.0;
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int size,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(size, targetOnly, queryOnly, common);
            // Shared set bits are divided by the full length, not by the union. Example: 4 common
            // bits out of 16 give 1 - 0.25 = 0.75.
            return 1.0 - (common / (double) size);
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            // The similarity equals common / size, 0.25 for the example above.
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongCommonpartNormalized(bitCount);
        }
    },

    /**
     * Similarity coefficient is twice the size of common part divided by the sum of components. When comparing all-zero binary fingerprint we return
     * minimal similarity (maximal dissimilarity).
     */
    @Description(
            shortName = "dice",
            name = "Dice's similarity measure",
            description = "Similarity coefficient is twice the size of common part divided by the sum "
                          + "of components. When comparing all-zero binary fingerprint we return minimal similarity (maximal dissimilarity).")
    BINARY_DICE {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            // The flag is false, so this distance must not be used where the triangle inequality
            // is required, even though identity and symmetry hold.
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return false;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0.0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            return 1.0;
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int size,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(size, targetOnly, queryOnly, common);
            // Without this branch the denominator below would be 0 and the result NaN. Two
            // all-zero vectors are treated as maximally dissimilar, not identical.
            if (targetOnly == 0 && queryOnly == 0 && common == 0) {
                // dissimilarity value maximal if both are all-zero
                return 1;
            }
            // Dice dissimilarity is 1 - 2c/(a+b+2c). Example: targetOnly 2, queryOnly 2, common 4
            // gives 1 - 8/12 = 0.333.
            return 1.0 - (2 * common) / (double) (targetOnly + queryOnly + 2 * common);
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongDice();
        }
    },

    /**
     * Tanimoto similarity coefficient (often referred as Jaccard index) is calculated by dividing the size of intersection (number of bit positions
     * set in both descriptor) with the size of the union (number of bit positions set in either descriptor). When comparing all-zero binary
     * fingerprint we return minimal similarity (maximal dissimilarity).
     */
    @Description(
            shortName = "tanimoto",
            name = "Tanimoto coefficient",
            description = "Tanimoto similarity coefficient (often referred as Jaccard index) is "
                          + "calculated by dividing the size of intersection (number of bit positions set in both descriptor) "
                          + "with the size of the union (number of bit positions set in either descriptor). "
                          + "When comparing all-zero binary fingerprint we return minimal similarity (maximal dissimilarity).")
    BINARY_TANIMOTO {
        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            // The true value holds for the Jaccard distance 1 - c/(a+b+c), which satisfies the
            // triangle inequality on sets.
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int size) {
            return 0.0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int size) {
            return 1.0;
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int size,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            BinaryVectorComparator.Util.checkBitCounts(size, targetOnly, queryOnly, common);
            // This guard keeps the denominator from being 0 when neither vector has a set bit. The
            // result is maximal dissimilarity, so identical empty vectors are still reported as
            // distance 1.
            if (targetOnly == 0 && queryOnly == 0 && common == 0) {
                // dissimilarity value maximal if both are all-zero
                return 1;
            }
            // The union size is targetOnly + queryOnly + common. Example: 2, 2 and 4 give 1 - 4/8
            // = 0.5.
            return 1.0 - (common / (double) (targetOnly + queryOnly + common));
        }

        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            return getUpperBoundForBinaryVectors(bitCount) - calculateBinaryVectorDissimilarity(bitCount, targetOnly, queryOnly, common);
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongTanimoto();
        }
    },

    /**
     * Petke or Braun-Blanquet similarity is calculated by dividing the size of the intersection with the maximum of the
     * sizes of the two compared descriptors. When comparing all-zero binary fingerprints we return
     * minimal similarity (maximal dissimilarity).
     */
    @Description(
            shortName = "petke",
            name = "Petke/Braun-Blanquet similarity",
            description = "Petke or Braun-Blanquet similarity is calculated by dividing the size of the intersection "
                          + "with the maximum of the sizes of the two compared descriptors. When comparing all-zero binary fingerprints we return "
                          + "minimal similarity (maximal dissimilarity).")
    PETKE {
        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int bitCount,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            // Unlike the enum constants above, this method skips checkBitCounts, so counts that do
            // not fit the length are not rejected here. The larger descriptor size is
            // max(targetOnly, queryOnly) + common.
            final int den = Math.max(targetOnly, queryOnly) + common;
            // The count is zero only when both vectors are empty. That case returns maximal
            // dissimilarity, matching the similarity method, which returns 0.0.
            if (den == 0) {
                return 1.0;
            }
            // Example: targetOnly 1, queryOnly 3 and common 4 give den 7 and a dissimilarity of 1
            // - 4/7 = 0.429.
            return 1.0 - (common / (double) den);
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            // This repeats the dissimilarity computation instead of subtracting from it, so both
            // methods must be kept consistent, with similarity = 1 - dissimilarity.
            final int den = Math.max(targetOnly, queryOnly) + common;
            if (den == 0) {
                return 0.0;
            }
            return common / (double) den;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int bitCount) {
            return 0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int bitCount) {
            return 1.0;
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongPetke();
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return false;
        }
    },

    /**
     * Simpson similarity (also known as overlap similarity) is calculated by dividing the size of the intersection  with the minimum of
     * the sizes of the two compared descriptors. When comparing all-zero binary fingerprints we return minimal similarity (maximal dissimilarity).
     */
    @Description(
            shortName = "simpson",
            name = "Simpson similarity",
            description = "Simpson similarity (also known as overlap similarity) is calculated by "
                          + "dividing the size of the intersection  with the minimum of the sizes of the two compared descriptors. "
                          + "When comparing all-zero binary fingerprints we return minimal similarity (maximal dissimilarity).")
    SIMPSON {
        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorDissimilarity(final int bitCount,
                                                         final int targetOnly,
                                                         final int queryOnly,
                                                         final int common) {
            // The smaller descriptor size is min(targetOnly, queryOnly) + common. No
            // checkBitCounts call is made here.
            final int den = Math.min(targetOnly, queryOnly) + common;
            // This guard also avoids dividing by zero when the smaller descriptor is empty,
            // because then common is 0 as well.
            if (den == 0) {
                return 1.0;
            }
            // If one vector's set bits are a subset of the other's, min is 0 and the distance is 0
            // even though the vectors differ. That is why isDissimilarityZeroIFFEquals returns
            // false.
            return 1.0 - (common / (double) den);
        }

        // inherited JavaDoc
        @Override
        public double calculateBinaryVectorSimilarity(final int bitCount,
                                                      final int targetOnly,
                                                      final int queryOnly,
                                                      final int common) {
            final int den = Math.min(targetOnly, queryOnly) + common;
            if (den == 0) {
                return 0.0;
            }
            // Example: targetOnly 0, queryOnly 5 and common 3 give 3/3 = 1.0, the full overlap of
            // the smaller descriptor.
            return common / (double) den;
        }

        // inherited JavaDoc
        @Override
        public double getLowerBoundForBinaryVectors(final int bitCount) {
            return 0;
        }

        // inherited JavaDoc
        @Override
        public double getUpperBoundForBinaryVectors(final int bitCount) {
            return 1.0;
        }

        // inherited JavaDoc
        @Override
        public UnguardedDissimilarityCalculator<long[]> getUnguardedDissimilarityCalculator(final int bitCount) {
            return new BinaryLongSimpson();
        }

        // inherited JavaDoc
        @Override
        public boolean isSymmetric() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isNonNegative() {
            return true;
        }

        // inherited JavaDoc
        @Override
        public boolean isDissimilarityZeroIFFEquals() {
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isTriangeInequalityHolds() {
            return false;
        }

        // inherited JavaDoc
        @Override
        public boolean isMetricSpace() {
            return false;
        }
    };
}
