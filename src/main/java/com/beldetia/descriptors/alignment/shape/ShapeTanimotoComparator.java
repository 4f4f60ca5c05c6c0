/*
 * Compares two Shape descriptors by aligning them in 3D and reporting the Tanimoto score of the
 * alignment. The setup is a generator equality check, alignment molecules built from copies of
 * both shapes with the parameter's node type and flexibility mode, and one align run. The returned
 * result then asks the finished alignment for its Tanimoto value each time a score is read.
 */
package com.beldetia.descriptors.alignment.shape;

import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.ShapeData;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.alignment.AbstractShapeComparator;
import com.beldetia.descriptors.alignment.ShapeComparatorException;
import com.beldetia.descriptors.alignment.ShapeComparisonResult;
import com.beldetia.descriptors.alignment.ShapeDescriptor;
import com.beldetia.descriptors.alignment.ShapeMetrics;
import com.beldetia.descriptors.metrics.MetricMetadata;
import com.google.common.base.Optional;

/**
 * 
 * Shape Tanimoto based 3D alignment of two molecules. Uses the tanimoto
 * score of the alignment.
 * 
 * <br>
 */

public final class ShapeTanimotoComparator extends
		AbstractShapeComparator<ShapeDescriptor> {

	private final ShapeComparatorParameter comparatorParameter;

	public ShapeTanimotoComparator(ShapeGenerator generator,
			ShapeComparatorParameter comparatorParameter) {
		super(generator);
		this.comparatorParameter = comparatorParameter;
	}

	@Override
	public ShapeComparisonResult compare(ShapeDescriptor target,
			ShapeDescriptor query) {
		// Descriptors whose generators are not equal are rejected before any alignment work is
		// done.
		if (!target.getDescriptorGenerator()
				.equals(query.getDescriptorGenerator())) {
			throw new IllegalArgumentException(
					"Query and target shape were generated using different generators\n Target generator:\n"
							+ target.getDescriptorGenerator().toString()
							+ "\nQuery generator:"
							+ query.getDescriptorGenerator().toString());
		}

		AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
		factory.setNodeType(comparatorParameter.getShapeFunction()
				.getNodeType());

		AlignmentProperties.FlexibilityMode flex = comparatorParameter.getFlexibilityMode();

		// The query gets the getDf1 setting and the target gets getDf2, each built from a copy of
		// the stored ShapeData.
		AlignmentMolecule queryAM = factory.create(
				ShapeData.copyOf(query.getShapeData()), flex.getDf1());

		AlignmentMolecule targetAM = factory.create(
				ShapeData.copyOf(target.getShapeData()), flex.getDf2());

		final Alignment alignment = new Alignment();

		try {
			// Order matters: the query goes in at index 0 and the target at index 1, which the
			// aligned-molecule getters below rely on.
			alignment.setMolecules(queryAM, targetAM);
			alignment.align();
		} catch (AlignmentException e) {
			throw new ShapeComparatorException(e);
		}

		return new ShapeComparisonResult() {

			@Override
			public double getSimilarity() {
				try {
					// tanimoto() is called again on every read and can itself fail, so each
					// failure is wrapped in a ShapeComparatorException.
					return alignment.tanimoto();
				} catch (AlignmentException e) {
					throw new ShapeComparatorException(e);
				}
			}

			@Override
			public double getDissimilarity() {
				try {
					// Dissimilarity is the complement of the score, e.g. a tanimoto of 0.8 gives
					// 0.2, matching the upper bound of 1.0 reported below.
					return 1 - alignment.tanimoto();
				} catch (AlignmentException e) {
					throw new ShapeComparatorException(e);
				}
			}

			@Override
			public Molecule getAlignedTarget() {
				return alignment.getMoleculeWithAlignedCoordinates(1);
			}

			@Override
			public Molecule getAlignedQuery() {
				return alignment.getMoleculeWithAlignedCoordinates(0);
			}
		};

	}

	@Override
	public Optional<Double> getUpperBound() {
		return Optional.of(new Double(1.0d));
	}

	@Override
	public MetricMetadata getMetricMetadata() {
		return ShapeMetrics.SHAPETANIMOTO;
	}

	@Override
	public String toString() {
		return "3D Shape Tanimoto calcultion";
	}

}
