package beldetia.marvin.io.formats.xyz;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Export module of the XYZ format: the atom count, the molecule name, then one line per atom
 * with its symbol and x, y, z coordinates in angstroms.
 */
public class XYZExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) {
        Molecule m = preconvert(mol);
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        // The name line is written even when empty, so atom lines always start on the third line,
        // as XYZImport expects.
        sb.append(m.getAtomCount()).append('\n');
        sb.append(m.getName() == null ? "" : m.getName()).append('\n');
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Locale.US keeps a decimal point whatever the default locale is.
            sb.append(String.format(Locale.US, "%-2s %12.6f %12.6f %12.6f%n", a.getSymbol(), a.getX(), a.getY(), a.getZ()));
        }
        return sb.toString();
    }
}
