package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.EnhancedStereoGroup.Type;

/**
 * Which enhanced stereo group types of the query match which of the target. In the default
 * search an absolute query centre matches an absolute centre or a racemate (AND) containing it,
 * an OR query centre matches any defined centre, an AND query centre matches an AND centre;
 * in exact stereo search the types must be equal. Atoms without a group match anything.
 */
public final class EnhancedStereoMatchTable {

    /**
     * Two shared instances; the exact flag is their only state.
     */
    private static final EnhancedStereoMatchTable DEFAULT = new EnhancedStereoMatchTable(false);
    private static final EnhancedStereoMatchTable EXACT = new EnhancedStereoMatchTable(true);

    private final boolean exact;

    private EnhancedStereoMatchTable(boolean exact) {
        this.exact = exact;
    }

    public static EnhancedStereoMatchTable get(int stereoSearchType) {
        return stereoSearchType == SearchConstants.STEREO_EXACT ? EXACT : DEFAULT;
    }

    public boolean isMatching(Type query, Type target) {
        // With NONE on either side, default search matches anything, while exact search needs NONE
        // on both sides.
        if (query == Type.NONE || target == Type.NONE) {
            return !exact || query == target;
        }
        if (exact) {
            return query == target;
        }
        switch (query) {
            case ABS:
                // An absolute query centre also matches AND, since the racemate contains that
                // configuration.
                return target == Type.ABS || target == Type.AND;
            case OR:
                return true;
            case AND:
                return target == Type.AND;
            // Unreachable: NONE was handled above.
            default:
                return true;
        }
    }
}
