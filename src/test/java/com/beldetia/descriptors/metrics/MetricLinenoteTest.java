package com.beldetia.descriptors.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldetia.apidiscovery.linenote.Linenote;

import org.junit.Test;

/** Choosing a binary metric by its one-line notation. */
public class MetricLinenoteTest {

    /** A factory whose "comparators" are the metric objects themselves. */
    private static class Factory implements BinaryVectorMetricFactory<BinaryVectorComparator> {
        @Override
        public BinaryVectorComparator forBinaryMetrics(BinaryMetrics m) {
            return m;
        }

        @Override
        public BinaryVectorComparator forTversky(TverskyParameters p) {
            return p;
        }

        @Override
        public BinaryVectorComparator forTverskyCoefficients(double alpha, double beta) {
            return TverskyParameters.of(beta, alpha);
        }

        @Override
        public BinaryVectorComparator defaultComparison() {
            return BinaryMetrics.BINARY_TANIMOTO;
        }

        @Override
        public Linenote<BinaryVectorComparator> comparisonLinenote() {
            // The linenote is built from this factory, so parse returns the metric objects
            // themselves, which lets assertSame hold.
            return new BinaryVectorMetricFactory.ToLinenote<BinaryVectorComparator>().apply(this);
        }
    }

    @Test
    public void metricsAreChosenByShortNameAndTverskyByPresetAndParameters() {
        Linenote<BinaryVectorComparator> note = new Factory().comparisonLinenote();
        assertSame(BinaryMetrics.BINARY_TANIMOTO, note.parse("tanimoto"));
        // Surrounding blanks are ignored, and the short name selects MANHATTAN_NORMALIZED.
        assertSame(BinaryMetrics.MANHATTAN_NORMALIZED, note.parse(" manhattan_norm "));
        assertTrue(note.getChoiceNames().contains("tversky"));

        // A bare "tversky" gives the first preset: query 0, target 1. Preset 4 is the reverse.
        TverskyParameters first = (TverskyParameters) note.parse("tversky");
        assertEquals(0.0, first.getCoeffQuery(), 0);
        assertEquals(1.0, first.getCoeffTarget(), 0);
        TverskyParameters fourth = (TverskyParameters) note.parse("tversky, preset: 4");
        assertEquals(1.0, fourth.getCoeffQuery(), 0);
        assertEquals(0.0, fourth.getCoeffTarget(), 0);
        TverskyParameters set = (TverskyParameters) note.parse("tversky, coeffT: 0.3, coeffQ: 0.6");
        assertEquals(0.6, set.getCoeffQuery(), 1e-12);
        assertEquals(0.3, set.getCoeffTarget(), 1e-12);
        // the preset itself is left as it was
        assertEquals(1.0, ((TverskyParameters) note.parse("tversky")).getCoeffTarget(), 0);

        // An unknown name, an unknown key, a preset out of range and a negative coefficient all
        // give IllegalArgumentException.
        for (String bad : new String[] {"cosine", "tanimoto, x: 1", "tversky, preset: 9", "tversky, coeffT: -1"}) {
            try {
                note.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
