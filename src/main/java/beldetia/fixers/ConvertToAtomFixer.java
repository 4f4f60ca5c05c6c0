/*
 * Turns each reported atom with a non-empty alias, other than special atoms, into a plain atom by
 * reading the alias as an element symbol; the alias is dropped only when an atomic number is
 * found.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM})
@FixerInfo(name = "Convert to Atom",
        description = "Converts to an atom.",
        actionStringToken = "aliastoatom")
public class ConvertToAtomFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult scr) {
        for (MolAtom atom : scr.getAtoms()) {
            if (!StructureCheckerUtility.isSpecialAtom(atom)) {
                if (atom.getAliasstr() != null && !atom.getAliasstr().isEmpty()) {
                    try {
                        // The alias "*" maps straight to atomic number 133 without a lookup. A
                        // lookup result of -1 leaves the atom unchanged, and so does an
                        // IllegalArgumentException thrown by the lookup.
                        int atno = atom.getAliasstr().equals("*") ? 133 : PeriodicSystem.findAtomicNumber(atom.getAliasstr());
                        if (atno != -1) {
                            atom.setAliasstr(null);
                            atom.setAtno(atno);
                        }
                    } catch (IllegalArgumentException e) {
                        //do nothing.
                    }
                }
            }
        }
        return true;
    }
}
