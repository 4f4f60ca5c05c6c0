package com.beldetia.descriptors.common.comparison;

import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.metrics.FloatVectorMetricFactory;
import com.google.common.annotations.Beta;

/**
 * Comparison contexts of real vector descriptors for every float vector metric; the raw form is
 * the vector itself.
 */
@Beta
public interface FloatVectorComparisonContextFactory
        extends ComparisonContextFactory<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]>,
        FloatVectorMetricFactory<ComparisonContext<DescriptorComparator<FloatVectorDescriptor>, FloatVectorDescriptor, float[]>> {
}
