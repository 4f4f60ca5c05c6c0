package com.beldetia.search.transformation;

import beldetia.struc.Molecule;

/**
 * Transforms a molecule in place (aromatization, standardization) before a search.
 */
public interface Transformer {

    /**
     * Transforms the molecule and returns the mapping between its atom indexes before and after.
     */
    AtomIndexMapper transform(Molecule mol) throws TransformationException;
}
