package com.beldetia.descriptors.alignment;

import com.beldetia.descriptors.metrics.MetricMetadata;

/**
 * The measures of the distance range assisted shape comparators: overlap volume, shape
 * Tanimoto and distance range histogram Tanimoto. Only the two Tanimoto forms are
 * non-negative; as each pair is aligned on its own, none is a metric.
 */
public enum DRShapeMetrics implements MetricMetadata {

    /**
     * False because the overlap volume is a score, and its negative as the dissimilarity falls
     * below zero.
     */
    SHAPEINTERSECTION(false),
    SHAPETANIMOTO(true),
    HISTOGRAMTANIMOTO(true);

    private final boolean nonNegative;

    DRShapeMetrics(boolean nonNegative) {
        this.nonNegative = nonNegative;
    }

    @Override
    public boolean isSymmetric() {
        return true;
    }

    @Override
    public boolean isNonNegative() {
        return nonNegative;
    }

    @Override
    public boolean isDissimilarityZeroIFFEquals() {
        // False because two different structures, such as conformers, can align alike.
        return false;
    }

    @Override
    public boolean isTriangeInequalityHolds() {
        return false;
    }

    @Override
    public boolean isMetricSpace() {
        return false;
    }
}
