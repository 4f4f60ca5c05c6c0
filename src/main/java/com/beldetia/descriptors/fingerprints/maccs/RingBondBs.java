package com.beldetia.descriptors.fingerprints.maccs;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The ring bonds of a molecule as a bit set of bond indexes.
 */
class RingBondBs implements Serializable {

    private static final long serialVersionUID = 0;

    private final BitSet bonds = new BitSet();

    /**
     * The set is filled once at construction, so later edits to the molecule are not reflected.
     */
    RingBondBs(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.isRingBond(i)) {
                bonds.set(i);
            }
        }
    }

    /** Bit i is set if bond i is in a ring. */
    BitSet get() {
        // This is the stored set, not a copy: a caller that changes it changes this object.
        return bonds;
    }
}
