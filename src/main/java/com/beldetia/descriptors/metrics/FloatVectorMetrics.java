/*
 * Enumerates five comparators for float vectors, each constant supplying its own dissimilarity
 * formula, an optional similarity, value bounds and flags for the metric properties. Each
 * calculation first hands both arrays to Util.checkVectors, then either delegates to a Util
 * distance helper or, for TANIMOTO_HISTOGRAM, loops over the coordinates itself. The constants
 * have no fields, so one shared instance of each serves all callers. The Description annotations
 * carry the short name, display name and text for each choice.
 */
package com.beldetia.descriptors.metrics;

import com.beldetia.apidiscovery.annotations.Description;
import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Collection of useful float vector metrics. Implements also {@link Serializable}.
 */
@Beta
public enum FloatVectorMetrics implements FloatVectorComparator, Serializable {
    @Description(shortName = "euclidean", name = "Euclidean distance",
            description = "Dissimilarity value is calculated as the square root of the sums of the difference squares.")
    EUCLIDEAN() {
        public boolean isSymmetric() {
            return true;
        }

        public boolean isNonNegative() {
            return true;
        }

        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        public boolean isTriangeInequalityHolds() {
            return true;
        }

        // True, matching the four property flags above, all of which this constant reports as
        // true.
        @Override
        public boolean isMetricSpace() {
            return true;
        }

        public double calculateFloatVectorDissimilarity(final float[] target, final float[] query) {
            Util.checkVectors(target, query);
            // Takes the square root of the Util.sqrDist result, while EUCLIDEAN_SQR returns that
            // same value without the root.
            return Math.sqrt(Util.sqrDist(target, query));
        }

        @Override
        public double calculateFloatVectorSimilarity(final float[] target, final float[] query) {
            Util.checkVectors(target, query);
            // The sum of both Util.vLength values serves as the top score, so subtracting the
            // distance gives identical vectors the full sum and more distant pairs less.
            final double maxLength = Util.vLength(target) + Util.vLength(query);
            return maxLength - calculateFloatVectorDissimilarity(target, query);
        }

        @Override
        public double getLowerBoundForFloatVectors() {
            return 0.0;
        }

        @Override
        public double getUpperBoundForFloatVectors() {
            // The distance has no finite ceiling, so the reported upper bound is positive
            // infinity.
            return Double.POSITIVE_INFINITY;
        }
    },
    @Description(shortName = "euclidean_sqr", name = "Square of euclidean dissimilarity",
            description = "Dissimilarity value is calculated as the sums of the difference squares.")
    EUCLIDEAN_SQR() {
        public boolean isSymmetric() {
            return true;
        }

        public boolean isNonNegative() {
            return true;
        }

        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        // Squaring breaks the triangle inequality: points 0, 1 and 2 on a line give squared
        // distances 1 and 1 between neighbours but 4 between the ends, and 4 exceeds 1 + 1.
        public boolean isTriangeInequalityHolds() {
            return false;
        }

        @Override
        public boolean isMetricSpace() {
            // False, because the triangle inequality flag above is false.
            return false;
        }

        public double calculateFloatVectorDissimilarity(final float[] target, final float[] query) {
            FloatVectorComparator.Util.checkVectors(target, query);
            return Util.sqrDist(target, query);
        }

        @Override
        public double calculateFloatVectorSimilarity(final float[] target, final float[] query) {
            Util.checkVectors(target, query);
            // Same scheme as EUCLIDEAN, except that the squared distance is subtracted from the
            // summed lengths.
            final double maxLength = Util.vLength(target) + Util.vLength(query);
            return maxLength - calculateFloatVectorDissimilarity(target, query);
        }

        @Override
        public double getLowerBoundForFloatVectors() {
            return 0.0;
        }

        @Override
        public double getUpperBoundForFloatVectors() {
            return Double.POSITIVE_INFINITY;
        }
    },
    @Description(shortName = "manhattan", name = "Manhattan distance",
            description = "Sum of the absolute values of the differences.")
    MANHATTAN() {
        public boolean isSymmetric() {
            return true;
        }

        public boolean isNonNegative() {
            return true;
        }

        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        public boolean isTriangeInequalityHolds() {
            return true;
        }

        @Override
        public boolean isMetricSpace() {
            return true;
        }

        public double calculateFloatVectorDissimilarity(final float[] target, final float[] query) {
            FloatVectorComparator.Util.checkVectors(target, query);
            return Util.manhattanDist(target, query);
        }

        @Override
        public double calculateFloatVectorSimilarity(final float[] target, final float[] query) {
            // No similarity is defined for this metric, so callers must use the dissimilarity or
            // they get UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public double getLowerBoundForFloatVectors() {
            return 0.0;
        }

        @Override
        public double getUpperBoundForFloatVectors() {
            return Double.POSITIVE_INFINITY;
        }
    },
    @Description(shortName = "maximum", name = "Uniform / maximum distance",
            description = "Max of the absolute values of the differences.")
    MAXIMUM() {
        public boolean isSymmetric() {
            return true;
        }

        public boolean isNonNegative() {
            return true;
        }

        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        public boolean isTriangeInequalityHolds() {
            return true;
        }

        @Override
        public boolean isMetricSpace() {
            return true;
        }

        public double calculateFloatVectorDissimilarity(final float[] target, final float[] query) {
            FloatVectorComparator.Util.checkVectors(target, query);
            return Util.maximumDist(target, query);
        }

        @Override
        public double calculateFloatVectorSimilarity(final float[] target, final float[] query) {
            // As with MANHATTAN, only the dissimilarity is available here.
            throw new UnsupportedOperationException();
        }

        @Override
        public double getLowerBoundForFloatVectors() {
            return 0.0;
        }

        @Override
        public double getUpperBoundForFloatVectors() {
            return Double.POSITIVE_INFINITY;
        }
    },
    @Description(shortName = "tanimoto_histogram", name = "Generalized Tanimoto coefficient",
            description = "Tanimoto similarity coefficient (often referred as Jaccard index) is calculated by dividing "
                    + "the size of intersection (maximal common value in bins/coordinates) with the size of the union "
                    + "(max value in bins).")
    TANIMOTO_HISTOGRAM() {

        public boolean isDissimilarityZeroIFFEquals() {
            return true;
        }

        public boolean isNonNegative() {
            return true;
        }

        public boolean isSymmetric() {
            return true;
        }

        public boolean isTriangeInequalityHolds() {
            return true;
        }

        @Override
        public boolean isMetricSpace() {
            return true;
        }

        // Computes one minus the ratio of summed per-coordinate minima to summed per-coordinate
        // maxima, so two vectors with equal coordinates give 0.
        public double calculateFloatVectorDissimilarity(final float[] target, final float[] query) {
            Util.checkVectors(target, query);

            // common collects the intersection of the two histograms and max collects their union,
            // one coordinate at a time.
            double common = 0.0;
            double max = 0.0;

            for (int i = 0; i < target.length; i++) {
                common += Math.min(target[i], query[i]);
                max += Math.max(target[i], query[i]);
            }
            // Both sums are zero, for example, for two all-zero vectors; returning 0 treats them
            // as identical instead of dividing 0 by 0 into NaN.
            if (max == 0.0)
                return 0.0;
            // Example: target {1, 2} and query {2, 1} give common 1 + 1 = 2 and max 2 + 2 = 4, so
            // the result is 1 - 2/4 = 0.5.
            return 1 - common / max;
        }

        @Override
        public double calculateFloatVectorSimilarity(final float[] target, final float[] query) {
            Util.checkVectors(target, query);
            // Subtracting from the upper bound 1.0 recovers common / max, which is 0.5 in the
            // example above and 1 for two all-zero vectors.
            return getUpperBoundForFloatVectors() - calculateFloatVectorDissimilarity(target, query);
        }

        @Override
        public double getLowerBoundForFloatVectors() {
            return 0.0;
        }

        @Override
        public double getUpperBoundForFloatVectors() {
            // With nonnegative coordinates, common never exceeds max, so the ratio and both
            // results stay between 0 and 1.
            return 1.0;
        }
    };
}
