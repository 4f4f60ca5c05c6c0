package com.beldetia.search.model;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * A plain {@link Molecule} (or R-group molecule) as a search structure.
 */
public class MoleculeGraphWrapper extends ChemicalStructure {

    private final Molecule molecule;

    public MoleculeGraphWrapper(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * RgMolecule is held in the same Molecule field, so asMolecule() returns it as is.
     */
    public MoleculeGraphWrapper(RgMolecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public Molecule asMolecule() {
        return molecule;
    }

    /** A molecule may carry Markush features; generic tautomer regions need a tautomer structure. */
    @Override
    public boolean canRepresent(Feature feature) {
        // GENERIC_TAUTOMER gives false.
        return feature == Feature.MARKUSH;
    }

    @Override
    public String toString() {
        // A null molecule gives the text "null".
        return String.valueOf(molecule);
    }
}
