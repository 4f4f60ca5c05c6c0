package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

/**
 * Export module of the InChIKey format: the "InChIKey=" line of the InChI export, which takes
 * the same options.
 */
public class InchiKeyExport extends InchiExport {

    @Override
    protected String createOptionString(Molecule mol) {
        String opts = super.createOptionString(mol);
        // The flag is set after the inherited option string is built, whatever options were given.
        // convert below needs the InChIKey line in the output.
        inchikeyNeeded = true;
        return opts;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        String s = (String) super.convert(mol);
        int i = s.indexOf("InChIKey=");
        if (i < 0) {
            throw new MolExportException("No InChIKey generated");
        }
        // The result runs from "InChIKey=" to the end of the output.
        return s.substring(i);
    }
}
