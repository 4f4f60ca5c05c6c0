package com.beldetia.descriptors.fingerprints.cfp;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.google.common.annotations.Beta;

/**
 * Compares chemical hashed fingerprints.
 */
@Beta
public interface CfpComparator extends DescriptorComparator<BinaryVectorDescriptor> {
}
