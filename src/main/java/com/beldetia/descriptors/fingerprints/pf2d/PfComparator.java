package com.beldetia.descriptors.fingerprints.pf2d;

import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.google.common.annotations.Beta;

/**
 * Compares 2D pharmacophore fingerprints.
 */
@Beta
public interface PfComparator extends DescriptorComparator<FloatVectorDescriptor> {
}
