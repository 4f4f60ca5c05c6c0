package com.beldetia.search.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;

/**
 * Classifies atoms, query atoms included: a plain element is what it is; a list atom is of a
 * class if all its elements are (TRUE), none are (FALSE) or some are (UNKNOWN); a not-list,
 * R-atom, pseudo or any atom may be anything (UNKNOWN), except where the symbol excludes it.
 */
public final class AtomTypeClassifier {

    private AtomTypeClassifier() {
    }

    /** Returns true for real elements (atomic number 1 to 118). */
    public static boolean isChemicalAtom(int atno) {
        return atno >= 1 && atno <= 118;
    }

    /** Returns true for atoms that are real elements and not query atoms. */
    public static boolean isChemicalAtom(MolAtom atom) {
        // A query string or query properties make even a real element a query atom.
        return isChemicalAtom(atom.getAtno()) && atom.getQueryString() == null && !atom.hasQProps();
    }

    /**
     * Whether the atom is of the given element: TRUE for that element, FALSE for other
     * elements, for lists without it and for a not-list with it, UNKNOWN for atoms that may or
     * may not be it.
     */
    public static TernaryBoolean isSpecifiedAtom(MolAtom atom, int atno) {
        int z = atom.getAtno();
        // Not-lists are handled here, not in classify. Containing the element rules it out;
        // anything else may be it.
        if (z == MolAtom.NOTLIST && atom.getList() != null) {
            for (int e : atom.getList()) {
                if (e == atno) {
                    return TernaryBoolean.FALSE;
                }
            }
            return TernaryBoolean.UNKNOWN;
        }
        return classify(atom, e -> e == atno, false);
    }

    public static TernaryBoolean isHydrogen(MolAtom atom) {
        return classify(atom, z -> z == 1, false);
    }

    public static TernaryBoolean isHalogen(MolAtom atom) {
        return classify(atom, z -> z == 9 || z == 17 || z == 35 || z == 53 || z == 85, false);
    }

    public static TernaryBoolean isHetero(MolAtom atom) {
        // Q (132) is a hetero atom by definition
        if (atom.getAtno() == MolAtom.HETERO) {
            return TernaryBoolean.TRUE;
        }
        // Apart from Q, hetero means neither carbon nor hydrogen, so a list of only 6 and 1 gives
        // FALSE.
        return classify(atom, z -> z != 6 && z != 1, false);
    }

    public static TernaryBoolean isMetal(MolAtom atom) {
        return classify(atom, AtomTypeClassifier::isMetal, false);
    }

    private static boolean isMetal(int z) {
        return (z >= 3 && z <= 4) || (z >= 11 && z <= 13) || (z >= 19 && z <= 32) || (z >= 37 && z <= 51)
                || (z >= 55 && z <= 84) || (z >= 87 && z <= 118);
    }

    private static TernaryBoolean classify(MolAtom atom, java.util.function.IntPredicate p, boolean unused) {
        int z = atom.getAtno();
        if (isChemicalAtom(z)) {
            return p.test(z) ? TernaryBoolean.TRUE : TernaryBoolean.FALSE;
        }
        // Halogen check: list [9,17] gives TRUE, [9,17,6] UNKNOWN, [6,7] FALSE. An empty list
        // gives FALSE because the zero count is tested first.
        if (z == MolAtom.LIST && atom.getList() != null) {
            int yes = 0;
            for (int e : atom.getList()) {
                if (p.test(e)) {
                    yes++;
                }
            }
            return yes == 0 ? TernaryBoolean.FALSE : yes == atom.getList().length ? TernaryBoolean.TRUE : TernaryBoolean.UNKNOWN;
        }
        // Q (132) can never be carbon, so any class that accepts carbon is ruled out for it.
        // Classes that reject carbon stay UNKNOWN.
        if (z == 132 && p.test(6)) {
            return TernaryBoolean.FALSE;
        }
        // Any atoms, R-atoms, pseudo atoms, not-lists and lists without elements all end here.
        return TernaryBoolean.UNKNOWN;
    }
}
