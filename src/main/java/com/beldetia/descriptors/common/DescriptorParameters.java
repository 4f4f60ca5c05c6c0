package com.beldetia.descriptors.common;

import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * The parameters of a descriptor type; they make the generator of descriptors with these
 * parameters.
 */
@Beta
public interface DescriptorParameters extends Serializable {

    /**
     * The generator made from these parameters. Its guard decides which descriptors and
     * comparators it accepts.
     */
    DescriptorGenerator<?> getDescriptorGenerator();
}
