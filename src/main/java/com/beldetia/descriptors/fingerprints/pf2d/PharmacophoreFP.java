package com.beldetia.descriptors.fingerprints.pf2d;

import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.google.common.annotations.Beta;

/**
 * The 2D pharmacophore fingerprint (feature pair histogram) as a real vector descriptor.
 */
@Beta
public interface PharmacophoreFP extends FloatVectorDescriptor {
}
