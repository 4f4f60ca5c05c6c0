/*
 * Flags atoms whose isQuery returns true. check serves as the per-atom test for the AtomChecker
 * base, and the QUERY_ATOM type is set in the constructor.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * QueryAtomChecker checks if molecule structures contain query atoms
 * 
 */
@CheckerInfo(name = "Query Atom Checker",localMenuName = "Query Atom",
		description = "Detects generic atoms or atoms having query features",
		noErrorMessage = "No query atom found",
		oneErrorMessage = "query atom found",
		moreErrorMessage = "query atoms found",
		actionStringToken = "queryatom",
		helpText = "Checker detects generic atoms or atoms having query features")
public class QueryAtomChecker extends AtomChecker {

	/**
	 * default ctors, sets the right error type
	 */
	public QueryAtomChecker() {
		super(StructureCheckerErrorType.QUERY_ATOM);

	}

	@Override
	protected boolean check(Molecule molecule, MolAtom component) {
		// No other atom property is consulted, so generic atoms count only if isQuery reports
		// them.
		return component.isQuery();
	}

}
