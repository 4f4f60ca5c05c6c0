package beldetia.descriptors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.db.TableType;
import beldetia.jchem.db.model.Fingerprints;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;

import com.beldetia.util.BinaryDataUtil;

import org.junit.Test;

/**
 * Reaction fingerprints, their parameters and the fingerprint helpers the screens use.
 */
public class ReactionFingerprintTest {

    /** A chain of carbons (and an oxygen at the end if {@code o}), atom maps 1, 2, ... */
    private static Molecule chain(int carbons, boolean o, int oBond) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < carbons + (o ? 1 : 0); i++) {
            MolAtom a = new MolAtom(i < carbons ? 6 : 8, i * 1.5, 0, 0);
            a.setAtomMap(i + 1);
            m.add(a);
            if (prev != null) {
                // Only the bond that reaches the oxygen (i == carbons) takes oBond; every other
                // bond is single. Equal atom maps pair reactant atoms with product atoms.
                m.add(new MolBond(prev, a, i == carbons ? oBond : 1));
            }
            prev = a;
        }
        return m;
    }

    private static RxnMolecule reaction(Molecule reactant, Molecule product) {
        RxnMolecule r = new RxnMolecule();
        r.addComponent(reactant, RxnMolecule.REACTANTS);
        r.addComponent(product, RxnMolecule.PRODUCTS);
        return r;
    }

    private static ReactionFingerprint rf(RxnMolecule r) throws MDGeneratorException {
        ReactionFingerprint f = new ReactionFingerprint();
        f.generate(r);
        return f;
    }

    @Test
    public void oxidationFingerprintTellsReactionsApart() throws Exception {
        // The reactant and product differ only in the C-O bond order, 1 versus 2, with the same
        // maps.
        ReactionFingerprint oxidation = rf(reaction(chain(3, true, 1), chain(3, true, 2)));
        ReactionFingerprint same = rf(reaction(chain(3, true, 1), chain(3, true, 2)));
        ReactionFingerprint other = rf(reaction(chain(4, false, 1), chain(4, true, 1)));
        // default length 2048 bits
        assertEquals(256, oxidation.toData().length);
        assertEquals(0f, oxidation.getDissimilarity(same, 3), 0f);
        assertTrue(oxidation.getDissimilarity(other, 3) > 0f);
        // the reactants of the oxidation are the same alcohol: reactant metric 0, product metric not
        ReactionFingerprint reduction = rf(reaction(chain(3, true, 1), chain(3, false, 1)));
        // Metric 0 gives 0 here because both reactions start from the same alcohol; metric 1 tells
        // the different products apart.
        assertEquals(0f, oxidation.getDissimilarity(reduction, 0), 0f);
        assertTrue(oxidation.getDissimilarity(reduction, 1) > 0f);
        // Every atom carries a map, so the mapping is complete.
        assertFalse(oxidation.isReactionMappingIncomplete());
    }

    @Test
    public void foldedSidesContainTheFullLengthFingerprintOfEachComponent() throws Exception {
        Molecule alcohol = chain(3, true, 1);
        ReactionFingerprint f = rf(reaction(alcohol, chain(3, true, 2)));
        int[] rfp = BinaryDataUtil.getBytesInInts(f.toData());
        // The union of the folded sides must contain every bit of the reactant's own fingerprint
        // generated at the same int length.
        int[] union = ReactionFingerprint.getChemicalHashedFingerprint(rfp, rfp.length);
        int[] cf = new MolHandler(alcohol.clone()).generateFingerprintInInts(rfp.length, 2, 6);
        assertTrue(Fingerprints.fromIntArray(union).contains(Fingerprints.fromIntArray(cf)));
        // data round trip
        ReactionFingerprint copy = new ReactionFingerprint();
        // Comparing toString checks the byte round trip.
        copy.fromData(f.toData());
        assertEquals(f.toString(), copy.toString());
    }

    @Test
    public void parametersAndMetricsComeFromTheConfiguration() {
        RFParameters p = new RFParameters();
        assertEquals(2048, p.getLength());
        // The default configuration defines 5 metrics, and metric 0 has threshold 0.2.
        assertEquals(5, p.getNumberOfMetrics());
        assertEquals("MediumReactionTanimoto", p.getMetricName(3));
        assertEquals(3, p.getMetricIndex("MediumReactionTanimoto"));
        assertEquals(0.2f, p.getThreshold(0), 0f);
        p.setBondCount(4);
        assertEquals(4, p.getBondCount());
        try {
            // 100 is not a multiple of 128.
            p.setLength(100);
            fail("length not a multiple of 128");
        } catch (MDParametersException expected) {
        }
        // Only the length in the default document changes, so the type name read back stays
        // ReactionFingerprint.
        RFParameters q = new RFParameters(p.getDefaultDocumentFrame().replace("Length=\"2048\"", "Length=\"1024\""));
        assertEquals(1024, q.getLength());
        assertEquals("ReactionFingerprint", MDParameters.getDescriptorTypeName(q.toString()));
        // setParameters replaces the metric list. Only "Strict" remains, and its metric is number
        // 4 of the five internal ones.
        q.setParameters("<ScreeningConfiguration><ParametrizedMetrics><ParametrizedMetric Name=\"Strict\""
            + " Metric=\"StrictReactionTanimoto\" Threshold=\"0.4\"/></ParametrizedMetrics></ScreeningConfiguration>");
        assertEquals(1, q.getNumberOfMetrics());
        assertEquals(4, q.getInternalMetricIndex());
        assertEquals(0.4f, q.getThreshold(), 1e-6f);
        try {
            new RFParameters("<BCUTConfiguration/>");
            fail("wrong configuration accepted");
        } catch (MDParametersException expected) {
        }
    }

    @Test
    public void fingerprintHelpers() {
        int[] ints = {0x01020304, -1, 0};
        // Ints to bytes and back is lossless, and reading 4 bytes at offset 0 gives the first int
        // again.
        assertArrayEquals(ints, BinaryDataUtil.getBytesInInts(BinaryDataUtil.getFingerprintInBytes(ints)));
        assertEquals(0x01020304, BinaryDataUtil.getFingerprintInInt(BinaryDataUtil.getFingerprintInBytes(ints), 0));
        // 33 bits need 2 ints of 32.
        assertEquals(2, BinaryDataUtil.translateBitCountToIntCount(33));
        byte[] a = {0x0f, 0x11};
        // and/or work in place on the first array: 0x0f & 0x03 = 0x03 and 0x11 & 0x10 = 0x10, then
        // OR with 0x40 and 0x01 gives 0x43 and 0x11.
        BinaryDataUtil.and(a, new byte[] {0x03, 0x10});
        assertArrayEquals(new byte[] {0x03, 0x10}, a);
        BinaryDataUtil.or(a, new byte[] {0x40, 0x01});
        assertArrayEquals(new byte[] {0x43, 0x11}, a);
        // {3} sets the bit of value 2, which {1} lacks, so {1} does not contain {3}.
        assertFalse(Fingerprints.fromIntArray(new int[] {1}).contains(Fingerprints.fromIntArray(new int[] {3})));
        assertEquals(TableType.REACTIONS, TableType.fromLegacyCode(1));
        assertEquals(4, TableType.QUERY_STRUCTURES.getLegacyCode());
    }
}
