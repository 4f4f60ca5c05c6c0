package beldetia.hitdisplay.similarity;

/**
 * Finds the common part of a query and a target for similarity display.
 */
abstract class SimilarityMatchCalculator {

    /**
     * Hit indices refer to the standardized copies; the maps of these sources lead back to the
     * original atoms.
     */
    protected final SimilarityStandardizer querySource;
    protected final SimilarityStandardizer targetSource;

    SimilarityMatchCalculator(SimilarityStandardizer querySource, SimilarityStandardizer targetSource) {
        this.querySource = querySource;
        this.targetSource = targetSource;
    }

    /** The target atom (standardized index) of each standardized query atom, -1 if unmatched; null if none. */
    abstract int[] calculateHit();

    /** The match, null if there is none. */
    abstract Match run();
}
