package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** InChI export and import through JNI-InChI (or its refusal where the native library can't load). */
public class InchiFormatTest {

    @Test
    public void stereoInchiIsWrittenAndReadBack() throws Exception {
        Molecule m = MolImporter.importMol("C[C@H](N)C(=O)O");
        // Without the native library, exporting must throw, and the test ends there.
        if (!Inchi.init()) {
            try {
                MolExporter.exportToFormat(m, "inchi");
                fail("exported without the native library");
            } catch (IOException | RuntimeException expected) {
                return;
            }
        }
        String smiles = MolExporter.exportToFormat(m, "smiles");
        // AuxNone drops the auxiliary layer, so the whole output can be compared exactly. trim
        // removes the line ending.
        String inchi = MolExporter.exportToFormat(m, "inchi:AuxNone");
        assertEquals("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1", inchi.trim());
        Molecule r = MolImporter.importMol(inchi);
        assertEquals(smiles, MolExporter.exportToFormat(r, "smiles:-H"));
        // exporting leaves the exported molecule unchanged
        assertEquals(smiles, MolExporter.exportToFormat(m, "smiles"));
        // The builder's options appear in toString after "inchi:", separated by commas, in the
        // order they were added.
        assertEquals("inchi:AuxNone,key", InchiExporter.builder().auxNone().key().build().toString());
    }
}
