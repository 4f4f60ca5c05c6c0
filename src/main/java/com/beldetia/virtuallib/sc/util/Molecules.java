/*
 * Prunes a Molecule in place down to a chosen set of atom indices.
 */
package com.beldetia.virtuallib.sc.util;

import beldetia.struc.Molecule;

import java.util.BitSet;

public final class Molecules {
	
	private Molecules() {
	}
	
	/**
	 * Removes every atom of the molecule whose index is not set in atomsToKeep.
	 */
	public static void subset(final Molecule m, final BitSet atomsToKeep) {
		// length() is the highest set bit plus one, so with 5 atoms, a set bit 5 gives 6 and is
		// rejected.
		if (atomsToKeep.isEmpty())
			throw new IllegalArgumentException("No atom kept");
		else if (atomsToKeep.length()>m.getAtomCount())
			throw new IllegalArgumentException("Non existent atom selected. Atom count: "
					+m.getAtomCount()+", selection size "+atomsToKeep.length());
		else {
			// Iterates from the highest index down, so that if removing an atom shifts the indices
			// above it, the atoms still to check keep their positions.
			for (int i = m.getAtomCount() - 1; i>=0; i--){
				if (!atomsToKeep.get(i))
					m.removeAtom(i);
			}
		}
	}

}
