package beldetia.descriptors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import org.junit.Test;

/** Chemical fingerprint, metric and hypothesis rules the screening tools rest on. */
public class DescriptorRulesTest {

    /**
     * All fingerprints built here use length 512, bond count 5 and bit count 2, so any two of them
     * can be compared bit for bit.
     */
    private static ChemicalFingerprint cf(String smiles) throws Exception {
        CFParameters p = new CFParameters();
        p.setLength(512);
        p.setBondCount(5);
        p.setBitCount(2);
        ChemicalFingerprint f = new ChemicalFingerprint(p);
        f.generate(MolImporter.importMol(smiles));
        return f;
    }

    @Test
    public void chemicalFingerprintTanimotoAndSubsets() throws Exception {
        ChemicalFingerprint phenol = cf("Oc1ccccc1");
        assertTrue(phenol.toString().indexOf('1') >= 0);
        assertEquals(0f, phenol.getTanimoto(cf("Oc1ccccc1")), 0f);
        // Aromatic and Kekule input of the same molecule must set the same bits.
        assertEquals("same fingerprint from Kekule input", 0f, phenol.getTanimoto(cf("OC1=CC=CC=C1")), 0f);
        ChemicalFingerprint ethane = cf("CC");
        ChemicalFingerprint propanol = cf("CCCO");
        // Each bit ethane sets must also be set by propanol. The reverse fails because propanol
        // sets bits ethane lacks, so the distance lies strictly between 0 and 1.
        assertTrue(ethane.isSubSetOf(propanol));
        assertFalse(propanol.isSubSetOf(ethane));
        float d = ethane.getTanimoto(propanol);
        assertTrue(d > 0 && d < 1);

        ChemicalFingerprint a = new ChemicalFingerprint(new CFParameters());
        ChemicalFingerprint b = new ChemicalFingerprint(new CFParameters());
        // The words 1 and 2 share no bit, and each side has one bit the other lacks, so the
        // Euclidean distance is sqrt(1 + 1) ≈ 1.4142.
        a.fromString("1 0");
        b.fromString("2 0");
        assertEquals("disjoint bits", 1f, a.getTanimoto(b), 0f);
        assertEquals(1.4142f, a.getEuclidean(b), 1e-4f);

        // the byte form survives a round trip
        ChemicalFingerprint copy = new ChemicalFingerprint(new CFParameters());
        // Comparing the decimal strings checks every word after the byte round trip, not only the
        // set bits.
        copy.fromData(phenol.toData());
        assertEquals(phenol.toDecimalString(), copy.toDecimalString());
    }

    @Test
    public void configurationIsReadAndChecked() {
        // The configuration lists no metrics, so the 2 default metrics remain.
        CFParameters p = new CFParameters("<ChemicalFingerprintConfiguration><Parameters Length=\"256\" BondCount=\"4\""
            + " BitCount=\"1\"/></ChemicalFingerprintConfiguration>");
        assertEquals(256, p.getLength());
        assertEquals(4, p.getBondCount());
        assertEquals("default metrics", 2, p.getNumberOfMetrics());
        try {
            // 100 = 3 * 32 + 4, so this length is not a multiple of 32.
            p.setLength(100);
            fail("a length that is not a multiple of 32 is refused");
        } catch (MDParametersException expected) {
        }
        try {
            // The root element must name this descriptor's own configuration.
            new CFParameters("<ReactionFingerprintConfiguration/>");
            fail("another descriptor's configuration is refused");
        } catch (MDParametersException expected) {
        }
    }

    /** The Markush default names a screening metric of its own, which no dissimilarity uses. */
    @Test
    public void markushParametersReadTheirScreeningMetric() {
        MarkushDescriptorParameters p = new MarkushDescriptorParameters();
        assertEquals("Screen", p.getMetricName());
        try {
            p.getInternalMetricIndex();
            fail("the Markush descriptor has no Screen dissimilarity");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tverskyBounds() {
        float[] x = {1, 2, 0};
        float[] y = {0, 0, 3};
        // With alpha = beta = 1, identical histograms give 0 and histograms with no common cell
        // give 1.
        assertEquals(0f, Metrics.tversky(x, 1, x.clone(), 1), 0f);
        assertEquals(1f, Metrics.tversky(x, 1, y, 1), 0f);
        // alpha = beta = 1: Tanimoto on histograms, 1 - c / (a + b - c) = 1 - 2 / (3 + 2 - 2)
        assertEquals(1f / 3, Metrics.tversky(x, 1, new float[] {1, 1, 0}, 1), 1e-6f);
        // alpha = 0 ignores what only the first has: the second is contained in the first
        assertEquals(0f, Metrics.tversky(x, 0, new float[] {1, 1, 0}, 1), 1e-6f);
        // -1 has all 32 bits of an int set.
        assertEquals(32, Metrics.calcBitCount(-1));
    }

    @Test
    public void hypothesesTakeMinimumAverageAndRejectUnknownNames() throws Exception {
        // Minimum takes the minimum of each cell, which for bits is AND: {1,0,1,1} and {1,1,0,1}
        // give {1,0,0,1}.
        MDSet q1 = set(new float[] {1, 0, 1, 1});
        MDSet q2 = set(new float[] {1, 1, 0, 1});
        MDHypothesisGenerator min = MDHypothesisCreator.create("Minimum");
        min.add(q1);
        min.add(q2);
        assertArrayEquals(new float[] {1, 0, 0, 1}, head(min.generate()), 0f);
        MDHypothesisGenerator avg = MDHypothesisCreator.create("Average");
        avg.add(q1);
        avg.add(q2);
        // the average of bits is written back as bits: any non-zero cell is set
        assertArrayEquals(new float[] {1, 1, 1, 1}, head(avg.generate()), 0f);
        // Median is accepted. Any name outside the creator's list throws IllegalArgumentException.
        assertEquals("Median", MDHypothesisCreator.create("Median").getTypeName());
        try {
            MDHypothesisCreator.create("Maximum");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void arrayReaderServesTheSetsAgainAfterReset() throws Exception {
        MDSet[] sets = {set(new float[] {1}), set(new float[] {0, 1})};
        // This source hands out each set once and then only null, so a reset can only work if
        // MDArrayReader keeps its own copy.
        MDReader source = new MDReader() {
            int i = 0;

            @Override
            public MDSet next() {
                return i < sets.length ? sets[i++] : null;
            }

            @Override
            public void close() {
            }
        };
        MDArrayReader r = new MDArrayReader(source);
        // size() is known before the first next(), because the whole source is read at
        // construction.
        assertEquals(2, r.size());
        assertEquals(sets[0], r.next());
        assertEquals(sets[1], r.next());
        assertEquals(null, r.next());
        r.reset();
        assertEquals(sets[0], r.next());
    }

    @Test
    public void descriptorFileReaderReadsTheFileAgainAfterReset() throws Exception {
        java.io.File f = java.io.File.createTempFile("cfp", ".txt");
        f.deleteOnExit();
        String first = cf("CCO").toString();
        // File layout: a type line, then the parameter XML with its newlines written as a literal
        // backslash-n so it fits on one line, then one "id fingerprint" line per record.
        java.nio.file.Files.write(f.toPath(), ("ChemicalFingerprint\n"
                + new CFParameters().toString().replace("\n", "\\n") + "\n1 " + first + "\n2 "
                + cf("c1ccccc1").toString() + "\n").getBytes());
        MDFileReader r = new MDFileReader(f.getPath());
        assertEquals(first, r.next().getDescriptor(0).toString());
        assertEquals(2, r.next().getId());
        // reset starts again from the first record, so id 1 is served a second time.
        r.reset();
        MDSet again = r.next();
        assertEquals(1, again.getId());
        assertEquals(first, again.getDescriptor(0).toString());
        r.close();
    }

    @Test
    public void pharmacophoreFingerprintParametersNeedTheDescriptorLicence() {
        try {
            // Both parameter constructors check their licence, and the error message names the
            // product.
            new PFParameters();
            fail("refused without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("Molecular Descriptors"));
        }
    }

    @Test
    public void ecfpParametersNeedTheEcfpLicence() {
        try {
            new ECFPParameters();
            fail("refused without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("ECFP/FCFP"));
        }
    }

    /**
     * Makes a set with id 1 holding one fingerprint with default parameters, filled from the given
     * cells.
     */
    private static MDSet set(float[] bits) {
        ChemicalFingerprint f = new ChemicalFingerprint(new CFParameters());
        f.fromFloatArray(bits);
        MDSet s = new MDSet(1);
        s.setDescriptors(new MolecularDescriptor[] {f});
        return s;
    }

    /**
     * The fingerprint covers the whole default length, so only the first 4 cells are compared.
     */
    private static float[] head(MDSet s) {
        float[] all = s.getDescriptor(0).toFloatArray();
        return java.util.Arrays.copyOf(all, 4);
    }
}
