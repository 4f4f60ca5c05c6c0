package com.beldetia.search.model;

/**
 * Structural features a {@link ChemicalStructure} may be able to represent.
 */
public enum Feature {
    /** Markush features: R-groups, atom lists, position variation, homology groups. */
    MARKUSH,
    /** Generic tautomer regions. */
    GENERIC_TAUTOMER
}
