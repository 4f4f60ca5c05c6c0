package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Force field diagnostics: tunes can be disabled, and the tunes the force field consulted can be
 * collected and stored on the molecule.
 */
public class MMDiagnosticObserverImpl extends MMDiagnosticObserver {

    /** The molecule property the consulted tunes are stored in. */
    public static final String ASSOCIATED_TUNES_PROPERTY = "MM_ASSOCIATED_TUNES";

    /**
     * Null until doCollectAssociatedTunes is called, so no tunes are recorded by default.
     */
    private BitSet consulted = null;

    public void disableTune(int id) {
        disabled.set(id);
    }

    /** Starts recording which tunes are consulted. */
    public void doCollectAssociatedTunes() {
        // Calling this again restarts the record with an empty set.
        consulted = new BitSet();
    }

    @Override
    public boolean isTuneEnabled(int id) {
        // Every tune consulted is recorded, whether enabled or disabled, before the superclass
        // decides.
        if (consulted != null) {
            consulted.set(id);
        }
        return super.isTuneEnabled(id);
    }

    /** Stores the short names of the consulted tunes on the molecule (if collecting). */
    public void fillCollected(Molecule m) {
        // Without an earlier doCollectAssociatedTunes call the molecule property is left
        // untouched.
        if (consulted == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String[] names = getTuneShortNames();
        // Names come in ascending tune id order, separated by single spaces; every recorded id
        // must index getTuneShortNames().
        for (int i = consulted.nextSetBit(0); i >= 0; i = consulted.nextSetBit(i + 1)) {
            sb.append(sb.length() == 0 ? "" : " ").append(names[i]);
        }
        m.setProperty(ASSOCIATED_TUNES_PROPERTY, sb.toString());
    }
}
