/*
 * Declares the generator contract for 2D pharmacophore fingerprints: building a fingerprint from a
 * molecule, returning its parameters, and giving a comparison context factory and comparators.
 */
package com.beldetia.descriptors.fingerprints.pf2d;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.common.comparison.FloatVectorComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.metrics.FloatVectorMetricFactory;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;

/**
 * Descriptor generator for 2D atompair pharmacophore fingerprints
 *
 */
public interface PfGenerator extends DescriptorGenerator<FloatVectorDescriptor>,
        FloatVectorMetricFactory<PfComparator> {

    /**
     * The annotation names a method by string; renaming it must keep that reference valid.
     */
    @Deprecated
    @Reflect.MetricFactory(methodname = "defaultComparison")
    PfComparator getDefaultComparator();

    @Deprecated
    @Reflect.MetricFactory(methodname = "forFloatMetrics")
    PfComparator getFloatVectorComparator(FloatVectorMetrics metric);

    FloatVectorComparisonContextFactory comparisonContextFactory();

    /**
     * Returns the pharmacophore-specific descriptor type.
     */
    PharmacophoreFP generateDescriptor(Molecule mol);

    PfParameters getParameters();

}
