package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;

/**
 * An additional matching rule of a search (stereo, pre-matched pairs, ...). It first removes
 * the candidates it rules out by themselves ({@link #compareAllAtoms}), then, while the search
 * maps query atoms in their inner order, removes candidates that the atoms mapped so far rule
 * out ({@link #refine}).
 */
public interface MoleculeMatcher {

    /**
     * The indexes that compareAllAtoms and refine use are inner indexes of the searched data given
     * here.
     */
    void setQuery(ReadOnlySearchData querySearchData, MolStack queryMolStack);

    void setTarget(ReadOnlySearchData targetSearchData, MolStack targetMolStack);

    /**
     * A matcher whose rule does not depend on the options may leave this empty, as PreMatchMatcher
     * does.
     */
    void setSearchOptions(MolSearchOptions searchOptions);

    /** Removes the candidates that fail this rule whatever the other atoms match. */
    void compareAllAtoms(SearchMap map);

    /**
     * Called when query atoms 0..depth-1 are mapped: {@code hit[q]} is the target atom of query
     * atom q. Removes candidates ruled out by these pairs.
     *
     * @return true if a candidate was removed
     */
    boolean refine(int depth, SearchMap map, int[] hit);

    /** Returns true if the query atom is a hydrogen this matcher needs kept as an atom. */
    boolean isSpecialQueryH(int atomIndex, MolStack molStack);

    /** Returns true if the target atom is a hydrogen this matcher needs kept as an atom. */
    boolean isSpecialTargetH(int atomIndex, MolStack molStack);
}
