/*
 * Compares two Shape descriptors by aligning them in 3D and reporting the alignment's volume
 * score. compare first rejects descriptors whose generators are not equal. It then builds
 * alignment molecules from copies of both shapes, using the parameter's shape function node type
 * and flexibility mode, and runs the alignment once. The returned result object reads all its
 * values from that finished alignment.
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
 * Shape intersection based 3D alignment of two molecules. Uses the volume
 * score of the alignment.
 * 
 * <br>
 */
public final class ShapeIntersectionComparator extends
		AbstractShapeComparator<ShapeDescriptor> {

	/**
	 * Supplies the shape function and flexibility mode used by every compare call.
	 */
	private final ShapeComparatorParameter comparatorParameter;

	public ShapeIntersectionComparator(ShapeGenerator generator,
			ShapeComparatorParameter comparatorParameter) {
		super(generator);
		this.comparatorParameter = comparatorParameter;
	}

	@Override
	public ShapeComparisonResult compare(ShapeDescriptor target,
			ShapeDescriptor query) {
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

		// The factory is handed copies rather than the descriptors' own ShapeData; the query takes
		// the mode's getDf1 value and the target its getDf2 value.
		AlignmentMolecule queryAM = factory.create(
				ShapeData.copyOf(query.getShapeData()), flex.getDf1());

		AlignmentMolecule targetAM = factory.create(
				ShapeData.copyOf(target.getShapeData()), flex.getDf2());

		final Alignment alignment = new Alignment();

		try {
			// The query is set first, so index 0 in the result getters refers to the query and
			// index 1 to the target.
			alignment.setMolecules(queryAM, targetAM);
			alignment.align();
		} catch (AlignmentException e) {
			throw new ShapeComparatorException(e);
		}

		return new ShapeComparisonResult() {

			@Override
			public double getSimilarity() {
				// Similarity is the negated volume score, e.g. a score of 12.5 gives similarity
				// -12.5 and dissimilarity 12.5, so a larger score ranks as less similar;
				// getUpperBound reports no bound for this scale.
				return -alignment.getVolumeScore();
			}

			@Override
			public double getDissimilarity() {
				return alignment.getVolumeScore();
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
		return Optional.absent();
	}

	@Override
	public MetricMetadata getMetricMetadata() {
		return ShapeMetrics.SHAPEINTERSECTION;
	}

	@Override
	public String toString() {
		return "3D Shape intersection calcultion";
	}

}
