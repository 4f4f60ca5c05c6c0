package com.beldetia.calculations.solubility.fragments;

import beldetia.calculations.Ring;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.LinkedList;
import java.util.List;

/**
 * Class for creating correction functions, that is functions
 * from molecule to a correction value
 **/
public class CorrectionFunctions
{
	private CorrectionFunctions() {
		// Prevent instantiation
	}
	
	/**
	 * Creates a function that return the same value independently
	 * from the molecule
	 */
	public static Function<Molecule, Double> createConstantFunction(final double constant) {
		return new Function<Molecule, Double>() {
			@Override
			public Double apply(Molecule mol) {
				return constant;
			}
		};
	}
	
	/**
	 * Creates a function that calculates contribution based on
	 * molecular mass
	 * @param contribution contribution of square of molecular mass
	 * @return corresponding function
	 */
	public static Function<Molecule, Double> createMolecularMassCorrection(final double contribution) {
		return new Function<Molecule, Double>() {
			@Override
			public Double apply(Molecule mol) {
				double mass = mol.getMass();
				// The contribution is scaled by mass squared. For example, a mass of 100 with a
				// contribution of 0.001 gives 10.
				return contribution * mass * mass;
			}
		};
	}
	
	/**
	 * Creates a function that calculates contribution based on
	 * the number of hydrophobic carbon atoms
	 * @param contribution contribution for hydrophobic carbon
	 * @return corresponding function
	 */
	public static Function<Molecule, Double> createHidrophobicCarbonCounter(final double contribution) {
		return new Function<Molecule, Double>() {
			private static final int HYDROGEN = 1;
			private static final int CARBON = 6;
			private int[] calculateHydrophobicCarbons(Molecule mol) {
				Molecule m = mol.clone();
				// Explicit hydrogens are needed so that bond counts give the carbon's valence.
				// Three bonds mean sp2 and four mean sp3.
				Hydrogenize.convertImplicitHToExplicit(m);
				List<Integer> hydrophobicCarbons = new LinkedList<Integer>();
				Ring ring = new Ring();
				ring.setMolecule(m);
				MolAtom[] atoms = m.getAtomArray();
				for (int i = 0; i < atoms.length; i++) {
					if (atoms[i].getAtno() == CARBON) {
						final int bondCount = atoms[i].getBondCount();
						// An sp2 carbon only counts when it is outside a ring. An sp3 carbon
						// counts whether or not it is in a ring.
						if ((bondCount == 3 && !ring.isRingAtom(i)) || bondCount == 4) { /* sp3, or sp2 not in ring */
							// A carbon counts as hydrophobic only if no atom other than C or H
							// lies within 3 bonds of it.
							Molecule circularSubstr = CircularSubstructure.createCircularSubstructure(m, i, 3);
							if (!containsHeteroatom(circularSubstr)) {
								hydrophobicCarbons.add(i);
							}
						}
					}
				}
				return Ints.toArray(hydrophobicCarbons);
			}
			
			private boolean containsHeteroatom(Molecule molecule) {
				for (MolAtom atom : molecule.getAtomArray()) {
					if (atom.getAtno() != CARBON && atom.getAtno() != HYDROGEN) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public Double apply(Molecule mol) {
				return contribution * calculateHydrophobicCarbons(mol).length;
			}
		};
	}
	
	/**
	 * Creates the list of correction functions
	 * @param constant constant that is added to the result
	 * @param sqrtMolMassContribution contribution of molecular mass
	 * @param hidrophobicCarbonsContribution contribution of hydrophobic carbons
	 * @return list of suitable correction functions
	 */
	public static List<Function<Molecule, Double>> buildCorrectionList(double constant, 
	                                                                   double sqrtMolMassContribution, 
	                                                                   double hidrophobicCarbonsContribution) {
		// Functions are applied in this order, and their results are summed by the calculator.
		return ImmutableList.of(
				createConstantFunction(constant), 
				createMolecularMassCorrection(sqrtMolMassContribution),
				createHidrophobicCarbonCounter(hidrophobicCarbonsContribution)
			);
	}
}
