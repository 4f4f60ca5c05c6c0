package beldetia.enumeration.homology;

/**
 * Checks a ring classified by {@link HomologyRingClassifier} against the constraints of a
 * homology group ({@link HomologyProperties}); a missing constraint always passes.
 */
public final class HomologyPropertyChecker {

    /** Text note check: the ring's note must equal the group's. */
    public static final int EQUALS_CHECKER = 0;
    /** Text note check: the ring's note must contain the group's. */
    public static final int CONTAINS_CHECKER = 1;

    private HomologyPropertyChecker() {
    }

    /** Ring size and element constraints: the size range, and no more halogen or named hetero atoms than allowed. */
    public static boolean isRingPropOK(HomologyProperties props, HomologyRingClassifier rc, int ring) {
        if (props == null) {
            return true;
        }
        // The size range is tested first, so a ring outside it fails before any element count is
        // read.
        if (!HomologyProperties.allows(props.getRingSize(), rc.getSize(ring))) {
            return false;
        }
        // Only each element's maximum is tested here. A ring below an element's minimum still
        // passes.
        for (Integer z : props.getAtomTypesWithSpecificConstraint()) {
            if (rc.getAtomNumber(ring, z) > props.getAtomTypeConstraint(z).max()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deuterium/tritium count of the ring: within the range when {@code exact}, otherwise not
     * above its maximum (the rest of the group may hold the others).
     */
    public static boolean isDTCountOK(HomologyProperties props, HomologyRingClassifier rc, int ring, boolean exact) {
        if (props == null || props.getDTCount() == null) {
            return true;
        }
        int n = rc.getDTCount(ring);
        // When exact is false only the upper bound applies, e.g. a maximum of 2 accepts 0, 1 or 2
        // deuterium/tritium atoms on the ring.
        return exact ? HomologyProperties.allows(props.getDTCount(), n) : n <= props.getDTCount().max();
    }

    /** Text note of the ring against the group's, by {@link #EQUALS_CHECKER} or {@link #CONTAINS_CHECKER}. */
    public static boolean isTextNoteOK(HomologyProperties props, HomologyRingClassifier rc, int ring, int checker) {
        // An empty group note passes like a missing one, whichever checker is asked for.
        if (props == null || props.getTextNote() == null || props.getTextNote().isEmpty()) {
            return true;
        }
        String note = rc.getTextNote(ring);
        // Any checker value other than CONTAINS_CHECKER means equality. For a ring with several
        // noted atoms, the whole space-joined text must then match.
        return checker == CONTAINS_CHECKER ? note.contains(props.getTextNote()) : note.equals(props.getTextNote());
    }
}
