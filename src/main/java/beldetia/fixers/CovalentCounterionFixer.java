/*
 * Deprecated twin of ConvertToIonicFormFixer, declaring the same error type and action token. Each
 * reported non-special atom is charged first, then every reported bond is removed from the
 * molecule.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

@Deprecated
@Fixes(StructureCheckerErrorType.COVALENT_COUNTER_ION)
@FixerInfo(name = "Convert to Ionic Form",
        description = "Converts covalent counerion to ionic form.",
        actionStringToken = "converttoionicform")
public class CovalentCounterionFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult scr) {
        for (MolAtom atom : scr.getAtoms()) {
            if (!StructureCheckerUtility.isSpecialAtom(atom)) {
                //N, O and S become anions, other atoms get a positive charge equal to their bond count.
                if (atom.getAtno() == 7 || atom.getAtno() == 8 || atom.getAtno() == 16) {
                    atom.setCharge(-1);
                } else {
                    // The charge uses the bond count before the bonds are removed, so an atom with
                    // three bonds becomes +3. Swapping the two loops would make it 0.
                    atom.setCharge(atom.getBondCount());
                }
            }
        }

        for (MolBond mb : scr.getBonds()) {
            scr.getMolecule().removeBond(mb);
        }
        return true;
    }

}
