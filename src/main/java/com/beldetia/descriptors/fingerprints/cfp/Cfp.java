package com.beldetia.descriptors.fingerprints.cfp;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.google.common.annotations.Beta;

/**
 * The chemical hashed fingerprint (CFP) as a binary vector descriptor.
 */
@Beta
public interface Cfp extends BinaryVectorDescriptor {
}
