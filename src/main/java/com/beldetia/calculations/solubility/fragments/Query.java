/*
 * Exposes a query molecule and the index of its central atom.
 */
package com.beldetia.calculations.solubility.fragments;

import beldetia.struc.Molecule;

public interface Query {
    Molecule queryMol();
    int centralAtomIndex();
}
