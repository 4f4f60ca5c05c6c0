package com.beldetia.descriptors.vectors.floats;

import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.metrics.FloatVectorMetricFactory;
import com.google.common.annotations.Beta;

/**
 * Generator of custom (external) real vector descriptors: the values come from outside, not from
 * structures.
 */
@Beta
public interface FvGenerator extends DescriptorGenerator<FloatVectorDescriptor>,
        FloatVectorMetricFactory<DescriptorComparator<FloatVectorDescriptor>> {

    /**
     * A descriptor of the given values.
     *
     * @throws IllegalArgumentException if the number of values is not the parameters' length
     */
    FloatVectorDescriptor fromFloats(float[] values);
}
