package beldetia.naming.document.osr;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for an optical structure recognition program, chosen by the d2s options "mockosr"
 * and "mockosr=null" in tests: every image "shows" one fixed structure (benzene), or none.
 */
public class MockOSR {

    /** What the stand-in recognizes in an image. */
    public enum DesiredResult {
        /** one structure, benzene */
        One,
        /** no structure */
        Null
    }

    private MockOSR() {
    }

    /**
     * The structures "recognized" in an image.
     * @param result the desired result
     */
    public static List<Molecule> recognize(DesiredResult result) {
        // Any value but One, including Null, gives an empty immutable list, so callers must not
        // add to it.
        if (result != DesiredResult.One) {
            return Collections.emptyList();
        }
        try {
            // The SMILES is a constant, so a format error cannot come from the input; it is
            // rethrown unchecked rather than reported as "nothing found".
            Molecule m = MolImporter.importMol("c1ccccc1", "smiles");
            m.setProperty("type", "OSR");
            return Collections.singletonList(m);
        } catch (MolFormatException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
