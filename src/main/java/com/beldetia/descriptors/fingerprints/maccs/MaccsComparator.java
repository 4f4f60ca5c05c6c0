package com.beldetia.descriptors.fingerprints.maccs;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.google.common.annotations.Beta;

/**
 * Computes similarity metrics between pairs of MACCS fingerprints.
 * 
 */
@Beta
public interface MaccsComparator extends DescriptorComparator<BinaryVectorDescriptor> {}
