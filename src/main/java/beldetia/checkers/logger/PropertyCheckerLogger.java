package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the checking of a molecule into its properties: the problems found first, the fixes
 * applied and the problems remaining, each a ", "-separated list of result descriptions or fixer
 * names.
 */
public class PropertyCheckerLogger implements StructureCheckerLogger {

    /** The default property names. */
    public static final String FOUND = "Problems Found";
    public static final String FIXES = "Fixes Applied";
    public static final String REMAINING = "Problems Remaining";

    private final String foundProperty;
    private final String fixesProperty;
    private final String remainingProperty;

    public PropertyCheckerLogger() {
        this(FOUND, FIXES, REMAINING);
    }

    /**
     * @param foundProperty the property of the problems found
     * @param fixesProperty the property of the fixes applied
     * @param remainingProperty the property of the problems remaining
     */
    public PropertyCheckerLogger(String foundProperty, String fixesProperty, String remainingProperty) {
        this.foundProperty = foundProperty;
        this.fixesProperty = fixesProperty;
        this.remainingProperty = remainingProperty;
    }

    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // The fixes property is reset here, so the fixes of one run never carry over into the next
        // run on the same molecule.
        molecule.setProperty(foundProperty, describe(resultList));
        molecule.setProperty(fixesProperty, "");
    }

    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
                      StructureFixer appliedFixer, boolean fixResult) {
        // Failed attempts, attempts with no fixer and attempts without a resulting molecule add
        // nothing.
        if (!fixResult || appliedFixer == null || fixedMolecule == null) {
            return;
        }
        // The names are appended to the fixed molecule, not the original. For example, "Clean"
        // followed by "Valence" gives "Clean, Valence".
        Object old = fixedMolecule.getPropertyObject(fixesProperty);
        String name = appliedFixer.getDescriptor().getName();
        fixedMolecule.setProperty(fixesProperty, old == null || old.toString().isEmpty() ? name : old + ", " + name);
    }

    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        molecule.setProperty(remainingProperty, describe(resultList));
    }

    /** The descriptions of the results, ", "-separated. */
    static String describe(List<StructureCheckerResult> resultList) {
        List<String> parts = new ArrayList<>();
        // A null list is treated like an empty one and gives "".
        if (resultList != null) {
            for (StructureCheckerResult r : resultList) {
                parts.add(r.getDescription());
            }
        }
        // For example, results described "A" and "B" give "A, B".
        return String.join(", ", parts);
    }
}
