package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;

/**
 * A structure checker looks for one kind of problem in a molecule.
 */
public interface StructureChecker {

    /**
     * Checks a molecule.
     *
     * @param molecule the molecule to check
     * @return the problems found, or null when the molecule has none
     */
    StructureCheckerResult check(Molecule molecule);

    /** The checker's names, texts and configuration settings. */
    StructureCheckerDescriptor getDescriptor();

    /** The kind of problem this checker reports. */
    StructureCheckerErrorType getErrorType();

    /**
     * The code of the problem; external checkers, whose error type is
     * {@link StructureCheckerErrorType#EXTERNAL}, tell their problems apart by it.
     */
    String getErrorCode();

    /** Whether the checker may be used and configured here. */
    boolean isAvailable();

    /** Whether the checker was set up correctly (a configuration entry that failed to load is not). */
    boolean isValid();

    /** A copy of the checker with the same settings. */
    StructureChecker cloneItem();

    /**
     * Listeners receive java.beans property change events from the checker. A listener stays
     * registered until it is passed to removePropertyChangeListener.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
