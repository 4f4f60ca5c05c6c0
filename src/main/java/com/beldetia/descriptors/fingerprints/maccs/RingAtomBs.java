package com.beldetia.descriptors.fingerprints.maccs;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The ring atoms of a molecule as a bit set of atom indexes.
 */
class RingAtomBs implements Serializable {

    private static final long serialVersionUID = 0;

    private final BitSet atoms = new BitSet();

    /**
     * The set is filled once at construction, so later edits to the molecule are not reflected.
     */
    RingAtomBs(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.isRingAtom(i)) {
                atoms.set(i);
            }
        }
    }

    /** Bit i is set if atom i is in a ring. */
    BitSet get() {
        // This is the stored set, not a copy: a caller that changes it changes this object.
        return atoms;
    }
}
