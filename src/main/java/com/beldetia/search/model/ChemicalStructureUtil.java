package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * Conversions of search structures.
 */
public final class ChemicalStructureUtil {

    private ChemicalStructureUtil() {
    }

    /** Returns the molecule of the structure, null for null. */
    public static Molecule chemicalStructure2Molecule(ChemicalStructure structure) {
        // Passes null through instead of throwing.
        return structure == null ? null : structure.asMolecule();
    }
}
