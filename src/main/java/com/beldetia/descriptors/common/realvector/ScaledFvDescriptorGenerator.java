package com.beldetia.descriptors.common.realvector;

import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.common.comparison.FloatVectorComparisonContextFactory;
import com.beldetia.descriptors.metrics.FloatVectorMetricFactory;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;
import com.google.common.annotations.Beta;

/**
 * Generator of real vector descriptors given from outside (not computed from structures), kept
 * as floats or scaled to fixed point bytes or shorts; it also converts between the forms.
 */
@Beta
public interface ScaledFvDescriptorGenerator extends DescriptorGenerator<FloatVectorDescriptor>,
        FloatVectorMetricFactory<DescriptorComparator<FloatVectorDescriptor>> {

    /** A descriptor of the given values. */
    FloatVectorDescriptor fromFloats(float[] values);

    @Override
    FloatVectorComparisonContextFactory comparisonContextFactory();

    /** The comparator of a float vector metric. */
    @Deprecated
    DescriptorComparator<FloatVectorDescriptor> getFloatMetricsComparator(FloatVectorMetrics metric);

    float byteToFloat(byte b);

    float[] bytesToFloats(byte[] b);

    float shortToFloat(short s);

    float[] shortsToFloats(short[] s);

    byte floatToByte(float f);

    byte[] floatsToBytes(float[] f);

    short floatToShort(float f);

    short[] floatsToShorts(float[] f);

    double byteDiffSumToDouble(long diffSum);

    double byteSqrDiffSumToDouble(long diffSqrSum);

    double shortDiffSumToDouble(long diffSum);

    double shortSqrDiffSumToDouble(long diffSqrSum);

    double byteDomainToDouble(double b);

    double shortDomainToDouble(double s);
}
