package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * R-group decomposition by a query without R-atoms, as JKlustor's R-group view runs it with a
 * cluster's common substructure: the groups hanging from the scaffold are the ligands.
 */
public class ScaffoldDecompositionTest {

    private static Decomposition decompose(String scaffold, String target) throws Exception {
        RGroupDecomposition rgd = new RGroupDecomposition();
        rgd.setAttachmentType(RGroupDecomposition.ATTACHMENT_POINT);
        rgd.getSearchOptions().setBridgingRAllowed(true);
        rgd.getSearchOptions().setUndefinedRAtom(4);
        rgd.setAlign(true);
        rgd.setQuery(TestStructures.mol(scaffold));
        rgd.setTarget(TestStructures.mol(target));
        return rgd.findDecomposition();
    }

    @Test
    public void groupsHangingFromTheScaffoldAreTheLigands() throws Exception {
        Decomposition d = decompose("C1CCCCC1", "OC1CCC(CC)CC1");
        assertNotNull(d);
        assertEquals(6, d.getScaffold().getAtomCount());
        int ligands = 0;
        int heavy = 0;
        for (Molecule l : d.getLigands()) {
            if (l != null) {
                ligands++;
                heavy += l.getAtomCount();
                String s = MolExporter.exportToFormat(l, "smiles");
                assertEquals(true, s.equals("O") || s.equals("CC"));
            }
        }
        assertEquals(2, ligands);
        assertEquals(3, heavy);
        // the scaffold drawn in an opaque colour, each ligand in its own
        Molecule t = d.color();
        assertEquals(0xff, t.getDocument().getAtomSetColor(1).getAlpha());
        assertNull(decompose("c1ccccc1", "OC1CCCCC1"));
    }
}
