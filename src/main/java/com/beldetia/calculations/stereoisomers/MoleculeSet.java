/*
 * Defines a molecule collection whose add reports whether the molecule was new to it.
 */
package com.beldetia.calculations.stereoisomers;

import beldetia.struc.Molecule;

import java.util.Collection;

public interface MoleculeSet {

    public boolean add(final Molecule mol);

    public boolean contains(final Molecule mol);

    public int size();

    public Collection<Molecule> allMolecules();

}
