/*
 * Estimates logS by adding two kinds of terms after a license check. The first is the contribution
 * of the fragment assigned to each atom by the atomtypizer. The second is the value of each
 * correction function applied to the whole molecule. The constructors turn fragments plus a
 * parallel list of contributions, or a parameter object, into the atomtypizer and the corrections.
 */
package com.beldetia.calculations.solubility.fragments;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class FragmentBasedSolubilityCalculator implements Licensable {

	private final FragmentBasedAtomtypizer<LogSFragment> atomtypizer;
	private final List<Function<Molecule, Double>> corrections;
	
	public FragmentBasedSolubilityCalculator(FragmentBasedAtomtypizer<LogSFragment> atomtypizer,
			                                 List<Function<Molecule, Double>> corrections) {
		this.atomtypizer = atomtypizer;
		this.corrections = corrections;
	}

	public FragmentBasedSolubilityCalculator(final List<? extends Fragment> fragments,
			                                 final List<Double> fragmentContributions,
			                                 List<Function<Molecule, Double>> corrections) {
		// Pairs fragments with contributions by position; for example, fragments [A, B] with
		// contributions [-0.3, 0.5] give LogSFragment(A, -0.3) and LogSFragment(B, 0.5).
		// Lists.transform is lazy and the function consumes a shared iterator, so copyOf is
		// needed: it applies the function exactly once per fragment, in order.
		this(
				new FragmentBasedAtomtypizer<LogSFragment>(
						ImmutableList.copyOf(Lists.transform(fragments, new Function<Fragment, LogSFragment>() {
							private final Iterator<Double> it;
							{
								// Runs when the function is created, so unequal list sizes fail
								// with IllegalArgumentException during construction.
								Preconditions.checkArgument(fragments.size() == fragmentContributions.size(), "Fragments and contributions count must be equal.");
								it = fragmentContributions.iterator();
							}
							
							@Override
							public LogSFragment apply(Fragment input) {
								return new LogSFragment(input, it.next());
							}
						}))
				), 
				corrections	
		);
	}
	
	public FragmentBasedSolubilityCalculator(FragmentBasedSolubilityParameters parameters) {
		// The corrections are a constant, the mass squared times sqrtMassContribution, and the
		// hydrophobic carbon count times its contribution.
		this(
				parameters.fragments(),
				parameters.fragmentContributions(),
				CorrectionFunctions.buildCorrectionList(
						parameters.constant(),
						parameters.sqrtMassContribution(),
						parameters.hydrophobicCarbonContribution())
		);
	}
	
	public FragmentBasedSolubilityCalculator() {
		this(new FragmentBasedSolubilityParameters());
	}
	
	/**
	 * For example, two typed atoms with contributions 0.4 and -0.1, untyped atoms adding nothing,
	 * and corrections summing to 1.0 give 1.3.
	 */
	public double calculateLogS(Molecule mol) throws LicenseException {
		// Throws LicenseException before any search runs.
		checkLicense();
		List<Optional<LogSFragment>> atomtypes = atomtypizer.calculateAtomtypes(mol);
		double logS = 0.0;
		for (Optional<LogSFragment> q : atomtypes) {
			if (q.isPresent()) {
				logS += q.get().contribution();
			}
		}
		for (Function<Molecule, Double> cf : corrections) {
			logS += cf.apply(mol).doubleValue();
		}
		return logS;
	}

	/* LICENSE */
	
	private String licenseEnvironment = "";
	
	@Override
	public boolean isLicensed() {
		// Uses the environment last given to setLicenseEnvironment.
		return LicenseHandler.getInstance().isLicensed("Solubility Plugin", licenseEnvironment);
	}

	@Override
	public void setLicenseEnvironment(String env) {
		this.licenseEnvironment = env;
	}
	
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Solubility Plugin", licenseEnvironment);
	}
}
