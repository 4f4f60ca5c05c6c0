/*
 * Builds Shape descriptors from molecules, rebuilds them from bytes, and hands out the comparators
 * that align two such shapes. generateDescriptor maps the configured atom typing to a coloring
 * scheme, preprocesses the molecule and stores the resulting ShapeData with this generator
 * attached. Comparators and serializer checks later rely on that attached generator. Tanimoto
 * comparison is the default whenever no metric is chosen.
 */
package com.beldetia.descriptors.alignment.shape;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.MMPAlignment;
import beldetia.marvin.alignment.ShapeData;
import beldetia.marvin.alignment.ShapeDataFactory;
import beldetia.struc.Molecule;

import com.beldetia.apidiscovery.annotations.Creator;
import com.beldetia.descriptors.alignment.AbstractShapeGenerator;
import com.beldetia.descriptors.alignment.AtomTyping;
import com.beldetia.descriptors.alignment.ShapeComparator;
import com.beldetia.descriptors.alignment.ShapeDescriptor;
import com.beldetia.descriptors.alignment.ShapeGeneratorException;
import com.beldetia.descriptors.alignment.ShapeMetrics;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.comparison.ComparisonContextFactory;
import com.beldetia.descriptors.common.comparison.impl.SerializingComparisonContextFactory;

import java.io.IOException;
import java.io.Serializable;

public final class ShapeGenerator extends AbstractShapeGenerator<ShapeDescriptor, ShapeGeneratorParameter> {

	public ShapeGenerator(ShapeGeneratorParameter parameters) {
		super(parameters);
	}

	@Override
	public Shape generateDescriptor(Molecule mol) {
		AtomTyping atomTyping = parameters.getAtomTyping();
		AlignmentProperties.ColoringScheme coloringScheme = null;
		// Each supported atom typing maps to one coloring scheme, e.g. PHARMACOPHORE to
		// PHARMACOPHORE and UNIFORM to SAME; any other value fails here, and a null typing fails
		// earlier with a NullPointerException from the switch itself.
		switch (atomTyping) {
		case CHEMICAL_ATOM_TYPES:
			coloringScheme = AlignmentProperties.ColoringScheme.ATOM_TYPES;
			break;
		case DREIDING_ATOM_TYPES:
			coloringScheme = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
			break;
		case PHARMACOPHORE:
			coloringScheme = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
			break;
		case UNIFORM:
			coloringScheme = AlignmentProperties.ColoringScheme.SAME;
			break;
		default:
			throw new IllegalArgumentException("No valid description was found for : " + atomTyping);
		}

		Molecule preprocesessed = MMPAlignment.preprocess(mol, true);
		ShapeData data = ShapeDataFactory.create(preprocesessed, coloringScheme, false);

		return new Shape(data, this);
	}

	@Override
	@Deprecated
	public ShapeComparator<ShapeDescriptor> getDefaultComparator() {
		return defaultComparison();
	}
	
    @Creator(order = 1)
    public ShapeComparator<ShapeDescriptor> getShapeComparator(ShapeComparatorParameter params){
        	    	
    	// The metric picks the comparator: SHAPEINTERSECTION gives the volume-score comparator and
    	// SHAPETANIMOTO the Tanimoto one; any other metric ends in an AssertionError rather than a
    	// declared exception.
    	if (params.getMetrics() == ShapeMetrics.SHAPEINTERSECTION){
    		
    		return new ShapeIntersectionComparator(this, params);
    		
    	} else if (params.getMetrics() == ShapeMetrics.SHAPETANIMOTO){
    		
    		return new ShapeTanimotoComparator(this, params);
    		
    	}
    	
    	throw new AssertionError("Undefined metrics found: "+params.getMetrics());
    }

	@Override
	public Shape fromByteArray(byte[] desc){
		try {
			// Inverse of Shape.toByteArray; a read failure becomes a ShapeGeneratorException,
			// since this method declares no IOException.
			return new Shape(ShapeDataFactory.create(desc), this);
		} catch (IOException e) {
			throw new ShapeGeneratorException(e);
		}
	}
	
	@Override
	public ComparisonContextFactory<ShapeComparator<ShapeDescriptor>, ShapeDescriptor, ? extends Serializable> comparisonContextFactory() {
		return new SerializingComparisonContextFactory<>(this, defaultComparison());
	}
		
	@Override
	public ShapeComparator<ShapeDescriptor> defaultComparison() {
		// Only the builder's defaults are used, so the default comparator is always Tanimoto with
		// whatever shape function and flexibility mode those defaults give.
		ShapeComparatorParameter.Builder builder = new ShapeComparatorParameter.Builder();
		return new ShapeTanimotoComparator(this, builder.build());
	}

	  @Override
    public boolean serializerIsEqualWith(DescriptorSerializer other) {
        // Class is checked before identity, so a null or different serializer type is rejected
        // first; after that, two serializers count as equal only when their guard objects are the
        // same reference.
        if(other == null || (other.getClass() != this.getClass())) {
            return false;
        }

        if (other == this) {
            return true;
        }
        return (other.getGuardObject() == this.getGuardObject());
    }
	
}
