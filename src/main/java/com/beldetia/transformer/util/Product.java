package com.beldetia.transformer.util;

import java.util.Set;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A transformed molecule with the atoms the reaction schema changed in it.
 */
public class Product {

    private final Molecule molecule;
    private final Set<MolAtom> changedAtoms;

    /**
     * The given molecule and set are kept as they are, so later changes to either show through the
     * getters.
     */
    public Product(Molecule molecule, Set<MolAtom> changedAtoms) {
        this.molecule = molecule;
        this.changedAtoms = changedAtoms;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public Set<MolAtom> getChangedAtoms() {
        return changedAtoms;
    }
}
