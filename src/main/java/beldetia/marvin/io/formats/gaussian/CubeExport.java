package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Export module of the Gaussian cube format: two comment lines (the name and the comment), the
 * atom count and grid origin, the three grid axes, the atoms (atomic number, charge and x, y, z
 * in bohr) and the grid values. The grid is the volumetric data read with the molecule from a
 * cube file ({@link CubeRecordReader#VDATA_PROPKEY}); a molecule without one gets a single
 * zero point at the origin.
 */
public class CubeExport extends MolExportModule {

    /** One angstrom in bohr. */
    private static final double BOHR_PER_ANGSTROM = 1 / 0.52917721;

    @Override
    public Object convert(Molecule mol) {
        Molecule m = preconvert(mol);
        String vdata = MPropHandler.convertToString(m.properties(), CubeRecordReader.VDATA_PROPKEY);
        // the stored data: two comment lines, the origin, three axis lines, the grid values
        String[] v = vdata == null ? new String[0] : vdata.split("\n", 7);
        // Only a complete record of seven parts is used; the limit of 7 keeps all grid value lines
        // together in v[6]. Anything shorter falls back to unit axes and a single zero value.
        boolean grid = v.length == 7;
        // The inherited buffer is reused, so it is emptied first to drop the output of the
        // previous molecule.
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        sb.append(m.getName() == null ? "" : m.getName()).append('\n');
        sb.append(m.getComment() == null ? "" : m.getComment()).append('\n');
        sb.append(String.format(Locale.US, "%5d", m.getAtomCount()));
        // The origin follows the five-column atom count on the same line, and the stored origin
        // text is written as it is.
        sb.append(grid ? v[2] : "    0.000000    0.000000    0.000000").append('\n');
        for (int i = 0; i < 3; i++) {
            sb.append(grid ? v[3 + i] : String.format(Locale.US, "%5d%12.6f%12.6f%12.6f", 1,
                    i == 0 ? 1.0 : 0.0, i == 1 ? 1.0 : 0.0, i == 2 ? 1.0 : 0.0)).append('\n');
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Coordinates go from angstrom to bohr, so 1.0 Å is written as 1.889726.
            sb.append(String.format(Locale.US, "%5d%12.6f%12.6f%12.6f%12.6f%n", a.getAtno(), (double) a.getCharge(),
                    a.getX() * BOHR_PER_ANGSTROM, a.getY() * BOHR_PER_ANGSTROM, a.getZ() * BOHR_PER_ANGSTROM));
        }
        // The stored grid values are appended unchanged, with no newline added.
        sb.append(grid ? v[6] : " 0.00000E+00\n");
        return sb.toString();
    }
}
