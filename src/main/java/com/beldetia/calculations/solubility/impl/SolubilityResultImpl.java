/*
 * Holds one molecule and its solubility in logS, and derives everything else from that value. It
 * converts the value to other units on request and looks up a solubility category from either the
 * default category set or a supplied one.
 */
package com.beldetia.calculations.solubility.impl;

import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.SolubilityCategories;
import com.beldetia.calculations.solubility.SolubilityCategory;
import com.beldetia.calculations.solubility.SolubilityResult;
import com.beldetia.calculations.solubility.SolubilityUnit;

/**
 * Solubility result implementation.
 */
public class SolubilityResultImpl implements SolubilityResult {

	private final Molecule molecule;
	/**
	 * Stored in logS; getSolubility() with no unit returns it unchanged.
	 */
	private final double intrinsicSolubility;
	
	/**
	 * Solubility result constructor.
	 * @param molecule molecule for which solubility is to be calculated
	 * @param intrinsicSolubility solubility in logS
	 */
	public SolubilityResultImpl(Molecule molecule,
			double intrinsicSolubility) {
		super();
		this.molecule = molecule;
		this.intrinsicSolubility = intrinsicSolubility;
	}

	@Override
	public Molecule getMolecule() {
		return molecule;
	}

	@Override
	public double getSolubility() {
		return intrinsicSolubility;
	}

	@Override
	public double getSolubility(SolubilityUnit unit) {
		switch (unit) {
		case LOGS: return intrinsicSolubility;
		// Antilog of logS, e.g. logS -2 gives 0.01.
		case MOLPERL: return Math.pow(10, intrinsicSolubility);
		// Scales the antilog by the molecule's mass, e.g. logS -2 with mass 180 gives 1.8.
		case MGPERML: return Math.pow(10, intrinsicSolubility) * molecule.getMass();
		default: throw new IllegalArgumentException("Invalid solubility unit: " + unit);
		}
	}

	@Override
	public SolubilityCategory getSolubilityCategory() {
		// Same lookup as the overload below, using the default category set.
		return SolubilityCategories.defaultCategories().getCategory(molecule, intrinsicSolubility);
	}

	@Override
	public SolubilityCategory getSolubilityCategory(SolubilityCategories categories) {
		return categories.getCategory(molecule, intrinsicSolubility);
	}
	
}
