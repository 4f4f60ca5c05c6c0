/*
 * Implements the PF comparator interface with no working behavior: every one of its methods throws
 * UnsupportedOperationException with the same message, including the ones for bounds, metadata,
 * the unguarded context and the guard object.
 */
package com.beldetia.descriptors.fingerprints.pf2d;

import com.beldetia.descriptors.common.ComparisonResult;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.beldetia.descriptors.metrics.MetricMetadata;
import com.google.common.base.Optional;

/**
 * Comparators in actual use come from the generator that Reflect builds, not from this class.
 */
public class PfComparatorImpl implements PfComparator {

    @Override
    public ComparisonResult compare(FloatVectorDescriptor target, FloatVectorDescriptor query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ComparisonResult compare(byte[] target, byte[] query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double calculateSimilarity(FloatVectorDescriptor target, FloatVectorDescriptor query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double calculateDissimilarity(FloatVectorDescriptor target, FloatVectorDescriptor query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double calculateSimilarity(byte[] target, byte[] query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double calculateDissimilarity(byte[] target, byte[] query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws instead of returning an absent Optional, so callers cannot use it even to learn that
     * a bound is missing.
     */
    @Override
    public Optional<Double> getLowerBound() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Optional<Double> getUpperBound() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MetricMetadata getMetricMetadata() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public UnguardedContext<FloatVectorDescriptor, ?> unguardedContext() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object getGuardObject() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
