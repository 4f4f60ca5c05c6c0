package com.beldetia.mapper.snapshot;

import beldetia.struc.MolAtom;

/**
 * Describes an atom with a number; atoms that a snapshot treats as the same get the same
 * number.
 */
public interface AtomDescriptor {

    /**
     * Atoms the snapshot treats as the same must give the same number.
     */
    long getDescriptor(MolAtom atom);
}
