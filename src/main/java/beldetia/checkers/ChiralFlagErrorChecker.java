/*
 * Treats a set chiral flag as invalid in two cases: no atom has nonzero parity, or
 * StereoCheckUtility finds undefined or non-absolute stereocentres. The problem atoms from the
 * three utility calls are merged into one list for highlighting. The result always counts one
 * error. A molecule without the flag never produces a result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
        name = "Chiral Flag Error Checker",
        localMenuName = "Chiral Flag Error",
        description = "Detects invalid chiral flags",
        noErrorMessage = "No invalid chiral flag found",
        oneErrorMessage = "invalid chiral flag found",
        moreErrorMessage = "invalid chiral flags found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "chiralflagerror",
        helpText = "Checker detects incorrectly set chiral flags"
)
public class ChiralFlagErrorChecker extends AbstractStructureChecker {

    public ChiralFlagErrorChecker() {
        super(StructureCheckerErrorType.INVALID_CHIRAL_FLAG);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule.isAbsStereo()) {
            // Each of the three lookups may return null, which the checks below treat as an empty
            // list.
            final List<MolAtom> undefinedRSCenters    = StereoCheckUtility.getUndefinedRSChiralCenters(molecule);
            final List<MolAtom> notAbsoluteRSCenters  = StereoCheckUtility.getNotAbsoluteRSChiralCenters(molecule);
            final List<MolAtom> undefinedrsCenters    = StereoCheckUtility.getUndefinedrsChiralCenters(molecule);

            // A centre returned by more than one lookup appears more than once in this list.
            final List<MolAtom> atoms = new ArrayList<>();
            if (undefinedRSCenters != null) {
                atoms.addAll(undefinedRSCenters);
            }

            if (notAbsoluteRSCenters != null) {
                atoms.addAll(notAbsoluteRSCenters);
            }

            if (undefinedrsCenters != null) {
                atoms.addAll(undefinedrsCenters);
            }

            // If no atom has nonzero parity, the error fires even with an empty atom list. If some
            // atom has parity, any listed problem centre still fires it. For example, a flagged
            // molecule whose atoms all have parity 0 is reported with nothing highlighted.
            if (!(isChiral(molecule)) || !atoms.isEmpty()) {
                return new DefaultStructureCheckerResult(this, atoms, new ArrayList(), StructureCheckerErrorType.INVALID_CHIRAL_FLAG, molecule, getErrorDescription(1),
                        getName(),
                        getLocalMenuName(),
                        getHelpText(),
                        getIcon(),
                        1
                );
            }
        }
        return null;
    }

    private static boolean isChiral(Molecule mol) {
        // Returns true at the first atom with nonzero parity; a molecule with no atoms counts as
        // not chiral.
        for (int i=0; i<mol.getAtomCount(); i++) {
            if (mol.getParity(i) != 0) {
                return true;
            }
        }
        return false;
    }
}
