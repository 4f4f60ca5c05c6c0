package com.beldetia.descriptors.common.comparison;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.metrics.MetricFactory;
import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Makes the comparison context of each measure a descriptor type offers.
 *
 * @param <C> the comparator type
 * @param <D> the descriptor type
 * @param <N> the raw (unguarded) form of the descriptors
 */
@Beta
public interface ComparisonContextFactory<C extends DescriptorComparator<D>, D extends Descriptor, N extends Serializable>
        extends MetricFactory<ComparisonContext<C, D, N>> {
}
