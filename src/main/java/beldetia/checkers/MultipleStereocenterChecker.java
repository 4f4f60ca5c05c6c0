/*
 * Flags, as a warning, a molecule with two or more possible atom-centred stereocentres. check1
 * asks StereoUtil for candidate atom indices and turns each index into its atom. It then builds
 * one result that lists those atoms and no bonds. Fewer than two candidates give null, which means
 * no problem was found.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Checker checks whether structure has multiple stereocenter.
 * 
 */
@CheckerInfo(name = "Multiple Stereocenter Checker",localMenuName = "Multiple Stereocenter",
		description = "Detects if a molecule contains multiple stereocenters",
		noErrorMessage = "No multiple stereocenters found",
		oneErrorMessage = "multiple stereocenters found",
		moreErrorMessage = "multiple stereocenters found",
		severity = CheckerSeverity.WARNING,
		actionStringToken = "multiplestereocenter",
		helpText = "Checker detects if a molecule contains multiple stereocenters")
public class MultipleStereocenterChecker extends AbstractStructureChecker {

	/**
	 * default ctors, sets the right error type
	 */
	public MultipleStereocenterChecker() {
		super(StructureCheckerErrorType.MULTIPLE_STEREO_CENTER);

	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolAtom> stereoCenters = new ArrayList<MolAtom>();
		// The returned array may be null. A null array is handled like an empty one: the list
		// stays empty and the method returns null below.
		int[] atoms = StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule);
		if (atoms != null) {
			for (int atomIndex : atoms) {
				// Indices are mapped to atom objects because the result holds MolAtom instances,
				// not positions.
				stereoCenters.add(molecule.getAtom(atomIndex));
			}
		}

		// if molecule has more than one stereo center then report it
		if (stereoCenters == null || stereoCenters.size() < 2) {
			// Zero or one candidate is not an error. For example, a single stereocentre gives size
			// 1 and returns null here.
			return null;
		}
		// The same size goes to getErrorDescription and to the final count argument, so three
		// stereocentres give 3 in both.
		return new DefaultStructureCheckerResult(this, stereoCenters,
				new ArrayList<MolBond>(), errorType, molecule,
				getErrorDescription(stereoCenters.size()), getName(),
				getLocalMenuName(), getHelpText(), getIcon(), stereoCenters.size());
	}

}
