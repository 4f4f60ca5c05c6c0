package com.beldetia.descriptors.fingerprints.pf2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;

import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.impl.FloatsComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;

import org.junit.Test;

/** The PF2D generator is licensed; the float vector comparison behind it. */
public class PfGeneratorTest {

    /**
     * A test descriptor carrying only a vector and a guard. Its norms are 0, so the values checked
     * below come from the vectors alone.
     */
    private static FloatVectorDescriptor fv(final Object guard, final float... v) {
        return new FloatVectorDescriptor() {
            @Override
            public float[] getFP() {
                // A copy each time, so no caller can change v.
                return v.clone();
            }

            @Override
            public double getEuclideanNorm() {
                return 0;
            }

            @Override
            public double getManhattanNorm() {
                return 0;
            }

            @Override
            public double getMaximumNorm() {
                return 0;
            }

            @Override
            public Object getGuardObject() {
                return guard;
            }
        };
    }

    @Test
    public void generatorNeedsTheDescriptorLicence() {
        try {
            // Making the generator already needs the licence, before any descriptor is made.
            new PfParameters().getDescriptorGenerator();
            fail("refused without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("Molecular Descriptors"));
        }
    }

    @Test
    public void histogramComparison() {
        // One guard shared by the serializer and every descriptor; a descriptor with a fresh guard
        // is refused below.
        Object guard = Guarded.New.guardObject();
        // Every serializer call throws UnsupportedOperationException, so comparing byte arrays
        // fails below.
        DescriptorSerializer serializer = Reflect.throwingUnsupportedOperationExceptionGuarded(
            DescriptorSerializer.class, guard, "no serialization");
        // 3 is the vector length.
        FloatsComparisonContextFactory f = new FloatsComparisonContextFactory(3, serializer, FloatVectorMetrics.TANIMOTO_HISTOGRAM);
        DescriptorComparator<FloatVectorDescriptor> c = f.defaultComparison().descriptorComparator();
        FloatVectorDescriptor a = fv(guard, 1, 2, 0);
        assertEquals(0.0, c.calculateDissimilarity(a, fv(guard, 1, 2, 0)), 0);
        // Sum of minima 1+1+0 = 2, sum of maxima 2+2+0 = 4, so the similarity is 0.5 and the
        // dissimilarity 0.5.
        assertEquals(0.5, c.calculateDissimilarity(a, fv(guard, 2, 1, 0)), 1e-12);
        // No position is shared, so the sum of minima is 0 and the dissimilarity 1.
        assertEquals(1.0, c.calculateDissimilarity(a, fv(guard, 0, 0, 3)), 0);
        // Tversky with alpha = beta = 1 is the histogram Tanimoto
        assertEquals(0.5, f.forTverskyCoefficients(1, 1).descriptorComparator()
            .calculateDissimilarity(a, fv(guard, 2, 1, 0)), 1e-12);
        // no penalty for what only the target has: a query inside the target is at distance 0
        assertEquals(0.0, f.forTverskyCoefficients(0, 1).descriptorComparator()
            .calculateDissimilarity(a, fv(guard, 1, 1, 0)), 1e-12);
        try {
            c.calculateDissimilarity(a, fv(Guarded.New.guardObject(), 1, 2, 0));
            fail("another generator's descriptor");
        } catch (IllegalArgumentException expected) {
        }
        try {
            c.calculateDissimilarity(new byte[1], new byte[1]);
            fail("no serialization for pharmacophore fingerprints");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
