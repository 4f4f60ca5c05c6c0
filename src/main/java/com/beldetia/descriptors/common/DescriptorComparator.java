package com.beldetia.descriptors.common;

import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.beldetia.descriptors.metrics.MetricMetadata;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

import java.io.Serializable;

/**
 * Compares descriptors of one generator by a similarity/dissimilarity measure; the descriptors
 * may also be given in their serialized (byte array) form.
 *
 * @param <D> the descriptor type
 */
@Beta
public interface DescriptorComparator<D extends Descriptor> extends Guarded, Serializable {

    /**
     * Target and query must come from this comparator's generator. The order matters for measures
     * that are not symmetric, such as Tversky with unequal weights.
     */
    ComparisonResult compare(D target, D query);

    /**
     * Takes the serialized forms of descriptors of this comparator's generator instead of the
     * descriptors.
     */
    ComparisonResult compare(byte[] target, byte[] query);

    double calculateSimilarity(D target, D query);

    double calculateDissimilarity(D target, D query);

    double calculateSimilarity(byte[] target, byte[] query);

    double calculateDissimilarity(byte[] target, byte[] query);

    /** The smallest dissimilarity possible, if known. */
    Optional<Double> getLowerBound();

    /** The largest dissimilarity possible, if known. */
    Optional<Double> getUpperBound();

    /** The mathematical properties of the measure. */
    MetricMetadata getMetricMetadata();

    /** The raw form of the descriptors and the fast calculator on it, for bulk comparison. */
    UnguardedContext<D, ?> unguardedContext();
}
