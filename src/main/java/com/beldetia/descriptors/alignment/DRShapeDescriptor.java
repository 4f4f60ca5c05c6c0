package com.beldetia.descriptors.alignment;

import com.beldetia.descriptors.common.DescriptorGenerator;

/**
 * A shape descriptor whose shape data also carries the atom-coloured distance ranges used by
 * distance range assisted alignment.
 */
public interface DRShapeDescriptor extends ShapeDescriptor {

    /**
     * Narrowed so that the generator handles distance range shape descriptors, not any shape
     * descriptor.
     */
    @Override
    DescriptorGenerator<DRShapeDescriptor> getDescriptorGenerator();
}
