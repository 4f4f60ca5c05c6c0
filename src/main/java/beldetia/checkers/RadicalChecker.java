package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Radical checker checks if the atoms of the molecule are radicals or not.
 * 
 */
@CheckerInfo(name = "Radical Checker",localMenuName = "Radical",
		description = "Detects radical atoms",
		noErrorMessage = "No radical atom found",
		oneErrorMessage = "radical atom found",
		moreErrorMessage = "radical atoms found",
		actionStringToken = "radical",
		helpText = "Checker detects radical information on molecules")
public class RadicalChecker extends AtomChecker {

	/**
	 * default ctor, sets the right error type
	 */
	public RadicalChecker() {
		super(StructureCheckerErrorType.RADICAL);

	}

	@Override
	protected boolean check(Molecule molecule, MolAtom component) {
		// Any atom with at least one radical is reported.
		return component.getRadicalCount() > 0;
	}

}
