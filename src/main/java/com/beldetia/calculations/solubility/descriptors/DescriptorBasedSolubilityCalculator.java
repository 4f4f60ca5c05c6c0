package com.beldetia.calculations.solubility.descriptors;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.Molecule;

public class DescriptorBasedSolubilityCalculator {
	/**
	 * Seventeen weights: one per descriptor, in the order the training model fills them, followed
	 * by the constant term.
	 */
	private static final double[] DEFAULT_COEFF = {
		/*logP*/ -0.534, /*mass*/ 0.0025, /*hDonor*/ -0.511, /*hAcceptor*/ 0.0884, /*ASA polar*/ 0.000,
		/*ASA*/ 0.0005, /*VDWSA*/ -0.0099, /*Volume*/ 0.000, /*Polarizability*/ 0.0176, /*Rotatable*/ 0.0872,
		/*Atom*/ 0.0213, /*Bond*/ 0.0179, /*hetero ratio*/ -4.7958, /*arom atom ratio*/ 1.2045, /*ring count*/ -0.1733,
		/*arom ring count*/ -0.5577, /*const*/ +0.6621
	};

	private final SolubilityTrainingModel trainingModel;
	private final double[] coeff;

	public DescriptorBasedSolubilityCalculator() {
		this.trainingModel = new SolubilityTrainingModel();
		this.coeff = DEFAULT_COEFF;
	}

	public double calculateLogS(Molecule mol) {
		double[] desc = this.trainingModel.getDescriptors(mol, false);
		// The descriptor array holds 16 values and the coefficients 17. This assumes VDot stops at
		// the shorter length, so the constant is added only once, on its own.
		return JLinAlg.VDot(desc, this.coeff) + this.coeff[this.coeff.length - 1];
	}
}
