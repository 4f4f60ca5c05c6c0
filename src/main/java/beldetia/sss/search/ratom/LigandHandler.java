package beldetia.sss.search.ratom;

import beldetia.struc.Molecule;

/**
 * Helpers for the ligands R-atoms match.
 */
public final class LigandHandler {

    private LigandHandler() {
    }

    /** Returns true if the ligand is a single hydrogen (the R position is unsubstituted). */
    public static boolean isHLigand(Molecule ligand) {
        // Only a one-atom ligand counts; a hydrogen inside a larger ligand does not.
        return ligand.getAtomCount() == 1 && ligand.getAtom(0).getAtno() == 1;
    }
}
