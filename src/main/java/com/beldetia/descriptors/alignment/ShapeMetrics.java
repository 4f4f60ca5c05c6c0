package com.beldetia.descriptors.alignment;

import com.beldetia.descriptors.metrics.MetricMetadata;

/**
 * The measures of the shape comparators. The overlap volume is a plain score (its negative is
 * the dissimilarity), the Tanimoto dissimilarity (1 - Tanimoto) is symmetric and non-negative,
 * but none of them is zero exactly for equal shapes (conformers align alike) nor keeps the
 * triangle inequality, since each pair is aligned on its own.
 */
public enum ShapeMetrics implements MetricMetadata {

    /**
     * False because the negated overlap volume, used as the dissimilarity, falls below zero.
     */
    SHAPEINTERSECTION(false),
    SHAPETANIMOTO(true);

    private final boolean nonNegative;

    ShapeMetrics(boolean nonNegative) {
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
        // False because different structures, such as conformers, can align with a perfect score.
        return false;
    }

    @Override
    public boolean isTriangeInequalityHolds() {
        // Each pair is aligned on its own, so the three pairwise scores of three shapes need not
        // fit together.
        return false;
    }

    @Override
    public boolean isMetricSpace() {
        return false;
    }
}
