package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerLicense;
import beldetia.struc.MolAtom;

/**
 * Mends valence errors by charging the atom: an atom with more bonds than its neutral valence
 * allows gets the charge (+1, then -1) with which its valence fits, e.g. a four-bonded nitrogen
 * becomes N+. Needs the "Structure Checker" licence.
 */
@Fixes(StructureCheckerErrorType.VALENCE)
@FixerInfo(name = "Fix Valence",
        description = "Fixes valence errors by charging the atoms.",
        actionStringToken = "fixvalence,valencefixer")
public class ValenceFixer extends AbstractStructureFixer {

    /**
     * Tried in this order, so an atom that either charge would mend ends up positive.
     */
    private static final int[] CHARGES = {1, -1};

    /**
     * @return true if every reported atom has a valid valence afterwards; atoms that no charge
     *         mends keep their charge
     * @throws beldetia.license.LicenseException without the "Structure Checker" licence
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        CheckerLicense.check();
        return chargeAtoms(result);
    }

    /** The fix behind the licence check. */
    static boolean chargeAtoms(StructureCheckerResult result) {
        // One unmended atom makes the result false, but the loop still tries the remaining atoms.
        boolean fixed = true;
        for (MolAtom atom : result.getAtoms()) {
            // Special atoms are left alone and do not affect the result.
            if (StructureCheckerUtility.isSpecialAtom(atom)) {
                continue;
            }
            // Atoms that pass a fresh check are skipped and keep their charge.
            atom.valenceCheck();
            if (!atom.hasValenceError()) {
                continue;
            }
            // Saved so the original charge can be restored if neither +1 nor -1 helps.
            int old = atom.getCharge();
            boolean mended = false;
            for (int c : CHARGES) {
                atom.setCharge(c);
                atom.valenceCheck();
                if (!atom.hasValenceError()) {
                    mended = true;
                    break;
                }
            }
            if (!mended) {
                atom.setCharge(old);
                // Rechecked so the atom's valence state matches the restored charge.
                atom.valenceCheck();
                fixed = false;
            }
        }
        return fixed;
    }
}
