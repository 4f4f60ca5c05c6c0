package beldetia.sss.search.util;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Helpers for reactions in searches.
 */
public final class LocalReactionUtil {

    private LocalReactionUtil() {
    }

    /**
     * Returns true if every heavy atom of every reactant and product carries an atom map.
     */
    public static boolean areAllComponentsFullyMapped(RxnMolecule rxn) {
        for (Molecule[] side : new Molecule[][] {rxn.getReactants(), rxn.getProducts()}) {
            for (Molecule m : side) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    // Hydrogens (atomic number 1) need no map, and an atom map of 0 means
                    // unmapped. A reaction with no components counts as fully mapped.
                    if (m.getAtom(i).getAtno() != 1 && m.getAtom(i).getAtomMap() == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
