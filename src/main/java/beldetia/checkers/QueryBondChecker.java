package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Checker checks if there are query bonds in the molecule.
 * 
 */
@CheckerInfo(name = "Query Bond Checker",localMenuName = "Query Bond",
		description = "Detects generic bonds or bonds having query features",
		noErrorMessage = "No query bond found",
		oneErrorMessage = "query bond found",
		moreErrorMessage = "query bonds found",
		actionStringToken = "querybond",
		helpText = "Checker detects query bonds")
public class QueryBondChecker extends BondChecker {

	/**
	 * default ctors, sets the right error type
	 */
	public QueryBondChecker() {
		// Flags each bond whose isQuery() is true.
		super(StructureCheckerErrorType.QUERY_BOND);

	}

	@Override
	protected boolean check(Molecule molecule, MolBond bond) {
		// Each matching bond is reported on its own by BondChecker.
		return bond.isQuery();
	}

}
