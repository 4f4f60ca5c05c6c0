package com.beldetia.mapper.snapshot;

import beldetia.struc.MolBond;

/**
 * Describes a bond by its type.
 */
public class DefaultBondDescriptor implements BondDescriptor {

    @Override
    public int getDescriptor(MolBond bond) {
        // Only the type counts, whatever atoms the bond joins.
        return bond.getType();
    }
}
