package com.beldetia.descriptors.alignment.drshape;

import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.MMPAlignment;
import beldetia.marvin.alignment.ShapeData;
import beldetia.marvin.alignment.ShapeDataFactory;
import beldetia.struc.Molecule;

import com.beldetia.apidiscovery.annotations.Creator;
import com.beldetia.descriptors.alignment.AtomTyping;
import com.beldetia.descriptors.alignment.DRShapeDescriptor;
import com.beldetia.descriptors.alignment.ShapeComparator;
import com.beldetia.descriptors.alignment.ShapeGeneratorException;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.comparison.ComparisonContextFactory;
import com.beldetia.descriptors.common.comparison.impl.SerializingComparisonContextFactory;

import java.io.IOException;
import java.io.Serializable;

/**
 * Generates distance range assisted shape descriptors. The shape storage is based on
 * the ShapeData class of the alignment module.
 * <p/>
 */
public final class DRShapeGenerator implements DescriptorGenerator<DRShapeDescriptor> {

    /**
     * Equality and hashing rest solely on these parameters, so two generators with equal
     * parameters accept each other's descriptors in the comparators.
     */
    private final DRShapeGeneratorParameter parameters;

    /**
     * The default constructor of the generator. The parameters are maintained by the
     * generator rather than encapsulated in the descriptor.
     *
     * @param parameters shape generator parameters
     */
    public DRShapeGenerator(DRShapeGeneratorParameter parameters) {
        this.parameters = parameters;
    }

    /**
     * An atom typing process to create atom type based shape information.
     *
     * @param mol the structure to generate the shape from
     * @return the shape descriptor of the preprocessed structure
     */
    @Override
    public DRShapeDescriptor generateDescriptor(Molecule mol) {
        // Each atom typing maps to exactly one coloring scheme; any value without a case is
        // rejected rather than given a default colouring.
        final AtomTyping t = parameters.getAtomTyping();
        AlignmentProperties.ColoringScheme c;
        switch (t) {
            case CHEMICAL_ATOM_TYPES:
                c = AlignmentProperties.ColoringScheme.ATOM_TYPES;
                break;
            case DREIDING_ATOM_TYPES:
                c = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
                break;
            case PHARMACOPHORE:
                c = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
                break;
            case UNIFORM:
                c = AlignmentProperties.ColoringScheme.SAME;
                break;
            default:
                throw new IllegalArgumentException("No valid description was found for : " + t);
        }
        // The structure is preprocessed before typing, and the shape data is built from the
        // preprocessed copy, not from the caller's molecule.
        Molecule preprocesessed = MMPAlignment.preprocess(mol, true);
        ShapeData data = ShapeDataFactory.create(preprocesessed, c, false);

        // The factory is configured with the same colouring and distance ranges enabled; its
        // result is not kept, and only the shape data is stored in the descriptor.
        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
        amf.setColor(c);
        amf.setGenerateDistanceRanges(true);
        amf.create(data, AlignmentProperties.DegreeOfFreedomType.TRANSLATE_ROTATE_FLEXIBLE);
        return new DRShape(data, this);
    }

    /**
     * Serialize the Shape object to byte array
     *
     * @return serialized shape data
     */
    @Override
    public byte[] toByteArray(DRShapeDescriptor desc) {
        return desc.toByteArray();
    }

    /**
     * Shape Descriptors are not supported formatted as String
     *
     * @throws UnsupportedOperationException every execution
     */
    @Override
    public String toString(DRShapeDescriptor desc) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Shape Descriptors are not supported formatted as String
     *
     * @throws UnsupportedOperationException every execution
     */
    @Override
    public DRShapeDescriptor fromString(String desc) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Deserialization of the Shape object
     *
     * @throws ShapeGeneratorException when the byte array can not be read
     */
    @Override
    public DRShapeDescriptor fromByteArray(byte[] desc) {
        try {
            // Bytes are read back without checking which parameters produced them; the new
            // descriptor is bound to this generator regardless.
            return new DRShape(ShapeDataFactory.create(desc), this);
        } catch (IOException e) {
            throw new ShapeGeneratorException(e);
        }
    }

    @Override
    public DRShapeGeneratorParameter getParameters() {
        return parameters;
    }

    @Override
    public Object getGuardObject() {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(80);
        builder.append("Shape properties\nAtom typing for shape:");
        builder.append(parameters.getAtomTyping());
        return builder.toString();
    }

    /**
     * Generates the appropriate default comparator for the Descriptor generator
     *
     * @return the default comparator for the generator
     * @deprecated Use DescriptorGenerator.defaultComparison
     */
    @Deprecated
    @Override
    public ShapeComparator<DRShapeDescriptor> getDefaultComparator() {
        return defaultComparison();
    }

    /**
     * Each metric maps to its own comparator class; an unknown metric is treated as an impossible
     * state.
     */
    @Creator(
            order = 1
    )
    public ShapeComparator<DRShapeDescriptor> getShapeComparator(DRShapeComparatorParameter params) {
        switch (params.getMetrics()) {
            case SHAPEINTERSECTION:
                return new DRShapeIntersectionComparator(this, params);
            case SHAPETANIMOTO:
                return new DRShapeTanimotoComparator(this, params);
            case HISTOGRAMTANIMOTO:
                return new DRShapeHistogramComparator(this, params);
            default:
                throw new AssertionError("Undefined metrics found: " + params.getMetrics());
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null parameters hash to 0, but equals would throw on a null parameters field, so
        // parameters are expected to be non-null.
        result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof DRShapeGenerator))
            return false;
        DRShapeGenerator other = (DRShapeGenerator) obj;
        return parameters.equals(other.parameters);
    }

    @Override
    public DRShapeDescriptor getBareDescriptor(DRShapeDescriptor descriptor) {
        // A shape descriptor carries no extra wrapping, so the bare form is the descriptor itself.
        return descriptor;
    }

    @Override
    public ComparisonContextFactory<ShapeComparator<DRShapeDescriptor>, DRShapeDescriptor, ? extends Serializable> comparisonContextFactory() {
        return new SerializingComparisonContextFactory<>(this, defaultComparison());
    }

    @Override
    public ShapeComparator<DRShapeDescriptor> defaultComparison() {
        // The default comparison is Tanimoto with default comparator parameters.
        DRShapeComparatorParameter.Builder b = new DRShapeComparatorParameter.Builder();
        return new DRShapeTanimotoComparator(this, b.build());
    }

    @Override
    public boolean serializerIsEqualWith(DescriptorSerializer other) {
        // Only another DRShapeGenerator can match; identity wins first, then a shared guard
        // object, which here means the same instance.
        if ((other != null) && (other.getClass() == this.getClass())) {
            if (other == DRShapeGenerator.this) {
                return true;
            }
            return (other.getGuardObject() == this.getGuardObject());
        }
        return false;
    }
}
