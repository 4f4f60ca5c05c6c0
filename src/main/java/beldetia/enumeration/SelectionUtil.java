package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Marks the atoms of an enumerate as selected.
 */
public final class SelectionUtil {

    private SelectionUtil() {
    }

    /** Selects every atom. */
    public static void select(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSelected(true);
        }
    }

    /** Selects the given atoms and unselects the others. */
    public static void select(Molecule mol, int[] atoms) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Everything is cleared first, so only the listed atoms end up selected.
            mol.getAtom(i).setSelected(false);
        }
        for (int a : atoms) {
            // Out-of-range indexes are ignored, and duplicates do no harm.
            if (a >= 0 && a < mol.getAtomCount()) {
                mol.getAtom(a).setSelected(true);
            }
        }
    }
}
