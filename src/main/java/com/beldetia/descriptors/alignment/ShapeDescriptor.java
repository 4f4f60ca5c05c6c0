package com.beldetia.descriptors.alignment;

import beldetia.marvin.alignment.ShapeData;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;

/**
 * A DescriptorType representing the structure descriptor, shape representation of a
 * molecule. The generated object can be serialized to a byte array to handle the
 * descriptor.
 */
public interface ShapeDescriptor extends Descriptor {

    /**
     * The shape can be transformed to byte array for serialization.
     *
     * @return a byte array representation of the shape data
     */
    byte[] toByteArray();


    /**
     * Returns the shape data stored in this descriptor
     *
     * @return an alignment shape data class
     */
    ShapeData getShapeData();

    /**
     * Returns the parent generator of this descriptor
     *
     * @return the descriptor generator which created this descriptor
     */
    @Deprecated
    DescriptorGenerator<? extends ShapeDescriptor> getDescriptorGenerator();
}
