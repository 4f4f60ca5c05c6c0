package beldetia.sss.search.matcher.regionalized;

import beldetia.sss.search.matcher.BondPair;

/**
 * A rule of generic tautomer matching (hydrogen counts, isotope hydrogens) checked on each
 * matched bond pair.
 */
public interface GenericTautomerSearchChecker {

    /**
     * Records the match; returns false or throws {@link GenericTautomerSearchCheckerException}
     * if it breaks the rule.
     */
    boolean addMatch(BondPair bondPair);
}
