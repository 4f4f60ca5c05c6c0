/*
 * Extracts the part of a molecule that lies within a given number of bonds of a central atom. It
 * does a breadth-first walk over the connection table, one layer per radius step, and marks the
 * atoms to keep in a BitSet. It then deletes every unmarked atom from a clone, so the input is not
 * edited.
 */
package com.beldetia.calculations.solubility.fragments;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public final class CircularSubstructure
{
	private CircularSubstructure() {
		// Utility
	}
	
	public static Molecule createCircularSubstructure(Molecule molecule, int centralAtomIndex, int maxRadius) {
		if (centralAtomIndex < 0 || centralAtomIndex >= molecule.getAtomCount()) {
			throw new IllegalArgumentException("Central atom index is invalid: " + centralAtomIndex);
		}
		if (maxRadius < 0) {
			throw new IllegalArgumentException("Radius must be non negative: " + maxRadius);
		}
		
		int[][] ctab = molecule.getCtab();
		BitSet atomsToKeep = new BitSet(); // Bit is set: Atom is included in circular substructure
		List<Integer> atomsToTraverse = new ArrayList<Integer>();
		atomsToKeep.set(centralAtomIndex);
		atomsToTraverse.add(centralAtomIndex);
		// Each pass adds one bond layer. Radius 0 keeps only the central atom, and radius 2 keeps
		// every atom at most two bonds away.
		for (int i = 0; i < maxRadius; i++) {
			List<Integer> nextLayer = new ArrayList<Integer>();
			for (int atomToTraverse : atomsToTraverse) {
				for (int neighborIndex : ctab[atomToTraverse]) {
					if (!atomsToKeep.get(neighborIndex)) {
						nextLayer.add(neighborIndex);
						atomsToKeep.set(neighborIndex);
					}
				}
			}
			// Stops early once no new atom is found, because the whole connected part has already
			// been reached.
			if (nextLayer.isEmpty()) {
				break;
			}
			atomsToTraverse = nextLayer;
		}
		
		Molecule ret = molecule.clone();
		// Removes atoms from the highest index down, so that removals do not shift the indices
		// still to be checked against the BitSet.
		for (int i = ret.getAtomCount() - 1; i >= 0; i--) {
			if (!atomsToKeep.get(i)) {
				ret.removeAtom(i);
			}
		}
		
		return ret;
	}
}
