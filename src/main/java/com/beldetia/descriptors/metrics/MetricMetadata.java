package com.beldetia.descriptors.metrics;

import com.google.common.annotations.Beta;

/**
 * Mathematical properties of a dissimilarity measure, for callers that rely on them (e.g. metric
 * space indexing needs the triangle inequality).
 */
@Beta
public interface MetricMetadata {

    /** d(a, b) = d(b, a) for every pair. */
    boolean isSymmetric();

    /** d(a, b) &gt;= 0 for every pair. */
    boolean isNonNegative();

    /** d(a, b) = 0 exactly when a equals b. */
    boolean isDissimilarityZeroIFFEquals();

    /** d(a, c) &lt;= d(a, b) + d(b, c) for every triple. */
    boolean isTriangeInequalityHolds();

    /** All four properties above hold. */
    boolean isMetricSpace();
}
