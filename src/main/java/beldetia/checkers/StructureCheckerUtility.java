package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * Tells ordinary element atoms apart from the special atoms of a drawing.
 */
public final class StructureCheckerUtility {

    /** Atomic numbers from this value on are pseudo, query, R, S-group and other special atoms. */
    private static final int FIRST_SPECIAL_ATNO = 119;

    private StructureCheckerUtility() {
    }

    /**
     * True for a special atom: an atom of no real element (pseudo, list, R-atom, star, any-atom,
     * multicenter, lone pair...) or the atom of a contracted S-group.
     */
    public static boolean isSpecialAtom(MolAtom atom) {
        // Any atomic number of 0 or less, or of 119 or more, counts as special, as does any
        // S-group atom, whatever its number.
        return atom instanceof SgroupAtom || atom.getAtno() <= 0 || atom.getAtno() >= FIRST_SPECIAL_ATNO;
    }

    /** True for an atom of a real element that is no query atom. */
    public static boolean isRealAtom(MolAtom atom) {
        // Query atoms can carry a real element number, so they are excluded separately.
        return !isSpecialAtom(atom) && !atom.isQuery();
    }
}
