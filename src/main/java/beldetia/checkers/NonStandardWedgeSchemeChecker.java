/*
 * Reports, as a warning, the wedge bonds that WedgeCleaner.collectNonStandardStereoBonds finds to
 * be in a non-standard arrangement. check1 leaves the detection entirely to that helper. It wraps
 * any returned bonds in one result with an empty atom list. An empty list yields null, meaning no
 * problem.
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
 * Wedge checker checks if there are wrongly set wedges in the molecule.
 * 
 */
@CheckerInfo(name = "Non-standard Wedge Scheme Checker",localMenuName = "Non-standard Wedge Scheme",
		description = "Detects non-standard wedge configuration",
		noErrorMessage = "No wedge bond with non-standard arrangement",
		oneErrorMessage = "wedge bond with non-standard arrangement found",
		moreErrorMessage = "wedge bonds with non-standard arrangement found",
		severity = CheckerSeverity.WARNING, 
		actionStringToken = "nonstandardwedgescheme",
		helpText = "Checker detects wedge configurations not following the IUPAC recommendations")
public class NonStandardWedgeSchemeChecker extends AbstractStructureChecker {

	public NonStandardWedgeSchemeChecker() {
		super(StructureCheckerErrorType.NON_STANDARD_WEDGE_SHEME);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {

		// The list is used without a null check, so the helper is relied on to return an empty
		// list when nothing is found.
		List<MolBond> bonds = WedgeCleaner.collectNonStandardStereoBonds(molecule);
		if(bonds.isEmpty()){
			return null;
		}
		// The error type is passed as the constant rather than the inherited field. The bond
		// count, for example 2, feeds both the description and the reported count.
		return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				StructureCheckerErrorType.NON_STANDARD_WEDGE_SHEME, molecule,
				getErrorDescription(bonds.size()), getName(),
				getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
	}
}
