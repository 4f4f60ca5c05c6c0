/*
 * Turns a molecule into SKC bytes: it preconverts the molecule, lets the export helper write it,
 * and returns the contents of the byte-array stream the helper hands back.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class SkcExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol, false);
        OutputStream os = new SkcExportHelper().write(mol);
        // The cast requires the helper to return a ByteArrayOutputStream; any other stream type
        // raises ClassCastException.
        return ((ByteArrayOutputStream) os).toByteArray();
    }
}
