package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.google.common.annotations.Beta;

/**
 * The extended connectivity fingerprint (ECFP) as a binary vector descriptor.
 */
@Beta
public interface Ecfp extends BinaryVectorDescriptor {
}
