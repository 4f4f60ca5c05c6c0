package com.beldetia.mapper.snapshot;

import beldetia.struc.MolAtom;

/**
 * Describes an atom by its element, charge, isotope, radical and implicit hydrogen count.
 */
public class DefaultAtomDescriptor implements AtomDescriptor {

    @Override
    public long getDescriptor(MolAtom atom) {
        long d = atom.getAtno();
        // Packs the fields in mixed radix: charge -32..31 in 6 bits, mass number 0..511, radical
        // 0..7, hydrogens capped at 15.
        d = d * 64 + (atom.getCharge() + 32);
        d = d * 512 + atom.getMassno();
        d = d * 8 + atom.getRadical();
        d = d * 16 + Math.min(atom.getImplicitHcount(), 15);
        return d;
    }
}
