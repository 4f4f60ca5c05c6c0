package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Reports real atoms that have no atom map number. {@link ReactionMapErrorChecker} runs it on every
 * reactant and product of a reaction.
 */
@CheckerInfo(name = "Missing Atom Map Checker", localMenuName = "Missing Atom Map",
        description = "Detects atoms without atom map",
        noErrorMessage = "No unmapped atom found",
        oneErrorMessage = "unmapped atom found",
        moreErrorMessage = "unmapped atoms found",
        actionStringToken = "missingatommap",
        helpText = "Checker detects atoms that have no atom map number")
public class MissingAtomMapChecker extends AtomChecker {

    public MissingAtomMapChecker() {
        super(StructureCheckerErrorType.MISSING_ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // Map number 0 means unmapped. Atoms that are not real atoms are never reported.
        return StructureCheckerUtility.isRealAtom(atom) && atom.getAtomMap() == 0;
    }
}
