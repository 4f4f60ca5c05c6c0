package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;

/**
 * Import module of the Tripos SYBYL molfile as {@link SybylExport} writes it; an atom type such
 * as "C.ar" is read as its element.
 */
public class SybylImport extends MolImportModule {

    private int lineCount;

    @Override
    public int getLineCount() {
        return lineCount;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String header = next();
        if (header == null) {
            return false;
        }
        mol.clearForImport("sybyl");
        // The name starts after the 9 characters of "%4d MOL ". For example, "   3 MOL water"
        // gives "water". A header of 9 characters or fewer gives an empty name.
        mol.setName(header.length() > 9 ? header.substring(9).trim() : "");
        int na = count(next(), "ATOMS");
        MolAtom[] atoms = new MolAtom[na];
        boolean z = false;
        for (int i = 0; i < na; i++) {
            String[] t = fields(5);
            // The suffix after the dot is dropped before the lookup, so "C.ar" becomes "C".
            int atno = PeriodicSystem.findAtomicNumber(t[1].split("\\.")[0]);
            atoms[i] = new MolAtom(atno);
            atoms[i].setXYZ(number(t[2]), number(t[3]), number(t[4]));
            // A single nonzero z makes the molecule 3D. If every z is zero, it is marked 2D below.
            z |= atoms[i].getZ() != 0;
            mol.add(atoms[i]);
        }
        int nb = count(next(), "BONDS");
        for (int i = 0; i < nb; i++) {
            String[] t = fields(4);
            // A bond type other than "ar" is parsed as a number and truncated to int.
            int type = t[3].equals("ar") ? MolBond.AROMATIC : (int) number(t[3]);
            // Bond atom numbers are 1-based indexes into the atoms read above.
            mol.add(new MolBond(atoms[(int) number(t[1]) - 1], atoms[(int) number(t[2]) - 1], type));
        }
        mol.setDim(z ? 3 : 2);
        return true;
    }

    private String next() throws IOException {
        // This counts every read, including the one returning null. Error messages therefore name
        // the 1-based line just read.
        ++lineCount;
        return getMolInputStream().readLine();
    }

    private int count(String line, String word) throws MolFormatException {
        // A null line at end of input counts as no fields, so it raises the "expected" error.
        String[] t = line == null ? new String[0] : line.trim().split("\\s+");
        if (t.length < 2 || !t[1].equals(word)) {
            throw new MolFormatException("\"nnnn " + word + "\" expected in line " + lineCount);
        }
        return (int) number(t[0]);
    }

    private String[] fields(int n) throws IOException, MolFormatException {
        String line = next();
        String[] t = line == null ? new String[0] : line.trim().split("\\s+");
        if (t.length < n) {
            throw new MolFormatException("Invalid line " + lineCount + ": " + line);
        }
        return t;
    }

    private double number(String s) throws MolFormatException {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Number expected in line " + lineCount + ": " + s);
        }
    }
}
