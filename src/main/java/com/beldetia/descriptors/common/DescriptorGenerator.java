package com.beldetia.descriptors.common;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.comparison.ComparisonContext;
import com.beldetia.descriptors.common.comparison.ComparisonContextFactory;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.beldetia.descriptors.metrics.TverskyParameters;
import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Generates descriptors of molecules with fixed parameters, serializes them and gives the
 * comparators that compare them.
 *
 * @param <D> the descriptor type
 */
@Beta
public interface DescriptorGenerator<D extends Descriptor> extends DescriptorSerializer<D> {

    /** The descriptor of the molecule. */
    D generateDescriptor(Molecule mol);

    /** The descriptor itself, without any typed view wrapped around it. */
    D getBareDescriptor(D descriptor);

    /** The parameters the generator was made with. */
    DescriptorParameters getParameters();

    /** The comparator of the default measure. */
    DescriptorComparator<D> getDefaultComparator();

    /** The comparator of the default measure (the one {@link #getDefaultComparator()} gives). */
    DescriptorComparator<D> defaultComparison();

    /** The factory of the comparison contexts (comparator, serializer and raw form) of every measure. */
    ComparisonContextFactory<? extends DescriptorComparator<D>, D, ? extends Serializable> comparisonContextFactory();

    /**
     * The comparator of a binary metric.
     *
     * @throws UnsupportedOperationException if the descriptors are not binary vectors
     */
    @Deprecated
    default DescriptorComparator<D> getBinaryMetricsComparator(BinaryMetrics metric) {
        // Only generators whose comparison context factory is a binary metric factory support
        // this. Others throw.
        return binaryFactory(this).forBinaryMetrics(metric).descriptorComparator();
    }

    /**
     * The comparator of a Tversky measure.
     *
     * @throws UnsupportedOperationException if the descriptors are not binary vectors
     */
    @Deprecated
    default DescriptorComparator<D> getTverskyComparator(TverskyParameters parameters) {
        return binaryFactory(this).forTversky(parameters).descriptorComparator();
    }

    /**
     * The comparator of a Tversky measure with the given target-only (alpha) and query-only
     * (beta) weights.
     *
     * @throws UnsupportedOperationException if the descriptors are not binary vectors
     */
    @Deprecated
    default DescriptorComparator<D> getTverskyComparator(double alpha, double beta) {
        // The weights are passed on unchanged. The factory decides how they map to Tversky
        // parameters.
        return binaryFactory(this).forTverskyCoefficients(alpha, beta).descriptorComparator();
    }

    /** The generator's comparison context factory as a binary metric factory. */
    @SuppressWarnings("unchecked")
    private static <D extends Descriptor> BinaryVectorMetricFactory<ComparisonContext<? extends DescriptorComparator<D>, D, ?>>
            binaryFactory(DescriptorGenerator<D> g) {
        // The declared type of comparisonContextFactory() does not promise binary metrics, so the
        // runtime object is checked instead.
        Object f = g.comparisonContextFactory();
        // Float vector factories and other non-binary factories end here with
        // UnsupportedOperationException.
        if (!(f instanceof BinaryVectorMetricFactory)) {
            throw new UnsupportedOperationException("Binary metrics apply to binary vector descriptors only.");
        }
        // The type argument cannot be checked at run time. The cast holds as long as the factory
        // makes contexts for this generator's descriptor type.
        return (BinaryVectorMetricFactory<ComparisonContext<? extends DescriptorComparator<D>, D, ?>>) f;
    }
}
