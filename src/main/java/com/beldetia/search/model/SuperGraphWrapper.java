package com.beldetia.search.model;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * A Markush supergraph as a search structure.
 */
public class SuperGraphWrapper extends ChemicalStructure {

    private final Supergraph supergraph;

    public SuperGraphWrapper(Supergraph supergraph) {
        this.supergraph = supergraph;
    }

    public Supergraph asSuperGraph() {
        return supergraph;
    }

    @Override
    public Molecule asMolecule() {
        // The supergraph itself is returned as the molecule, with no conversion.
        return supergraph;
    }

    @Override
    public boolean canRepresent(Feature feature) {
        // Only Markush features; generic tautomer regions give false.
        return feature == Feature.MARKUSH;
    }
}
