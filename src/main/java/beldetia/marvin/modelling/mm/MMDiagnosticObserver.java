package beldetia.marvin.modelling.mm;

import java.util.BitSet;

/**
 * Diagnostic switches of the force fields: the "tunes" (special treatments of the energy terms,
 * identified by the {@code CXNForceField.DISABLE_*} bit positions) can be disabled one by one to
 * see their effect.
 */
public class MMDiagnosticObserver {

    /**
     * The index of each name is its tune id, and must match the CXNForceField.DISABLE_* bit
     * positions that MappedFF passes to isTuneEnabled.
     */
    private static final String[] SHORT_NAMES = {"bond", "angle", "dihedral", "inversion", "vdw"};
    /**
     * One entry per short name, in the same order.
     */
    private static final String[] DESCRIPTIONS = {
        "Bond term tune",
        "Scaling of terms at near linear angles",
        "Scaling of dihedral terms at near linear bond angles",
        "Scaling of inversion terms at near linear bond angles",
        "Exclusion of ring and aromatic path pairs from the long range terms"};

    /** The tunes switched off. */
    protected final BitSet disabled = new BitSet();

    /** The short names of the tunes, by id. */
    public static String[] getTuneShortNames() {
        // A copy, so callers cannot change the table.
        return SHORT_NAMES.clone();
    }

    /**
     * The id of the tune of the short name (case insensitive).
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getTuneID(String shortName) {
        for (int i = 0; i < SHORT_NAMES.length; i++) {
            if (SHORT_NAMES[i].equalsIgnoreCase(shortName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown force field tune: " + shortName);
    }

    /** The description of the tune. */
    public static String getTuneDescription(int id) {
        // An id outside the table throws ArrayIndexOutOfBoundsException.
        return DESCRIPTIONS[id];
    }

    /** Whether the tune is in use (not disabled). */
    public boolean isTuneEnabled(int id) {
        // A set bit means off, so a new observer has every tune enabled.
        return !disabled.get(id);
    }
}
