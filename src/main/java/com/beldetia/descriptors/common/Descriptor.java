package com.beldetia.descriptors.common;

import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * A molecular descriptor made by a {@link DescriptorGenerator}; its guard object tells which
 * generator made it.
 */
@Beta
public interface Descriptor extends Guarded, Serializable {
}
