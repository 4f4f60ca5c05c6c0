package beldetia.calculations.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.stereo.EZConfiguration;
import org.junit.Test;

/** 2D clean of structures read without coordinates, as molconvert -2 runs it. */
public class CleanerTest {

    private static Molecule clean2D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        assertTrue(Cleaner.clean(m, 2, null));
        assertEquals(2, m.getDim());
        return m;
    }

    @Test
    public void cleanKeepsTetrahedralStereo() throws Exception {
        Molecule m = clean2D("C[C@H](N)C(=O)O");
        assertEquals(2, m.getParity(1));
        assertEquals(1, clean2D("C[C@@H](N)C(=O)O").getParity(1));
    }

    @Test
    public void cleanKeepsCisTrans() throws Exception {
        Molecule maleic = clean2D("OC(=O)/C=C\\C(O)=O");
        assertEquals(EZConfiguration.Z, maleic.getEZStereo(maleic.getBond(3)));
        Molecule fumaric = clean2D("OC(=O)/C=C/C(O)=O");
        assertEquals(EZConfiguration.E, fumaric.getEZStereo(fumaric.getBond(3)));
    }
}
