/*
 * Converts a covalently bound counterion to ionic form in two passes over the result. First each
 * reported non-special atom gets a charge, then each reported bond is removed from the molecule.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

@Fixes(StructureCheckerErrorType.COVALENT_COUNTER_ION)
@FixerInfo(name = "Convert to Ionic Form",
        description = "Converts covalent counerion to ionic form.",
        actionStringToken = "converttoionicform")
public class ConvertToIonicFormFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult scr) {
        for (MolAtom atom : scr.getAtoms()) {
            if (!StructureCheckerUtility.isSpecialAtom(atom)) {
                //N, O and S become anions, other atoms get a positive charge equal to their bond count.
                if (atom.getAtno() == 7 || atom.getAtno() == 8 || atom.getAtno() == 16) {
                    atom.setCharge(-1);
                } else {
                    // Charges are set before any bond is removed, so the count still includes the
                    // bonds about to go. For example, an atom with two bonds gets +2; removing the
                    // bonds first would give 0.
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
