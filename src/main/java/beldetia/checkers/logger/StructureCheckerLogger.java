package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Receives what a checker runner does to a molecule: the first check, each fix attempt and the
 * final check.
 */
public interface StructureCheckerLogger {

    /** Called with the results of the first check of a molecule. */
    void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList);

    /**
     * Called after a fix attempt.
     *
     * @param originalMolecule the molecule before the fix
     * @param fixedMolecule the molecule after the fix
     * @param checkerResult the result that was fixed
     * @param appliedFixer the fixer tried, or null when none was
     * @param fixResult whether the fix succeeded
     */
    void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
               StructureFixer appliedFixer, boolean fixResult);

    /** Called with the results of the final check of a molecule. */
    void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList);
}
