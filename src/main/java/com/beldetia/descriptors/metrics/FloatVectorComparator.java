package com.beldetia.descriptors.metrics;

import com.google.common.annotations.Beta;

/**
 * A similarity/dissimilarity measure of real vectors of equal length.
 */
@Beta
public interface FloatVectorComparator extends MetricMetadata {

    /** The dissimilarity of the two vectors. */
    double calculateFloatVectorDissimilarity(float[] target, float[] query);

    /**
     * The similarity of the two vectors.
     *
     * @throws UnsupportedOperationException for measures that define no similarity
     */
    double calculateFloatVectorSimilarity(float[] target, float[] query);

    /** The smallest dissimilarity possible. */
    double getLowerBoundForFloatVectors();

    /** The largest dissimilarity possible (may be infinite). */
    double getUpperBoundForFloatVectors();

    /** Vector helpers shared by the implementations. */
    @Beta
    final class Util {
        private Util() {
        }

        /**
         * Checks that both vectors exist and have the same length.
         *
         * @throws IllegalArgumentException otherwise
         */
        public static void checkVectors(float[] target, float[] query) {
            // The distance helpers below skip these checks and loop over the first vector's
            // length. Call this first, or a shorter second vector throws and a longer one has its
            // extra entries ignored.
            if (target == null || query == null) {
                throw new IllegalArgumentException("Missing vector.");
            }
            if (target.length != query.length) {
                throw new IllegalArgumentException("Vector lengths differ: " + target.length + " and " + query.length);
            }
        }

        /** The sum of the squared coordinate differences. */
        public static double sqrDist(float[] a, float[] b) {
            double s = 0;
            for (int i = 0; i < a.length; i++) {
                // The difference is taken in float and only then widened to double. Example: (1,
                // 2) and (4, 6) give 9 + 16 = 25.
                double d = a[i] - b[i];
                s += d * d;
            }
            return s;
        }

        /** The Euclidean length of the vector. */
        public static double vLength(float[] a) {
            double s = 0;
            for (float v : a) {
                // Widened before squaring. Example: (3, 4) gives 5.
                s += (double) v * v;
            }
            return Math.sqrt(s);
        }

        /** The sum of the absolute coordinate differences. */
        public static double manhattanDist(float[] a, float[] b) {
            double s = 0;
            for (int i = 0; i < a.length; i++) {
                s += Math.abs(a[i] - b[i]);
            }
            return s;
        }

        /** The largest absolute coordinate difference. */
        public static double maximumDist(float[] a, float[] b) {
            // Starting at 0 makes empty vectors give 0 and keeps the result non-negative.
            double m = 0;
            for (int i = 0; i < a.length; i++) {
                m = Math.max(m, Math.abs(a[i] - b[i]));
            }
            return m;
        }
    }
}
