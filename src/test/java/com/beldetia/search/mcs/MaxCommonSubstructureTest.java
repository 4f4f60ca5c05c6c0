package com.beldetia.search.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The matching rules of the maximum common substructure search and its options.
 */
public class MaxCommonSubstructureTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    /**
     * Builds a new search for every call and returns only the first result.
     */
    private static McsSearchResult mcs(McsSearchOptions.Builder options, String query, String target)
            throws Exception {
        MaxCommonSubstructure search = MaxCommonSubstructure.newInstance(options.build());
        search.setMolecules(mol(query), mol(target));
        return search.nextResult();
    }

    private static int bonds(McsSearchOptions.Builder options, String query, String target) throws Exception {
        return mcs(options, query, target).getBondCount();
    }

    private static McsSearchOptions.Builder opts() {
        return new McsSearchOptions.Builder();
    }

    @Test
    public void atomAndBondPropertiesMatchAsTheOptionsSay() throws Exception {
        // Acetic acid and ethane-1,1-diol share C-C and one C-O; the C=O counts without bond types.
        assertEquals(2, bonds(opts(), "CC(=O)O", "CC(O)O"));
        // Without bond types, the C=O of the query may map onto a C-O of the target, giving 3.
        assertEquals(3, bonds(opts().bondTypeMatching(false), "CC(=O)O", "CC(O)O"));
        // Charges count only when asked for.
        assertEquals(3, bonds(opts(), "CC(=O)[O-]", "CC(=O)O"));
        // With charge matching, [O-] no longer maps onto the neutral O, so its C-O bond drops: 3
        // becomes 2.
        assertEquals(2, bonds(opts().chargeMatching(true), "CC(=O)[O-]", "CC(=O)O"));
        // Elements count unless atom type matching is off.
        assertEquals(1, bonds(opts(), "CCO", "CCC"));
        assertEquals(2, bonds(opts().atomTypeMatching(false), "CCO", "CCC"));
        // Isotopes and atom maps, when asked for.
        assertEquals(2, bonds(opts(), "[13CH3]CO", "CCO"));
        // The 13C methyl no longer maps onto the plain carbon, so the first C-C drops.
        assertEquals(1, bonds(opts().isotopeMatching(true), "[13CH3]CO", "CCO"));
        assertEquals(2, bonds(opts(), "[CH3:1][CH2:2]O", "[CH3:1][CH2:2]CO"));
        // With atom map matching, the expected count falls from 2 to 1.
        assertEquals(1, bonds(opts().atomMapMatching(true), "[CH3:1][CH2:2]O", "[CH3:1][CH2:2]CO"));
    }

    @Test
    public void connectedModeAndMinimumFragmentSize() throws Exception {
        // Ether and thioether: C-C and C-C-C-C-N on both sides of the different hetero atom.
        McsSearchResult r = mcs(opts(), "CCOCCCCN", "CCSCCCCN");
        assertEquals(5, r.getBondCount());
        assertEquals(2, r.getFragmentCount());
        // Two acyclic fragments with 5 bonds hold 5 + 2 = 7 atoms.
        assertEquals(7, r.getAtomCount());
        // Connected mode keeps one fragment only: the C-C-C-C-N chain with 4 bonds.
        McsSearchResult c = mcs(opts().connectedMode(true), "CCOCCCCN", "CCSCCCCN");
        assertEquals(4, c.getBondCount());
        assertEquals(1, c.getFragmentCount());
        // The extra one-bond fragment goes when extra fragments need two bonds.
        assertEquals(4, bonds(opts().minFragmentSize(2), "CCOCCCCN", "CCSCCCCN"));
    }

    @Test
    public void ringHandling() throws Exception {
        // Propylcyclohexane and propylcyclopentane: 7 bonds when rings may break, only the
        // propyl chain and its bond to the ring when rings are kept whole.
        assertEquals(7, bonds(opts(), "CCCC1CCCCC1", "CCCC1CCCC1"));
        assertEquals(3, bonds(opts().ringHandlingMode(RingHandlingMode.KEEP_RINGS), "CCCC1CCCCC1", "CCCC1CCCC1"));
        // Ring bonds meet chain bonds only when rings are ignored.
        assertEquals(5, bonds(opts(), "CCCCCC", "C1CCCCC1"));
        // No chain bond may map onto a ring bond, so the result has no bonds but still one common
        // atom.
        McsSearchResult r = mcs(opts().ringHandlingMode(RingHandlingMode.MATCH_RING_BONDS), "CCCCCC", "C1CCCCC1");
        assertEquals(0, r.getBondCount());
        assertEquals(1, r.getAtomCount());
        // Decalin and methylcyclohexane: one ring whole; the methyl bond is a chain bond, but the
        // bonds around decalin's rings are ring bonds.
        assertEquals(6, bonds(opts().ringHandlingMode(RingHandlingMode.KEEP_RINGS), "C1CCC2CCCCC2C1", "C1CCCCC1C"));
    }

    @Test
    public void triangleDoesNotMatchAStar() throws Exception {
        // Cyclopropane and isobutane: the bond graphs of both are triangles, but only two bonds
        // can be mapped with one atom mapping.
        McsSearchResult r = mcs(opts(), "C1CC1", "CC(C)C");
        assertEquals(2, r.getBondCount());
        // Checks the mapping itself, not just the count, so two bonds sharing one query atom
        // really map onto one target atom.
        assertMappingConsistent(mol("C1CC1"), mol("CC(C)C"), r);
    }

    @Test
    public void mappingsAreConsistent() throws Exception {
        Molecule q = mol("CC(C)Cc1ccc(cc1)C(C)C(=O)O");
        Molecule t = mol("COc1ccc2cc(ccc2c1)C(C)C(=O)O");
        MaxCommonSubstructure search = MaxCommonSubstructure.newInstance();
        search.setMolecules(q, t);
        McsSearchResult r = search.nextResult();
        assertEquals(11, r.getBondCount());
        assertMappingConsistent(q, t, r);
        // The reverse mapping must invert the atom mapping wherever a target atom is mapped; a
        // negative entry means unmapped.
        int[] rev = r.getAtomReverseMapping();
        for (int i = 0; i < rev.length; i++) {
            if (rev[i] >= 0) {
                assertEquals(i, r.getAtomMapping()[rev[i]]);
            }
        }
        Molecule common = r.getAsMolecule();
        assertEquals(r.getAtomCount(), common.getAtomCount());
        assertEquals(r.getBondCount(), common.getBondCount());
        // Both bounds must never fall below the result that was actually found.
        assertTrue(search.calculateUpperBound() >= r.getBondCount());
        assertTrue(search.calculateSimilarityUpperBound() >= r.getSimilarity());
    }

    /**
     * For every mapped query bond, its two end atoms must map onto the two ends of the target
     * bond.
     */
    private static void assertMappingConsistent(Molecule q, Molecule t, McsSearchResult r) {
        int[] amap = r.getAtomMapping();
        int[] bmap = r.getBondMapping();
        for (int b = 0; b < bmap.length; b++) {
            if (bmap[b] >= 0) {
                MolBond qb = q.getBond(b);
                MolBond tb = t.getBond(bmap[b]);
                int x = amap[q.indexOf(qb.getAtom1())];
                int y = amap[q.indexOf(qb.getAtom2())];
                Set<Integer> ends = new HashSet<>();
                ends.add(t.indexOf(tb.getAtom1()));
                ends.add(t.indexOf(tb.getAtom2()));
                // The check x != y is needed, because the set test alone passes when both ends map
                // onto the same target atom.
                assertTrue(ends.contains(x) && ends.contains(y) && x != y);
            }
        }
    }

    @Test
    public void furtherResultsOfTheSameSize() throws Exception {
        // Benzene onto itself: 12 mappings (6 rotations, 2 directions), all on the same atoms.
        MaxCommonSubstructure search = MaxCommonSubstructure.newInstance(opts().orderSensitive(true).build());
        search.setMolecules(mol("c1ccccc1"), mol("c1ccccc1"));
        int n = 0;
        while (search.hasNextResult()) {
            assertEquals(6, search.nextResult().getBondCount());
            n++;
        }
        assertEquals(12, n);
        // When not order sensitive, only one result is given for the same atom set.
        MaxCommonSubstructure once = MaxCommonSubstructure.newInstance(opts().orderSensitive(false).build());
        once.setMolecules(mol("c1ccccc1"), mol("c1ccccc1"));
        assertTrue(once.hasNextResult());
        once.nextResult();
        assertFalse(once.hasNextResult());
        // After the last result, nextResult gives null rather than throwing.
        assertEquals(null, once.nextResult());
    }

    @Test
    public void upperBoundCountsBondClasses() throws Exception {
        MaxCommonSubstructure search = MaxCommonSubstructure.newInstance();
        // C-C, C-C, C-O against C-C, C-C, C-C: two C-C bonds at most.
        search.setMolecules(mol("CCCO"), mol("CCCC"));
        // Here the bound is reached exactly, since the first result also has 2 bonds.
        assertEquals(2, search.calculateUpperBound());
        assertEquals(2, search.nextResult().getBondCount());
    }

    @Test(expected = IllegalArgumentException.class)
    public void minFragmentSizeBelowOneIsRefused() {
        // The builder refuses the value when it is set, before build is called.
        opts().minFragmentSize(0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRingHandlingModeIsRefused() {
        // The mode is passed as an int, and 42 is not one of the modes.
        opts().ringHandlingMode(42);
    }
}
