package beldetia.descriptors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.text.ParseException;

import org.junit.Test;

/**
 * Binary fingerprint metrics over int words, the factory's metric strings, the text form of
 * fingerprints and the chemical fingerprint generator.
 */
public class BinarySimilarityTest {

    private static final int[] QUERY = {0b1111, 0};
    /**
     * TARGET shares bits 0 and 1 of word 0 with QUERY and adds bits 2 and 3 of word 1: 4 bits on
     * each side, 2 in common.
     */
    private static final int[] TARGET = {0b0011, 0b1100};

    private static float dissimilarity(String metric, int[] q, int[] t) throws Exception {
        SimilarityCalculator<int[]> c = SimilarityCalculatorFactory.create(metric);
        c.setQueryFingerprint(q);
        return c.getDissimilarity(t);
    }

    @Test
    public void metricsFollowTheirFormulas() throws Exception {
        // a = 4, b = 4, c = 2, 64 bits compared
        assertEquals(1 - 2f / 6, dissimilarity("Tanimoto", QUERY, TARGET), 1e-6);
        assertEquals(1 - 2f / 4, dissimilarity("Dice", QUERY, TARGET), 1e-6);
        assertEquals(1 - 2f / 4, dissimilarity("Substructure", QUERY, TARGET), 1e-6);
        // Tversky: c / (0.9 * (a - c) + 0.1 * (b - c) + c) = 2 / (1.8 + 0.2 + 2) = 0.5.
        assertEquals(1 - 2f / (0.9f * 2 + 0.1f * 2 + 2), dissimilarity("Tversky;0.9;0.1", QUERY, TARGET), 1e-6);
        // 4 bits differ, and Euclidean is their square root: 2.
        assertEquals(2f, dissimilarity("Euclidean", QUERY, TARGET), 1e-6);
        // Normalized by the 64 compared bits: sqrt(4 / 64) = 0.25.
        assertEquals((float) Math.sqrt(4.0 / 64), dissimilarity("Normalized_euclidean", QUERY, TARGET), 1e-6);
        assertEquals(0f, dissimilarity("Tanimoto", QUERY, QUERY), 0);
        // Two empty fingerprints count as identical rather than giving 0/0.
        assertEquals(0f, dissimilarity("Tanimoto", new int[2], new int[2]), 0);
    }

    @Test
    public void rangeLimitsTheComparedInts() throws Exception {
        // The range 1 to 2 compares only int 1: 6 and 3 share bit 1 of bits 0 to 2, Tanimoto 1/3.
        SimilarityCalculator<int[]> c = SimilarityCalculatorFactory.create("Tanimoto", 1, 2);
        c.setQueryFingerprint(new int[] {1, 6});
        assertEquals(1 - 1f / 3, c.getDissimilarity(new int[] {0, 3}), 1e-6);
    }

    @Test(expected = SimilarityException.class)
    public void shortTargetIsRefused() throws Exception {
        // A target shorter than the query is refused.
        dissimilarity("Tanimoto", QUERY, new int[] {1});
    }

    @Test(expected = ParseException.class)
    public void metricNamedTwiceIsRefused() throws Exception {
        // The same key twice in one parameter string is a parse error.
        SimilarityCalculatorFactory.create("Metrics=Tanimoto;Metrics=Dice");
    }

    @Test
    public void fingerprintTextRoundTrips() {
        int[] fp = {12, 0, -7, Integer.MIN_VALUE};
        // Ints joined by '|' in signed decimal, so MIN_VALUE keeps its sign.
        assertEquals("12|0|-7|-2147483648", InHouseDefaultParser.intArray2String(fp));
        assertArrayEquals(fp, InHouseDefaultParser.string2IntArray(InHouseDefaultParser.intArray2String(fp)));
        // On input, commas and spaces also separate the values.
        assertArrayEquals(new int[] {1, 2}, InHouseDefaultParser.string2IntArray(" 1, 2 "));
    }

    private static Molecule ring(int size, boolean aromatic, int substituents) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[size];
        for (int i = 0; i < size; i++) {
            double angle = 2 * Math.PI * i / size;
            a[i] = new MolAtom(6, Math.cos(angle), Math.sin(angle), 0);
            m.add(a[i]);
        }
        for (int i = 0; i < size; i++) {
            // Aromatic rings are drawn as alternating double and single bonds.
            m.add(new MolBond(a[i], a[(i + 1) % size], aromatic ? (i % 2 == 0 ? 2 : 1) : 1));
        }
        for (int s = 0; s < substituents; s++) {
            // Substituent s sits on ring atom s, pointing outwards at radius 2.
            MolAtom x = new MolAtom(6, 2 * Math.cos(2 * Math.PI * s / size), 2 * Math.sin(2 * Math.PI * s / size), 0);
            m.add(x);
            m.add(new MolBond(a[s], x, 1));
        }
        return m;
    }

    @Test
    public void chemicalFingerprintsRankCloseStructuresCloser() throws Exception {
        DescriptorGenerator g = new DescriptorGenerator("CF");
        g.setParameter("Length", "512");
        g.setParameter("BondCount", "7");
        g.setParameter("BitCount", "2");
        g.generate(ring(6, true, 0));
        int[] benzene = g.getAsIntArray();
        g.generate(ring(6, true, 1));
        int[] toluene = g.getAsIntArray();
        g.generate(ring(6, false, 0));
        int[] cyclohexane = g.getAsIntArray();
        // 512 bits in 32-bit ints make 16 words.
        assertEquals(16, benzene.length);
        assertTrue(dissimilarity("Tanimoto", benzene, toluene) < dissimilarity("Tanimoto", benzene, cyclohexane));
        // All of benzene's bits appear in toluene's, so the substructure dissimilarity is 0.
        assertEquals(0f, dissimilarity("Substructure", benzene, toluene), 1e-6);
    }

    @Test(expected = MDGeneratorException.class)
    public void lengthMustBeWholeInts() throws Exception {
        // 100 is not a multiple of 32, so the length is refused.
        new DescriptorGenerator("CF").setParameter("Length", "100");
    }
}
