package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the searches of one query in one target: it holds the search options and the forced
 * atom pairs (pre-matches), and builds the hit list calls on the first/next hit calls of the
 * subclass.
 */
public abstract class Search implements SearchConstants, Licensable {

    /** The options of the search; changes mark it dirty and are picked up by the next call. */
    protected MolSearchOptions searchOptions = new MolSearchOptions(SUBSTRUCTURE);

    /** The forced pairs: query atom index to target atom index. */
    protected Map<Integer, Integer> preMatchMap = new LinkedHashMap<>();

    public abstract void setQuery(Molecule query);

    public abstract void setQuery(Molecule query, int[] excludedQueryAtoms);

    public abstract Molecule getQuery();

    public abstract void setTarget(Molecule target);

    public abstract void setTarget(Molecule target, int[] excludedTargetAtoms);

    public abstract Molecule getTarget();

    /** Returns true if the query matches the target. */
    public abstract boolean isMatching() throws SearchException;

    /** Returns the first hit, null if there is none. */
    public abstract SearchHit findFirstHit() throws SearchException;

    /** Returns the next hit, null when there are no more. */
    public abstract SearchHit findNextHit() throws SearchException;

    /** Stops a running search. */
    public abstract void stop();

    /** Returns the options object of this search (changes to it affect the search). */
    public MolSearchOptions getSearchOptions() {
        // The live object: changing it changes the search, while setSearchOptions copies and marks
        // dirty.
        return searchOptions;
    }

    /** Copies the given options into the options of this search. */
    public void setSearchOptions(SearchOptions options) {
        options.clonecopy(searchOptions);
        // Marked dirty so the next search call picks up the copied values.
        searchOptions.setDirty(true);
    }

    /** Forces the query atom to match the target atom. */
    public void addMatch(int queryAtomIndex, int targetAtomIndex) {
        // A second pair for the same query atom replaces the first target.
        preMatchMap.put(queryAtomIndex, targetAtomIndex);
    }

    /** Forces the first {@code length} query atoms of the array to match the target atoms. */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        // length must not exceed either array, or an ArrayIndexOutOfBoundsException is thrown
        // after the earlier pairs are stored.
        for (int i = 0; i < length; i++) {
            preMatchMap.put(queryAtoms[i], targetAtoms[i]);
        }
    }

    /** Removes the forced pairs. */
    public void clearMatch() {
        preMatchMap.clear();
    }

    /** Returns all hits, null if there are none. */
    public SearchHit[] findAllHits() throws SearchException {
        List<SearchHit> hits = new ArrayList<>();
        // Restarts from the first hit, so hits already taken with findNextHit are found again.
        for (SearchHit h = findFirstHit(); h != null; h = findNextHit()) {
            hits.add(h);
        }
        // No hits gives null, not an empty array.
        return hits.isEmpty() ? null : hits.toArray(new SearchHit[0]);
    }

    /** Returns the number of hits. */
    public int getMatchCount() throws SearchException {
        int n = 0;
        // Also restarts from the first hit and walks every hit, costing as much as finding them
        // all.
        for (SearchHit h = findFirstHit(); h != null; h = findNextHit()) {
            n++;
        }
        return n;
    }
}
