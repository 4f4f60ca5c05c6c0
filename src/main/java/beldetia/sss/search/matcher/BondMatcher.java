package beldetia.sss.search.matcher;

/**
 * An additional rule on the bond pairs of a search, which may keep state per search level.
 */
public interface BondMatcher {

    /** Returns true if the pair may be matched at the given search level. */
    boolean match(BondPair bondPair, int level);

    /** Undoes the state of the levels above the given one. */
    void stepBack(int toLevel);
}
