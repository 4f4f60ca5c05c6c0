package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.sss.search.ratom.LigandHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * R-atoms matching groups: R-group decomposition of targets by a scaffold.
 */
public class RGroupDecompositionTest {

    /** Benzene with an undefined R-atom on it (atom 6). */
    private static Molecule phenylR() {
        Molecule q = TestStructures.mol("Cc1ccccc1");
        for (int i = 0; i < q.getAtomCount(); i++) {
            MolAtom a = q.getAtom(i);
            // The methyl carbon is the only atom with one bond and no aromatic bond; it becomes an
            // R-atom with R-group 0.
            if (a.getBondCount() == 1 && !a.hasAromaticBond()) {
                a.setAtno(MolAtom.RGROUP);
                a.setRgroup(0);
            }
        }
        return q;
    }

    private static int rIndex(Molecule q) {
        for (int i = 0; i < q.getAtomCount(); i++) {
            if (q.getAtom(i).getAtno() == MolAtom.RGROUP) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void ligandsAreTheGroupsTheRAtomMatches() throws Exception {
        RGroupDecomposition d = new RGroupDecomposition();
        d.setSearchOptions(new MolSearchOptions(4));
        d.setQuery(phenylR());
        int r = rIndex(d.getRGroupedQuery());
        // setQuery numbers the R-atom with R-group 0, so the grouped query shows it as R1.
        assertEquals(1, d.getRGroupedQuery().getAtom(r).getRgroup());

        d.setTarget(TestStructures.mol("CCc1ccccc1"));
        Decomposition ethyl = d.findDecomposition();
        assertNotNull(ethyl);
        // Ligands are indexed by the query index of the R-atom.
        Molecule lig = ethyl.getLigands()[r];
        int heavy = 0;
        for (int i = 0; i < lig.getAtomCount(); i++) {
            // Only carbons are counted, so hydrogens on the ligand don't change the result: ethyl
            // gives 2.
            heavy += lig.getAtom(i).getAtno() == 6 ? 1 : 0;
        }
        assertEquals(2, heavy);
        assertEquals(6, ethyl.getScaffold().getAtomCount());

        d.setTarget(TestStructures.mol("c1ccccc1"));
        Decomposition hydrogen = d.findDecomposition();
        assertNotNull(hydrogen);
        // With nothing on the ring, the R-atom is matched by a hydrogen ligand.
        assertTrue(LigandHandler.isHLigand(hydrogen.getLigands()[r]));
    }

    @Test
    public void fullDecompositionMustCoverTheTarget() throws Exception {
        RGroupDecomposition d = new RGroupDecomposition();
        d.setSearchOptions(new MolSearchOptions(4));
        d.setQuery(phenylR());
        // two substituents but one R-atom: no full decomposition
        d.setTarget(TestStructures.mol("Cc1ccc(O)cc1"));
        assertNull(d.findDecomposition());
        // in a plain pyridine the scaffold does not fit
        d.setTarget(TestStructures.mol("Cc1ccncc1"));
        assertNull(d.findDecomposition());
    }

    @Test
    public void undefinedRAtomsMatchPendantGroupsOnly() throws Exception {
        Molecule q = phenylR();
        // a ring atom cannot be an R group of the chain: fused rings are not pendant
        assertTrue(SearchPipeline.hits(q, TestStructures.mol("c1ccc2ccccc2c1"), new MolSearchOptions(2)).isEmpty());
        SearchHit hit = SearchPipeline.hits(q, TestStructures.mol("OCCc1ccccc1"), new MolSearchOptions(2)).get(0);
        // The group hit of the R-atom covers the 3 heavy atoms of the CH2CH2OH chain.
        assertEquals(3, hit.getGroupHit()[rIndex(q)].length);
    }
}
