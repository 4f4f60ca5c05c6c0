/*
 * Resets the reaction stereo value to 0 on each atom listed in the check result and always returns
 * true; atoms the result does not list keep their values.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.STEREO_INVERSION_RETENTION_MARK)
@FixerInfo(
        name = "Remove Stereo Inversion Retention Mark",
        description = "Removes stereo inversion retention mark",
        actionStringToken = "removestereoinversionretentionmark"
)
public class RemoveStereoInversionRetentionMarkFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setReactionStereo(0);
        }
        return true;
    }
}
