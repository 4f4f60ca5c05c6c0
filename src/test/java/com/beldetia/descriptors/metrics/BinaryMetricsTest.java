package com.beldetia.descriptors.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

/** The binary and float metrics, and their fast calculators on packed bit vectors. */
public class BinaryMetricsTest {

    @Test
    public void tanimotoOfIdenticalIsOneOfDisjointZero() {
        BinaryMetrics t = BinaryMetrics.BINARY_TANIMOTO;
        // 64-bit vectors with 10 bits each
        assertEquals(1.0, t.calculateBinaryVectorSimilarity(64, 0, 0, 10), 0);
        assertEquals(0.0, t.calculateBinaryVectorDissimilarity(64, 0, 0, 10), 0);
        assertEquals(0.0, t.calculateBinaryVectorSimilarity(64, 10, 10, 0), 0);
        assertEquals(1.0, t.calculateBinaryVectorDissimilarity(64, 10, 10, 0), 0);
        // Popcounts 4 and 1. The second vector shares none of these bits (0xF0 & 0x0F = 0, 1 & 2 =
        // 0), so the dissimilarity is 1.
        long[] a = {0xF0L, 1L};
        assertEquals(0.0, t.getUnguardedDissimilarityCalculator(128).calculateDissimilarity(a, a.clone()), 0);
        assertEquals(1.0, t.getUnguardedDissimilarityCalculator(128)
            .calculateDissimilarity(a, new long[] {0x0FL, 2L}), 0);
    }

    @Test
    public void packedCalculatorsAgreeWithTheCountFormulas() {
        Random r = new Random(7);
        int bits = 128;
        for (int round = 0; round < 50; round++) {
            // ANDing two random longs sets each bit with probability 1/4, which gives sparse
            // vectors.
            long[] target = {r.nextLong() & r.nextLong(), r.nextLong() & r.nextLong()};
            long[] query = {r.nextLong() & r.nextLong(), r.nextLong() & r.nextLong()};
            // to: bits only in the target; qo: only in the query; c: in both.
            int to = 0, qo = 0, c = 0;
            for (int i = 0; i < 2; i++) {
                to += Long.bitCount(target[i] & ~query[i]);
                qo += Long.bitCount(query[i] & ~target[i]);
                c += Long.bitCount(target[i] & query[i]);
            }
            for (BinaryMetrics m : BinaryMetrics.values()) {
                // For every metric, the packed calculator must agree with the count formula within
                // 1e-12.
                assertEquals(m.name(), m.calculateBinaryVectorDissimilarity(bits, to, qo, c),
                    m.getUnguardedDissimilarityCalculator(bits).calculateDissimilarity(target, query), 1e-12);
            }
            // Unequal coefficients, and to usually differs from qo, so swapping target and query
            // in the calculator would show.
            TverskyParameters tv = TverskyParameters.of(0.3, 0.7);
            assertEquals(tv.calculateBinaryVectorDissimilarity(bits, to, qo, c),
                tv.getUnguardedDissimilarityCalculator(bits).calculateDissimilarity(target, query), 1e-12);
            // alpha = beta = 1 is Tanimoto
            assertEquals(BinaryMetrics.BINARY_TANIMOTO.calculateBinaryVectorDissimilarity(bits, to, qo, c),
                TverskyParameters.of(1, 1).calculateBinaryVectorDissimilarity(bits, to, qo, c), 1e-12);
        }
    }

    @Test
    public void countsMustFitTheVector() {
        try {
            // 5 + 4 + 1 = 10 counted bits, more than the vector's 8.
            BinaryMetrics.MANHATTAN.calculateBinaryVectorDissimilarity(8, 5, 4, 1);
            fail("10 bits do not fit into 8");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Negative counts are refused too.
            BinaryMetrics.BINARY_TANIMOTO.calculateBinaryVectorDissimilarity(8, -1, 0, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void floatMetrics() {
        float[] a = {1, 2, 0};
        float[] b = {2, 1, 0};
        // Differences (-1, 1, 0) give Euclidean sqrt(2), Manhattan 2, maximum 1. Histogram: minima
        // 2 over maxima 4, so 0.5.
        assertEquals(Math.sqrt(2), FloatVectorMetrics.EUCLIDEAN.calculateFloatVectorDissimilarity(a, b), 1e-9);
        assertEquals(2, FloatVectorMetrics.MANHATTAN.calculateFloatVectorDissimilarity(a, b), 1e-9);
        assertEquals(1, FloatVectorMetrics.MAXIMUM.calculateFloatVectorDissimilarity(a, b), 1e-9);
        assertEquals(0.5, FloatVectorMetrics.TANIMOTO_HISTOGRAM.calculateFloatVectorDissimilarity(a, b), 1e-9);
        assertEquals(1.0, FloatVectorMetrics.TANIMOTO_HISTOGRAM.calculateFloatVectorSimilarity(a, a.clone()), 1e-9);
        try {
            FloatVectorMetrics.EUCLIDEAN.calculateFloatVectorDissimilarity(a, new float[2]);
            fail("lengths differ");
        } catch (IllegalArgumentException expected) {
        }
    }
}
