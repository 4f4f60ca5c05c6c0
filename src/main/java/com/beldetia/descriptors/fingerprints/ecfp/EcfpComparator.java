package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.google.common.annotations.Beta;

/**
 * Compares extended connectivity fingerprints.
 */
@Beta
public interface EcfpComparator extends DescriptorComparator<BinaryVectorDescriptor> {
}
