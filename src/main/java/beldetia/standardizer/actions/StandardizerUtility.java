package beldetia.standardizer.actions;

import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

/**
 * Helpers shared by the alias and group actions.
 */
public final class StandardizerUtility {

    private static AbbrevGroupStorage defaultAbbrevgroups;

    private StandardizerUtility() {
    }

    /** The built-in abbreviated groups, read once. */
    public static synchronized AbbrevGroupStorage getDefaultAbbrevgroups() {
        // Synchronized so that concurrent callers create only one storage; every later call
        // returns that same instance.
        if (defaultAbbrevgroups == null) {
            defaultAbbrevgroups = new AbbrevGroupStorage();
        }
        return defaultAbbrevgroups;
    }

    /**
     * Whether the atom is a chemical element of the periodic system (not a query, list, pseudo,
     * R- or S-group atom).
     */
    public static boolean isRealAtom(MolAtom atom) {
        int atno = atom.getAtno();
        // The atomic number must lie in 1..getElementCount(); zero, negatives and larger numbers
        // count as not real.
        return atno > 0 && atno <= PeriodicSystem.getElementCount();
    }
}
