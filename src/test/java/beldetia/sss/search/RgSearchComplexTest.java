package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.sss.search.rg.RgNode;
import beldetia.sss.search.rg.RgSearchComplex;
import beldetia.sss.search.rg.RgSearchQuery;
import beldetia.sss.search.rg.RgSearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.Test;

/**
 * The R-group search engine that takes the query apart into root, R-nodes and members.
 */
public class RgSearchComplexTest {

    /** Benzene with R1 (hydroxy or amino, attached at the heteroatom) and the given occurrence. */
    private static RgMolecule phenylR1(String occurrence) {
        Molecule root = TestStructures.mol("Cc1ccccc1");
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.getBondCount() == 1 && !a.hasAromaticBond()) {
                a.setAtno(MolAtom.RGROUP);
                a.setRgroup(1);
            }
        }
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        for (int z : new int[] {8, 7}) {
            Molecule member = new Molecule();
            MolAtom a = new MolAtom(z);
            member.add(a);
            // The single member atom carries the attachment point, so the heteroatom bonds to the
            // ring.
            a.addRgroupAttachmentPoint(1, 1);
            rg.addRgroup(1, member);
        }
        // The occurrence string is set for the first R-group, at index 0.
        rg.setRlogicRange(0, occurrence);
        return rg;
    }

    @Test
    public void queryIsTakenApartIntoRootNodesAndMembers() {
        RgSearchQuery q = new RgSearchQuery(phenylR1(""));
        // The root keeps the 6 ring atoms without the R-atom, while the original query keeps all
        // 7.
        assertEquals(6, q.getRoot().getAtomCount());
        assertEquals(7, q.getOriginalQuery().getAtomCount());
        assertEquals(1, q.getRgnodes().size());
        RgNode node = q.getRgnodes().get(0);
        assertEquals(1, node.groupID);
        assertEquals(1, node.connectionCount);
        // the outer atom is a root atom, referred to by its ID (root index + 1)
        assertTrue(node.outerAtomID[0] >= 1 && node.outerAtomID[0] <= 6);
        // The R-atom has no root index, so its query-to-root entry is -1.
        assertEquals(-1, q.getQuery2RootMap()[node.atomIndex]);
        assertEquals(1, q.getMaxRGroupId());
        assertEquals(2, q.getRgroups()[0].getMemberCount());
        // member search molecule: the member atom plus its outer "any" atom
        assertEquals(2, q.getRgroups()[0].getMember(0).getSearchMolecule().getAtomCount());
        // The second atom of the member search molecule is the added outer atom. It is not a
        // member atom, hence -1.
        assertArrayEquals(new int[] {0, -1}, q.getRgroups()[0].getMember(0).getAttachmentInnerAtomIndexes());
    }

    @Test
    public void searchWithoutLicenceEndsWithTheLicenceRefusal() throws Exception {
        // Building the complex succeeds without a licence; the refusal only comes from findNext.
        RgSearchComplex s = new RgSearchComplex(new MolSearchOptions(2), null, new RgSearchQuery(phenylR1("")),
            TestStructures.mol("Oc1ccccc1"), null);
        try {
            s.findNext();
            fail("searched without a licence");
        } catch (LicenseException expected) {
            assertTrue(expected.getMessage().contains("Structure Search"));
        }
    }

    @Test
    public void utilityRules() {
        // The hits conflict because both use target atom 2.
        assertTrue(RgSearchUtil.areConflictingHits(new int[][] {{1}, {2}}, new int[][] {{3, 2}}));
        // -1 entries are unmatched and never conflict.
        assertFalse(RgSearchUtil.areConflictingHits(new int[][] {{1}, {-1}}, new int[][] {{-1}, {4}}));
        // Returns the index of the row equal to the array, or -1 when there is none.
        assertEquals(1, RgSearchUtil.getIndexIn2DArray(new int[] {2, 3}, new int[][] {{1}, {2, 3}}));
        assertEquals(-1, RgSearchUtil.getIndexIn2DArray(new int[] {5}, new int[][] {{1}, {2, 3}}));
        // definite cis/trans needs the same value; an undefined query matches anything unless exact
        assertTrue(RgSearchUtil.isMatchingCT(1, 1, false));
        assertFalse(RgSearchUtil.isMatchingCT(1, 2, false));
        assertTrue(RgSearchUtil.isMatchingCT(0, 2, false));
        assertFalse(RgSearchUtil.isMatchingCT(0, 2, true));
        // same parity with the ligands listed the same way round: same chirality
        assertEquals(1, RgSearchUtil.compareChiralities(1, 1, 1, 1, 32, 32, true));
        // one swap of the listed ligands flips the sign
        assertEquals(0, RgSearchUtil.compareChiralities(1, 1, 1, -1, 32, 32, true));
        assertEquals(1, RgSearchUtil.compareChiralities(1, 2, 1, -1, 32, 32, true));
        assertEquals(2, RgSearchUtil.compareChiralities(1, 2, 1, 1, 32, 32, false));
    }
}
