package com.beldetia.search.mcs.util;

import beldetia.struc.Molecule;

import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.sss.SssSearchOptions;

/**
 * Helpers around the maximum common substructure search.
 */
public final class McsSearchUtil {

    private McsSearchUtil() {
    }

    /**
     * Substructure search options that match atoms and bonds as the given MCS options do, so
     * that a common substructure found with them is found again in the molecules.
     */
    public static SssSearchOptions createCompatibleSssSearchOptions(McsSearchOptions mcsOptions) {
        // MCS options default charges and isotopes to off, while SSS defaults them to on, so they
        // are set explicitly. The options not set here keep the SSS defaults.
        return new SssSearchOptions.Builder()
                .chargeMatching(mcsOptions.isChargeMatching())
                .isotopeMatching(mcsOptions.isIsotopeMatching())
                .exactQueryAtomMatching(mcsOptions.isExactQueryAtomMatching())
                .exactQueryBondMatching(mcsOptions.isExactQueryBondMatching())
                .orderSensitive(mcsOptions.isOrderSensitive())
                .build();
    }

    /**
     * Returns a copy of the molecule with only the matched atoms and bonds, in their order in
     * the molecule.
     * @param mol the molecule
     * @param atomMapping a value by atom of the molecule, negative for an atom to drop
     * @param bondMapping a value by bond of the molecule, negative for a bond to drop
     */
    public static Molecule getMatchingSubstructure(Molecule mol, int[] atomMapping, int[] bondMapping) {
        // Works on a clone, so the given molecule is left unchanged.
        Molecule sub = mol.clone();
        // Bonds are removed from the highest index down, so each removal leaves the indexes still
        // to be checked in place. All bonds are handled before any atom is removed.
        for (int i = sub.getBondCount() - 1; i >= 0; i--) {
            if (bondMapping[i] < 0) {
                sub.removeBond(i);
            }
        }
        // Atoms are also removed from the highest index down, for the same reason.
        for (int i = sub.getAtomCount() - 1; i >= 0; i--) {
            if (atomMapping[i] < 0) {
                sub.removeAtom(i);
            }
        }
        return sub;
    }
}
