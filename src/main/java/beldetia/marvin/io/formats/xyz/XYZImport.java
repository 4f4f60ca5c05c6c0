package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Import module of the XYZ format and of the atoms of Gaussian cube files (whose record reader
 * writes the cube header as "-" lines followed by atom lines "Z charge x y z" in bohr). The atoms
 * are connected where their distance is within the sum of their covalent radii (plus 15%), and
 * the bond orders are guessed from the bond lengths.
 */
public class XYZImport extends MolImportModule {

    /** One bohr in angstroms. */
    private static final double BOHR = 0.52917721;

    private int lineCount;

    @Override
    public int getLineCount() {
        return lineCount;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        MolInputStream in = getMolInputStream();
        List<String> lines = new ArrayList<String>();
        // The whole record is read first so lines can be addressed by index. From here on,
        // lineCount is the 0-based index of the current line, and messages add 1.
        for (String l = in.readLine(); l != null; l = in.readLine()) {
            lines.add(l);
        }
        lineCount = 0;
        // Leading blank lines are skipped. Input that is blank or empty yields no molecule.
        while (lineCount < lines.size() && lines.get(lineCount).trim().isEmpty()) {
            ++lineCount;
        }
        if (lineCount >= lines.size()) {
            return false;
        }
        // A line holding only "-" marks the cube layout written by its record reader.
        boolean cube = lines.get(lineCount).trim().equals("-");
        mol.clearForImport(cube ? "cube" : "xyz");
        int first;
        int n;
        if (cube) {
            // In the cube layout, the atom count is the first field two lines below the "-" line,
            // and the atom lines begin six lines after it.
            n = Integer.parseInt(field(lines, lineCount + 2, 0));
            first = lineCount + 6;
        } else {
            try {
                n = Integer.parseInt(field(lines, lineCount, 0));
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Number of atoms expected in line " + (lineCount + 1));
            }
            // A missing or blank comment line leaves the name unset.
            String comment = lineCount + 1 < lines.size() ? lines.get(lineCount + 1).trim() : "";
            if (!comment.isEmpty()) {
                mol.setName(comment);
            }
            first = lineCount + 2;
        }
        for (int i = 0; i < n; ++i) {
            lineCount = first + i;
            if (lineCount >= lines.size()) {
                throw new MolFormatException("Atom line " + (i + 1) + " missing");
            }
            String[] t = lines.get(lineCount).trim().split("\\s+");
            try {
                MolAtom a;
                if (cube) {
                    // Cube atom lines are "Z charge x y z". The charge is ignored, and the
                    // coordinates are converted from bohr, so 2.0 bohr becomes 1.0583544
                    // angstroms.
                    a = new MolAtom(Integer.parseInt(t[0]));
                    a.setXYZ(Double.parseDouble(t[2]) * BOHR, Double.parseDouble(t[3]) * BOHR,
                            Double.parseDouble(t[4]) * BOHR);
                } else {
                    // The element may be given as an atomic number or a symbol. An unknown symbol
                    // or the number 0 is rejected.
                    int z = t[0].matches("\\d+") ? Integer.parseInt(t[0]) : atomicNumber(t[0]);
                    if (z <= 0) {
                        throw new MolFormatException("Unknown element \"" + t[0] + "\" in line " + (lineCount + 1));
                    }
                    a = new MolAtom(z);
                    a.setXYZ(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3]));
                }
                mol.add(a);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                throw new MolFormatException("Invalid atom line " + (lineCount + 1) + ": \""
                        + lines.get(lineCount) + "\"");
            }
        }
        // Coordinates are taken as 3D even when every z is zero.
        mol.setDim(3);
        connect(mol);
        return true;
    }

    /**
     * Throws MolFormatException when the line index lies past the end of the record.
     */
    private static String field(List<String> lines, int i, int k) throws MolFormatException {
        if (i >= lines.size()) {
            throw new MolFormatException("Unexpected end of XYZ record");
        }
        return lines.get(i).trim().split("\\s+")[k];
    }

    /** Bonds between the atoms close enough, with orders guessed from their lengths. */
    static void connect(Molecule mol) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            double ra = MolAtom.covalentRadiusOf(a.getAtno(), 1);
            // Every pair is tested once, which is quadratic in the atom count.
            for (int j = i + 1; j < n; ++j) {
                MolAtom b = mol.getAtom(j);
                double rb = MolAtom.covalentRadiusOf(b.getAtno(), 1);
                double dx = a.getX() - b.getX();
                double dy = a.getY() - b.getY();
                double dz = a.getZ() - b.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Pairs closer than 0.4 angstroms are never bonded. The cutoff is 15% above the
                // summed radii. For example, radii 0.77 and 0.73 give 1.50 * 1.15 = 1.725
                // angstroms.
                if (d > 0.4 && d < (ra + rb) * 1.15) {
                    mol.add(new MolBond(a, b, MolBond.SINGLE));
                }
            }
        }
        // Orders are set only after every bond exists, so each estimate runs on the complete
        // connectivity.
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            int h = b.getAtom1().getAtno() == 1 || b.getAtom2().getAtno() == 1 ? 1 : 0;
            // Bonds to hydrogen stay single. Other bonds take the lower of the length-based and
            // valence-based orders.
            if (h == 0) {
                b.setType(Math.min(b.calcOrderFromLength(), b.calcOrderFromValence()));
            }
        }
    }

    /** The atomic number of an element symbol, or 0 if unknown. */
    private static int atomicNumber(String sym) {
        try {
            return PeriodicSystem.findAtomicNumber(sym);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }
}
