package beldetia.sss.search;

import beldetia.sss.SearchConstants;

/**
 * Which query parities match which target parities, by stereo search type. In the default
 * (and diastereomer, enantiomer) search a query centre with a given configuration matches
 * only a target centre of the same configuration, and a query atom without configuration
 * matches anything; in exact stereo search the configurations must be the same on both sides,
 * unspecified and none counting as the same.
 */
public final class ParityMatchTable {

    private static final ParityMatchTable DEFAULT = new ParityMatchTable(false);
    private static final ParityMatchTable EXACT = new ParityMatchTable(true);

    private final boolean exact;

    private ParityMatchTable(boolean exact) {
        this.exact = exact;
    }

    /** The table of the stereo search type (2 exact, others default). */
    public static ParityMatchTable get(int stereoSearchType) {
        // Every type other than exact, including unknown values, gets the default table.
        return stereoSearchType == SearchConstants.STEREO_EXACT ? EXACT : DEFAULT;
    }

    public boolean isMatching(Parity query, Parity target) {
        boolean qDefined = query.isLigandNumberingDependent();
        boolean tDefined = target.isLigandNumberingDependent();
        // A query without configuration matches any target by default, but in exact search only a
        // target without one.
        if (!qDefined) {
            return !exact || !tDefined;
        }
        // A defined query needs the same configuration in both tables; ODD against EVEN never
        // matches.
        return query == target;
    }
}
