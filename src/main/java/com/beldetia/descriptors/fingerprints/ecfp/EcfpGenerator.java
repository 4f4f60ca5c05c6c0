/*
 * Produces Ecfp descriptors for a Molecule and hands out comparators and a comparison context
 * factory for them. An implementation is obtained through EcfpParameters.getDescriptorGenerator,
 * which loads a ConstructEcfpGenerator service and passes it those parameters;
 * ThreadLocalizedEcfpParameters loads its own constructor service with the parameters it wraps.
 */
package com.beldetia.descriptors.fingerprints.ecfp;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.beldetia.descriptors.metrics.TverskyParameters;
import com.google.common.annotations.Beta;

/**
 * Generator of ECFP descriptors. For further information about ECFPs please refer to javadoc of {@link EcfpParameters}.
 *
 */
@Beta
public interface EcfpGenerator extends DescriptorGenerator<BinaryVectorDescriptor>, BinaryVectorMetricFactory<EcfpComparator> {

    /**
     * Each deprecated comparator getter names, through its MetricFactory annotation, the method to
     * use instead.
     */
    @Deprecated
    @Reflect.MetricFactory(methodname = "defaultComparison")
    EcfpComparator getDefaultComparator();

    @Deprecated
    @Reflect.MetricFactory(methodname = "forBinaryMetrics")
    EcfpComparator getBinaryMetricsComparator(BinaryMetrics metrics);

    @Deprecated
    @Reflect.MetricFactory(methodname = "forTversky")
    EcfpComparator getTverskyComparator(TverskyParameters parameters);

    /**
     * alpha and beta are the two Tversky weights, given directly rather than as a
     * TverskyParameters object.
     */
    @Deprecated
    @Reflect.MetricFactory(methodname = "forTverskyCoefficients")
    EcfpComparator getTverskyComparator(double alpha, double beta);

    BinaryLongComparisonContextFactory comparisonContextFactory();

    Ecfp generateDescriptor(Molecule molecule);

    EcfpParameters getParameters();

}
