/*
 * Reports, as an error, the wedge bonds that WedgeCleaner.collectNonStereoWedgeBonds returns for
 * the molecule. check1 takes that list as it is and wraps it in one result with an empty atom
 * list. An empty list yields null, which stands for no problem found.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.WedgeCleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Wedge checker checks if there are wedge bonds connected to non-stereo atoms in the molecule.
 *
 */
@CheckerInfo(name = "Non-stereo Wedge Bond Checker", localMenuName = "Non-stereo Wedge Bond",
		description = "Detects wedge bonds connected to non-stereo atoms",
		noErrorMessage = "No non-stereo wedge bond found",
		oneErrorMessage = "non-stereo wedge bond found",
		moreErrorMessage = "non-stereo wedge bonds found",
		severity = CheckerSeverity.ERROR,
		actionStringToken = "nonstereowedgebond",
		helpText = "Checker detects wedge bonds which are not connected to chiral centers.")
public class NonStereoWedgeBondChecker extends AbstractStructureChecker {

	public NonStereoWedgeBondChecker() {
		super(StructureCheckerErrorType.NON_STEREO_WEDGE_BOND);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// No null check follows, so the helper must return an empty list when no such bond exists.
		List<MolBond> bonds = WedgeCleaner.collectNonStereoWedgeBonds(molecule);
		if(bonds.isEmpty()){
			return null;
		}
		// Only bonds are highlighted. The count argument equals the number of bonds, so three
		// flagged wedges give 3.
		return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				StructureCheckerErrorType.NON_STEREO_WEDGE_BOND, molecule,
				getErrorDescription(bonds.size()), getName(),
				getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
	}
}
