package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Bond lookups of the editor.
 */
public final class BondUtil {

    private BondUtil() {
    }

    /**
     * The index of the bond in the edited structure (all its fragments and components), or -1 if
     * the bond is no longer in it.
     */
    public static int indexOf(MolBond bond, EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        // The index is taken in the graph union, so bonds of every fragment and component are
        // counted.
        return mol == null ? -1 : mol.getGraphUnion().indexOf(bond);
    }
}
