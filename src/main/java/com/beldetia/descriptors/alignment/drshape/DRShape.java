package com.beldetia.descriptors.alignment.drshape;

import beldetia.marvin.alignment.ShapeData;

import com.beldetia.descriptors.alignment.DRShapeDescriptor;
import com.beldetia.descriptors.alignment.ShapeGeneratorException;
import com.beldetia.descriptors.common.DescriptorGenerator;

import java.io.IOException;

/**
 * The descriptor generated using the DRShapeGenerator from a molecule.
 * <p>
 * A shape descriptor contains topological information with an atom colored distance
 * range for optimal 3D alignment.
 * <p>
 * This implementation uses the ShapeData class from the MarvinView Alignment module for
 * the internal storage of the distance range based atom type information.
 * <p/>
 */
public class DRShape implements DRShapeDescriptor {

    /**
     * The shape data is handed out as is by getShapeData, so comparators copy it before building
     * alignment molecules.
     */
    private final ShapeData shapeData;
    private final DRShapeGenerator generator;

    /**
     * A Shape Descriptor consists a ShapeData objects which is created during atom
     * typing.
     *
     * @param shapeData The shape data to be encapsulated in the shape descriptor
     * @param generator the DRShapeGenerator genrator which generated this descriptor
     */
    public DRShape(ShapeData shapeData, DRShapeGenerator generator) {
        this.shapeData = shapeData;
        this.generator = generator;
    }

    /**
     * The alignment module offers an object serialization to create and read byte array
     * representations of the shape data.
     *
     * @return a byte array containing the shape data
     */
    @Override
    public byte[] toByteArray() {
        try {
            return shapeData.toData();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so toByteArray keeps the interface
            // signature.
            throw new ShapeGeneratorException(e);
        }
    }

    /**
     * Returns the generator which created this descriptor.
     *
     * @return the generator who created this descriptor
     */
    @Override
    public DescriptorGenerator<DRShapeDescriptor> getDescriptorGenerator() {
        return generator;
    }

    /**
     * Returns the ShapeData object created by DRShapeGenerator from a chemical structure
     *
     * @return the shape data object stored in this descriptor
     */
    @Override
    public ShapeData getShapeData() {
        return shapeData;
    }

    @Override
    public Object getGuardObject() {
        // The generator itself acts as the guard, matching DRShapeGenerator.getGuardObject which
        // returns this.
        return generator;
    }
}
