package com.beldetia.descriptors.alignment.drshape;

import beldetia.marvin.alignment.Similarity3D;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.alignment.AbstractShapeComparator;
import com.beldetia.descriptors.alignment.DRShapeDescriptor;
import com.beldetia.descriptors.alignment.DRShapeMetrics;
import com.beldetia.descriptors.alignment.ShapeComparisonResult;
import com.beldetia.descriptors.metrics.MetricMetadata;
import com.google.common.base.Optional;

public final class DRShapeHistogramComparator extends AbstractShapeComparator<DRShapeDescriptor> {

    final private DRShapeComparatorParameter comparatorParameter;

    /**
     * The histogram based tanimoto similarity calculation on 3D Shapes ar implemented
     * in the alignment module of marvinview. The Similarity3D class provides the
     * handling of the alignment process. We utilized here the previously generated
     * shape information storred in the ShapeData classes. The actual similarity
     * calculation requires the Alignment molecule class instances instead.
     *
     * @param generator          the descriptor generator parent
     * @param comparatorParameter the parameters for the alignment
     */
    public DRShapeHistogramComparator(DRShapeGenerator generator, DRShapeComparatorParameter comparatorParameter) {
        super(generator);
        this.comparatorParameter = comparatorParameter;
    }

    @Override
    public ShapeComparisonResult compare(DRShapeDescriptor target, DRShapeDescriptor query) {
        // Alignment is shared with the Tanimoto comparator, so the same generator check and
        // exceptions apply here.
        final Similarity3D similarity3D = DRShapeTanimotoComparator.calculate(target, query, comparatorParameter);
        return new ShapeComparisonResult() {
            @Override
            public double getSimilarity() {
                return similarity3D.getBestHistogram();
            }

            @Override
            public double getDissimilarity() {
                // The histogram score is kept within 0 and 1 by the upper bound, so dissimilarity
                // is its complement; a score of 0.8 gives 0.2.
                return 1.0D - similarity3D.getBestHistogram();
            }

            @Override
            public Molecule getAlignedTarget() {
                return similarity3D.getAlignedTarget();
            }

            @Override
            public Molecule getAlignedQuery() {
                return similarity3D.getAlignedQuery();
            }
        };
    }

    @Override
    public Optional<Double> getUpperBound() {
        return Optional.of(1.0d);
    }

    @Override
    public MetricMetadata getMetricMetadata() {
        return DRShapeMetrics.HISTOGRAMTANIMOTO;
    }

    /**
     * Identifies the used comparator
     *
     * @return class signature information
     */
    @Override
    public String toString() {
        return "Diststance range assisted 3D shape intersection calcultion, Distance range histogram tanimoto similarity. ";
    }

}
