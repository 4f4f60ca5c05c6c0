package beldetia.marvin.io.formats.tripos;

import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Export module of the Tripos SYBYL molfile: the header "nnnn MOL name", then "nnnn ATOMS" and
 * one line per atom (number, element, x, y, z), then "nnnn BONDS" and one line per bond
 * (number, the two atom numbers, type 1, 2, 3 or ar). {@link SybylImport} reads it back.
 */
public class SybylExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) {
        Molecule m = preconvert(mol);
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        // Locale.ROOT keeps a decimal point whatever the default locale is. The header repeats the
        // atom count, and a null name is written as an empty name.
        sb.append(String.format(Locale.ROOT, "%4d MOL %s%n", m.getAtomCount(), m.getName() == null ? "" : m.getName()));
        sb.append(String.format(Locale.ROOT, "%4d ATOMS%n", m.getAtomCount()));
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append(String.format(Locale.ROOT, "%4d %-4s %10.4f %10.4f %10.4f%n", i + 1, a.getSymbol(),
                    a.getX(), a.getY(), a.getZ()));
        }
        sb.append(String.format(Locale.ROOT, "%4d BONDS%n", m.getBondCount()));
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            // Atom numbers are 1-based positions in the molecule. Aromatic bonds are written as
            // "ar" and other types as their number, which is the form SybylImport parses back.
            sb.append(String.format(Locale.ROOT, "%4d %4d %4d %s%n", i + 1, m.indexOf(b.getAtom1()) + 1,
                    m.indexOf(b.getAtom2()) + 1, t == MolBond.AROMATIC ? "ar" : String.valueOf(t)));
        }
        return sb.toString();
    }
}
