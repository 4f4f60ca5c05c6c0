package com.beldetia.descriptors.fingerprints.maccs;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.google.common.annotations.Beta;

/**
 * The MACCS keys fingerprint as a binary vector descriptor.
 * 
 */
@Beta
public interface Maccs extends BinaryVectorDescriptor {}
