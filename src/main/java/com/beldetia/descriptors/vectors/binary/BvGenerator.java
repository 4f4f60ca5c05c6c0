package com.beldetia.descriptors.vectors.binary;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.google.common.annotations.Beta;

/**
 * Generator of custom (external) binary vector descriptors: the bits come from outside (in the
 * parameters' string format or as bytes), not from structures.
 */
@Beta
public interface BvGenerator extends DescriptorGenerator<BinaryVectorDescriptor>,
        BinaryVectorMetricFactory<DescriptorComparator<BinaryVectorDescriptor>> {

    /**
     * Narrows the return type so callers reach the length, bit order and string format without a
     * cast.
     */
    @Override
    BvParameters getParameters();
}
