package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Finds structural errors that no calculation can work around and that the valence check lets
 * pass: hydrogens and second-row atoms using more electron pairs than their shell holds, and
 * atoms with a positive charge larger than their electron count.
 */
public class CriticalErrorCalculation {

    /**
     * Returns true if some atom of the molecule has a critical error.
     *
     * @param mol the molecule to check
     * @return true if at least one atom is impossible as drawn
     */
    public static boolean calculate(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (hasCriticalError(mol.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given element is a metal, for an atom that is a real element (query
     * atoms are never counted as metals).
     *
     * @param atno atomic number to test
     * @param a    the atom carrying it
     * @return true for metals
     */
    public static boolean isMetal(int atno, MolAtom a) {
        return PeriodicSystem.isMetal(atno) && !a.isQuery();
    }

    /**
     * Query atoms and atomic numbers outside 1..118 never count as errors. The charge test comes
     * before the row test, so it applies to every element.
     */
    private static boolean hasCriticalError(MolAtom a) {
        int atno = a.getAtno();
        if (atno < 1 || atno > 118 || a.isQuery()) {
            return false;
        }
        // A charge above the atomic number would leave fewer than zero electrons, e.g. carbon at
        // +7.
        if (a.getCharge() > atno) {
            return true;
        }
        int row = PeriodicSystem.getRow(atno);
        if (row > 2) {
            return false;
        }
        // Bonds, implicit hydrogens and unpaired electrons each take one orbital; an aromatic bond
        // counts as 1.5.
        double used = a.getImplicitHcount() + a.getRadicalCount();
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            int type = b.getType();
            // Bond types outside 1 to 4 count as one orbital.
            used += type == 4 ? 1.5 : (type >= 1 && type <= 3 ? type : 1);
        }
        int orbitals = row == 1 ? 1 : 4;
        // The tolerance lets sums built from 1.5 steps land exactly on the limit. An aromatic
        // carbon with two aromatic bonds and one hydrogen uses 1.5 + 1.5 + 1 = 4 and passes.
        return used > orbitals + 1e-6;
    }
}
