/*
 * Describes a fragment as a list of SMARTS queries, each with a central atom whose position gets
 * typed when the query matches. fromSmarts parses each SMARTS and takes as central the atom with
 * atom map 1, falling back to atom 0.
 */
package com.beldetia.calculations.solubility.fragments;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

public abstract class Fragment
{
	public abstract List<String> smarts();
	public abstract List<Query> queries();
	
	public static Fragment fromSmarts(String... smarts) {
		ImmutableList.Builder<Query> listBuilder = new ImmutableList.Builder<Query>();
		for (String smart : smarts) {
			try {
				final Molecule queryMol = MolImporter.importMol(smart, "smarts");
				final int markedAtomIndex = markedAtomIndex(queryMol);
				listBuilder.add(new Query() {
					@Override
					public Molecule queryMol() { return queryMol; }

					@Override
					public int centralAtomIndex() { return markedAtomIndex; }
				});
			} catch (IOException e) {
				// A SMARTS that cannot be parsed stops the whole build and names the offending
				// string.
				throw new IllegalArgumentException("Query cannot be read: " + smart, e);
			}
		}
		
		return new SimpleFragment(listBuilder.build());
	}
	
	/**
	 * Returns the first atom with map number 1; if no atom is mapped, index 0 is the central atom.
	 */
	private static int markedAtomIndex(Molecule molecule) {
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			if (molecule.getAtom(i).getAtomMap() == 1) {
				return i;
			}
		}
		return 0;
	}
}
