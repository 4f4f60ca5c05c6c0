package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Finds the parts of a link node in a selection.
 */
public final class LinkNodeHelper {

    private LinkNodeHelper() {
    }

    /**
     * The central atom of a selected link node: the selected atom bonded to every other selected
     * atom (a selection of the node and its one or two outer neighbours), or null.
     */
    public static MolAtom getCentralAtom(MoleculeGraph selection) {
        int n = selection.getAtomCount();
        // Only a node with one or two outer neighbours fits. Any other count gives null.
        if (n < 2 || n > 3) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = selection.getAtom(i);
            int bonded = 0;
            for (int j = 0; j < n; j++) {
                if (j != i && a.getBondTo(selection.getAtom(j)) != null) {
                    bonded++;
                }
            }
            // In a selected chain A-B-C, B is bonded to both others and is returned. With two
            // bonded atoms, the first one is returned.
            if (bonded == n - 1) {
                return a;
            }
        }
        return null;
    }
}
