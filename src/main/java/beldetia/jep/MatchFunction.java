package beldetia.jep;

import beldetia.util.SearchAttributes;

/**
 * Base of the substructure match functions. The {@code type} says what is pushed: 0 and 3 a
 * logical hit, 1 the number of hits, 2 an atom hit (or the number of disjoint query copies).
 */
public abstract class MatchFunction extends ChemFunction {

    /** Standardizes query and target before the search; null for none. */
    protected Standardizer standardizer;
    protected int type;
    /** Search settings; null for the default substructure search. */
    protected SearchAttributes attributes;
    /** Fingerprints of queries, for screening; null for no screening. */
    protected FingerprintGenerator fingerprintGenerator = null;
    /** Directory that relative query file names are resolved against; null for the working directory. */
    protected String dir = null;

    /**
     * Screening and the query directory start unset, so a new function searches without screening
     * and resolves relative query files against the working directory until they are set.
     */
    protected MatchFunction(Standardizer standardizer, int type, SearchAttributes attributes) {
        super(-1);
        this.standardizer = standardizer;
        this.type = type;
        this.attributes = attributes;
    }
}
