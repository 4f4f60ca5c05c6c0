package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Reports atoms whose bonds, charge and hydrogens exceed what the element's valence allows.
 */
@CheckerInfo(name = "Valence Error Checker", localMenuName = "Valence Error",
        description = "Detects atoms with valence error",
        noErrorMessage = "No valence error found",
        oneErrorMessage = "valence error found",
        moreErrorMessage = "valence errors found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "valence,valenceerror",
        helpText = "Checker detects atoms having more bonds than their valence allows")
public class ValenceErrorChecker extends AtomChecker {

    public ValenceErrorChecker() {
        super(StructureCheckerErrorType.VALENCE);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // Special and query atoms have no element valence to compare against, so they are never
        // reported.
        if (StructureCheckerUtility.isSpecialAtom(atom) || atom.isQuery()) {
            return false;
        }
        // valenceCheck runs first so that hasValenceError reflects the atom's current bonds,
        // charge and hydrogens, not an earlier state.
        atom.valenceCheck();
        return atom.hasValenceError();
    }
}
