/*
 * Reports chiral centres whose configuration is left undefined. check1 fills two fields from
 * StereoCheckUtility, one with upper-case RS centres and one with lower-case rs centres. It then
 * defers to the AtomChecker base. check reads those fields, so it depends on check1 having run
 * first for the same molecule.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Checker checks CIP chirality of the atoms, and reports atoms with no specific
 * chirality for further investigation.
 * 
 */
@CheckerInfo(name = "Racemate Checker",localMenuName = "Racemate",
		description = "Detects asymmetric tetrahedral atoms with no specific stereo configuration",
		noErrorMessage = "No racemate found",
		oneErrorMessage = "racemate found",
		moreErrorMessage = "racemic stereo centers found",
		actionStringToken = "racemate",
		helpText = "Checker detects chiral centers without set configuration")
public class RacemateChecker extends AtomChecker {

	/**
	 * Holds the lower-case rs results and is overwritten on each check1 call; the field below
	 * holds the upper-case RS results.
	 */
	private List<MolAtom> undefinedrsCenters;

	private List<MolAtom> undefinedRSCenters;

	/**
	 * default ctor, sets the right error type
	 */
	public RacemateChecker() {
		super(StructureCheckerErrorType.RACEMATE);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// Both lists must be computed before super.check1, because check reads them.
		undefinedRSCenters = StereoCheckUtility
				.getUndefinedRSChiralCenters(molecule);
		undefinedrsCenters = StereoCheckUtility
				.getUndefinedrsChiralCenters(molecule);
		return super.check1(molecule);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom component) {
		// Either list may be null, and a null list matches no atom. An atom found in both lists is
		// flagged once, since the first match returns.
		if (undefinedRSCenters != null) {
			if (undefinedRSCenters.contains(component)) {
				return true;
			}
		}
		if (undefinedrsCenters != null) {
			if (undefinedrsCenters.contains(component)) {
				return true;
			}
		}
		return false;
	}
}
