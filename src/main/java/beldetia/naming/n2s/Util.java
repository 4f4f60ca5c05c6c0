package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Helpers of the name converters.
 */
public class Util {

    private Util() {
    }

    /**
     * Reads a structure of a dictionary or lookup service: SMILES first, any other format the
     * importer recognizes (molfile, CXSMILES, InChI ...) next.
     */
    public static Molecule parseSmilesOrAny(String structure) throws MolFormatException {
        try {
            return MolImporter.importMol(structure, "smiles");
        } catch (MolFormatException ex) {
            return MolImporter.importMol(structure);
        }
    }
}
