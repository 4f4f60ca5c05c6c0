package com.beldetia.mapper.snapshot;

import beldetia.struc.MolBond;

/**
 * Describes a bond with a number; bonds that a snapshot treats as the same get the same number.
 */
public interface BondDescriptor {

    /**
     * Bonds the snapshot treats as the same must give the same number.
     */
    int getDescriptor(MolBond bond);
}
