package beldetia.calculations.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.stereo.EZConfiguration;
import org.junit.Test;

/** 2D clean of structures read without coordinates, as molconvert -2 runs it. */
public class CleanerTest {

    /**
     * clean must report success and leave the molecule two-dimensional, since the SMILES had no
     * coordinates.
     */
    private static Molecule clean2D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        assertTrue(Cleaner.clean(m, 2, null));
        assertEquals(2, m.getDim());
        return m;
    }

    @Test
    public void cleanKeepsTetrahedralStereo() throws Exception {
        Molecule m = clean2D("C[C@H](N)C(=O)O");
        // Parity of atom 1 after the clean is 2 for @ and 1 for @@.
        assertEquals(2, m.getParity(1));
        assertEquals(1, clean2D("C[C@@H](N)C(=O)O").getParity(1));
    }

    @Test
    public void cleanKeepsCisTrans() throws Exception {
        Molecule maleic = clean2D("OC(=O)/C=C\\C(O)=O");
        // Bond 3 is the C3=C4 double bond: O0-C1, C1=O2 and C1-C3 come first in SMILES order.
        assertEquals(EZConfiguration.Z, maleic.getEZStereo(maleic.getBond(3)));
        Molecule fumaric = clean2D("OC(=O)/C=C/C(O)=O");
        assertEquals(EZConfiguration.E, fumaric.getEZStereo(fumaric.getBond(3)));
    }

    @Test
    public void cleanKeepsPseudoAsymmetricCenters() throws Exception {
        // ribitol and xylitol differ only in the middle carbon, whose two ligands are alike
        for (String smiles : new String[] {"OC[C@H](O)[C@@H](O)[C@H](O)CO", "OC[C@H](O)[C@H](O)[C@H](O)CO"}) {
            // The expected string comes from a fresh import without a clean.
            String before = MolExporter.exportToFormat(MolImporter.importMol(smiles), "smiles");
            Molecule m = clean2D(smiles);
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setFlags(0, 7); // the stereo from the wedges only
            }
            assertEquals(before, MolExporter.exportToFormat(m, "smiles"));
        }
    }
}
