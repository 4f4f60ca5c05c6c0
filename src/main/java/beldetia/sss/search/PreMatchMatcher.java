package beldetia.sss.search;

import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Forces query atoms onto given target atoms (indexes of the searched query and target).
 */
public class PreMatchMatcher implements MoleculeMatcher {

    /**
     * Keyed by query atom, so a second pair for the same query atom replaces its target; insertion
     * order is kept.
     */
    private final Map<Integer, Integer> pairs = new LinkedHashMap<>();
    private ReadOnlySearchData query;
    private ReadOnlySearchData target;

    public void addMatch(int queryAtom, int targetAtom) {
        pairs.put(queryAtom, targetAtom);
    }

    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        for (int i = 0; i < length; i++) {
            pairs.put(queryAtoms[i], targetAtoms[i]);
        }
    }

    public void clearMatch() {
        pairs.clear();
    }

    public boolean empty() {
        return pairs.isEmpty();
    }

    /** The forced pairs, query atom to target atom. */
    public Map<Integer, Integer> getMatches() {
        // The live map: changing it changes the forced pairs.
        return pairs;
    }

    @Override
    public void setQuery(ReadOnlySearchData querySearchData, MolStack queryMolStack) {
        query = querySearchData;
    }

    @Override
    public void setTarget(ReadOnlySearchData targetSearchData, MolStack targetMolStack) {
        target = targetSearchData;
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {
    }

    @Override
    public void compareAllAtoms(SearchMap map) {
        for (Map.Entry<Integer, Integer> e : pairs.entrySet()) {
            int q = query.getRearrangedToInnerMap(e.getKey());
            int t = target.getRearrangedToInnerMap(e.getValue());
            // A query atom with no inner index has nothing to restrict.
            if (q < 0) {
                continue;
            }
            // A target atom with no inner index leaves the query atom no candidate at all.
            if (t < 0) {
                for (int i = 0; i < map.getTargetCount(); i++) {
                    map.clearMap(q, i);
                }
            } else {
                map.clearColumnExcept(q, t);
            }
        }
    }

    @Override
    public boolean refine(int depth, SearchMap map, int[] hit) {
        // All forced pairs are applied once in compareAllAtoms, so there is nothing left to
        // refine.
        return false;
    }

    @Override
    public boolean isSpecialQueryH(int atomIndex, MolStack molStack) {
        // Hydrogens named in a pair must stay atoms, or the pair could not be applied to them.
        return pairs.containsKey(atomIndex);
    }

    @Override
    public boolean isSpecialTargetH(int atomIndex, MolStack molStack) {
        return pairs.containsValue(atomIndex);
    }
}
