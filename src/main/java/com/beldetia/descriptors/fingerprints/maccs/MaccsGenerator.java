/*
 * Declares the MACCS generator contract, narrowing the generic descriptor generator and metric
 * factory methods to MACCS types: Maccs descriptors, MaccsParameters, MaccsComparator and a
 * BinaryLongComparisonContextFactory.
 */
package com.beldetia.descriptors.fingerprints.maccs;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.beldetia.descriptors.metrics.TverskyParameters;

/**
 * Generates MACCS fingerprints from molecules.
 * 
 */

public interface MaccsGenerator extends DescriptorGenerator<BinaryVectorDescriptor>, 
                                        BinaryVectorMetricFactory<MaccsComparator> {

    /**
     * Each comparator accessor here is deprecated and carries a Reflect.MetricFactory annotation
     * naming a method: defaultComparison for this one, and forBinaryMetrics, forTversky and
     * forTverskyCoefficients for the three below.
     */
    @Override
    @Deprecated
    @Reflect.MetricFactory(methodname="defaultComparison")
    MaccsComparator getDefaultComparator();
    
    @Override
    @Deprecated
    @Reflect.MetricFactory(methodname="forBinaryMetrics")
    MaccsComparator getBinaryMetricsComparator(final BinaryMetrics searchMetric);

    @Override
    @Deprecated
    @Reflect.MetricFactory(methodname="forTversky")
    MaccsComparator getTverskyComparator(final TverskyParameters parameters);

    @Override
    @Deprecated
    @Reflect.MetricFactory(methodname="forTverskyCoefficients")
    MaccsComparator getTverskyComparator(final double alphaWeight, final double betaWeight);
    
    @Override
    MaccsParameters getParameters();
    
    /**
     * Narrows the return type to Maccs so callers get the MACCS descriptor type without a cast.
     */
    @Override
    Maccs generateDescriptor(Molecule m);
    
    @Override
    BinaryLongComparisonContextFactory comparisonContextFactory();
    
}
