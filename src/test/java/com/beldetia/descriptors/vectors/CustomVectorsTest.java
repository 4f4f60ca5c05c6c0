package com.beldetia.descriptors.vectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;
import com.beldetia.descriptors.vectors.binary.BvGenerator;
import com.beldetia.descriptors.vectors.binary.BvParameters;
import com.beldetia.descriptors.vectors.floats.FvGenerator;
import com.beldetia.descriptors.vectors.floats.FvParameters;

import org.junit.Test;

/** Custom (external) float and binary vector descriptors. */
public class CustomVectorsTest {

    @Test
    public void floatVectorsCompareAndSerialize() {
        FvGenerator g = new FvParameters.Builder().length(3).build().getDescriptorGenerator();
        FloatVectorDescriptor a = g.fromFloats(new float[] {1, 2, 0});
        // The string form is the floats separated by spaces.
        FloatVectorDescriptor b = g.fromString("2 1 0");
        // The default comparator is Euclidean: sqrt(1 + 1).
        assertEquals(Math.sqrt(2), g.getDefaultComparator().calculateDissimilarity(a, b), 1e-6);
        assertEquals(0.5, g.forFloatMetrics(FloatVectorMetrics.TANIMOTO_HISTOGRAM).calculateDissimilarity(a, b), 1e-6);
        assertArrayEquals(a.getFP(), g.fromByteArray(g.toByteArray(a)).getFP(), 0f);
        try {
            g.fromFloats(new float[2]);
            fail("length mismatch");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scaledAndCompressedVectors() {
        // SCALED_BYTE stores values of [0, 10] as byte levels, a step of 10/255.
        FvGenerator g = new FvParameters.Builder().length(8).numericRepresentation(FvParameters.NumericRepresentation.SCALED_BYTE)
            .scaledMin(0).scaledMax(10).sparseCompression(FvParameters.SparseCompression.ZRLL_BYTES).build()
            .getDescriptorGenerator();
        float[] v = {0, 0, 0, 0, 0, 5, 10, 0};
        FloatVectorDescriptor d = g.fromFloats(v);
        float[] back = d.getFP();
        for (int i = 0; i < v.length; i++) {
            // Tolerance of half a step (about 0.0196) plus float slack.
            assertEquals(v[i], back[i], 10.0 / 255 / 2 + 1e-6);
        }
        byte[] stored = g.toByteArray(d);
        // The run of five leading zeros is compressed, so fewer than 8 bytes are stored.
        assertTrue("the zero runs are compressed", stored.length < v.length);
        // Values already quantized come back exactly, so the tolerance is 0.
        assertArrayEquals(back, g.fromByteArray(stored).getFP(), 0f);
    }

    @Test
    public void binaryVectorsInPackedTextForm() {
        BvGenerator g = new BvParameters.Builder().length(64).stringFormat(BvParameters.StringFormat.PACKED_INT_TABSEP).build()
            .getDescriptorGenerator();
        // Tab-separated packed ints. 3 sets the two lowest bits.
        BinaryVectorDescriptor a = g.fromString("3\t0");
        BinaryVectorDescriptor b = g.fromString("1\t0");
        assertEquals(2, a.getBitCount());
        assertEquals("3\t0", g.toString(a));
        // b has one of a's two bits: similarity 1/2, dissimilarity 0.5.
        assertEquals(0.5, g.forBinaryMetrics(BinaryMetrics.BINARY_TANIMOTO).calculateDissimilarity(a, b), 1e-12);
        assertEquals(0.0, g.getDefaultComparator().calculateDissimilarity(a, g.fromByteArray(g.toByteArray(a))), 0);
        try {
            // Custom vectors come only from given values, so generating from a structure throws
            // UnsupportedOperationException.
            g.generateDescriptor(null);
            fail("no generation from structures");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
