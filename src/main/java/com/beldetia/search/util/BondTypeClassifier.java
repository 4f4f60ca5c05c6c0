package com.beldetia.search.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;

/**
 * Classifies bonds, query bonds included. With aromatic-as-single, aromatic bonds count as
 * possibly single.
 */
public class BondTypeClassifier {

    private final boolean aromaticMayBeSingle;

    public BondTypeClassifier(boolean aromaticMayBeSingle) {
        this.aromaticMayBeSingle = aromaticMayBeSingle;
    }

    /** Returns true for single, double, triple, aromatic and coordinate bonds. */
    public static boolean isChemicalBond(MolBond bond) {
        int t = bond.getType();
        // Query bond types such as ANY or SINGLE_OR_DOUBLE are not chemical bonds.
        return t == MolBond.SINGLE || t == MolBond.DOUBLE || t == MolBond.TRIPLE || t == MolBond.AROMATIC
                || t == MolBond.COORDINATE;
    }

    /** Whether the bond is single: TRUE, FALSE, or UNKNOWN for query bonds that allow it. */
    public TernaryBoolean isSingle(MolBond bond) {
        switch (bond.getType()) {
            case MolBond.SINGLE:
                return TernaryBoolean.TRUE;
            case MolBond.AROMATIC:
                // The flag changes only aromatic bonds. Without it they never count as single.
                return aromaticMayBeSingle ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
            case MolBond.SINGLE_OR_DOUBLE:
            case MolBond.SINGLE_OR_AROMATIC:
            case MolBond.CONJUGATED:
            case MolBond.ANY:
                // Query types that allow single among other orders.
                return TernaryBoolean.UNKNOWN;
            default:
                // Double, triple, coordinate and other query types can never be single.
                return TernaryBoolean.FALSE;
        }
    }
}
