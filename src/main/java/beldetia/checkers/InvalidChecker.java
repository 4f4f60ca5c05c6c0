package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/**
 * Stands for a configuration entry that names no usable checker (an unknown class or action string
 * token, or settings that could not be applied). It keeps the entry's text and the reason, checks
 * nothing and is never valid.
 */
@CheckerInfo(name = "Invalid Checker", localMenuName = "Invalid Checker",
        description = "A checker that could not be loaded from the configuration",
        severity = CheckerSeverity.ERROR)
public class InvalidChecker extends AbstractStructureChecker {

    private final String entry;
    private final String reason;

    public InvalidChecker() {
        // An empty entry, so the name reads "Invalid checker: ".
        this("", "No checker given");
    }

    /**
     * @param entry the configuration entry (class name or token) that failed
     * @param reason why it failed
     */
    public InvalidChecker(String entry, String reason) {
        // No error type, so getErrorCode gives null.
        super(null);
        this.entry = entry;
        this.reason = reason;
        // The entry text goes into the name, e.g. "Invalid checker: ringstrainx".
        getDescriptor().setName("Invalid checker: " + entry);
    }

    /** The configuration entry that could not be loaded. */
    public String getEntry() {
        return entry;
    }

    /** Why the entry could not be loaded. */
    public String getReason() {
        return reason;
    }

    /** An invalid checker finds nothing. */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        return null;
    }

    @Override
    protected Molecule expandMolecule(Molecule molecule, java.util.Map<beldetia.struc.MolAtom, beldetia.struc.MolAtom> atomMap,
                                      java.util.Map<beldetia.struc.MolBond, beldetia.struc.MolBond> bondMap) {
        // Nothing is checked, so no expanded copy is made.
        return molecule;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public StructureChecker cloneItem() {
        // The base copy would use the no-argument constructor and lose the entry and reason, which
        // are not Persistent fields.
        return new InvalidChecker(entry, reason);
    }
}
