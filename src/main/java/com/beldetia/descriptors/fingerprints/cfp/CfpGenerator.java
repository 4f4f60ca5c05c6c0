/*
 * Declares the generator for hashed binary path fingerprints. It narrows the generic descriptor
 * generator and binary metric factory so that parameters, comparators and descriptors come back as
 * their fingerprint-specific types. Instances are obtained through
 * CfpParameters.getDescriptorGenerator, which delegates to a loaded ConstructCfpGenerator service.
 */
package com.beldetia.descriptors.fingerprints.cfp;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.beldetia.descriptors.metrics.TverskyParameters;
import com.google.common.annotations.Beta;

@Beta
public interface CfpGenerator
extends DescriptorGenerator<BinaryVectorDescriptor>,
        BinaryVectorMetricFactory<CfpComparator> {
    
    /**
     * Covariant override, so callers get CfpParameters without a cast.
     */
    @Override
    CfpParameters getParameters();
    
    /**
     * Returns the default comparator for 
     * {@link com.beldetia.descriptors.fingerprints.cfp.Cfp} objects
     * 
     * @return the default comparator
     */
    @Deprecated
    @Override
    @Reflect.MetricFactory(methodname = "defaultComparison")
    CfpComparator getDefaultComparator();

    
    /**
     * Each deprecated comparator factory carries a Reflect.MetricFactory method name, and the two
     * getTverskyComparator overloads carry different names.
     */
    @Deprecated
    @Override
    @Reflect.MetricFactory(methodname = "forBinaryMetrics")
    CfpComparator getBinaryMetricsComparator(BinaryMetrics metric);

    @Deprecated
    @Override
    @Reflect.MetricFactory(methodname = "forTversky")
    CfpComparator getTverskyComparator(TverskyParameters parameters);

    @Deprecated
    @Override
    @Reflect.MetricFactory(methodname = "forTverskyCoefficients")
    CfpComparator getTverskyComparator(double a, double b);

    /**
     * In ConstructCfpGeneratorImpl this factory is built from the fingerprint length and the same
     * serializer that the descriptors use.
     */
    BinaryLongComparisonContextFactory comparisonContextFactory();
    
    /**
     * Narrows the result to Cfp; the shown implementation converts the generic descriptor with
     * Reflect.asInstanceOf.
     */
    public Cfp generateDescriptor(Molecule mol);
}
