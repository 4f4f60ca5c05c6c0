package beldetia.sss.search.searchmap;

import beldetia.sss.search.ReadOnlySearchMap;

/**
 * The candidate matrix of a search: query atom rows, target atom columns (inner indexes).
 * Matchers remove candidates; the search copies the map at each level so that it can step back.
 */
public class SearchMap extends ReadOnlySearchMap {

    public SearchMap(int queryCount, int targetCount) {
        super(queryCount, targetCount);
    }

    /** A copy of the other map. */
    public SearchMap(ReadOnlySearchMap other) {
        super(other.getQueryCount(), other.getTargetCount());
        // copyFrom only reads the first queryCount x targetCount entries of the other map.
        copyFrom(other);
    }

    /** Overwrites this map with the other one, which must have the same size. */
    public void copyFrom(ReadOnlySearchMap other) {
        for (int q = 0; q < queryCount; q++) {
            for (int t = 0; t < targetCount; t++) {
                map[q][t] = other.getMap(q, t);
            }
        }
    }

    public void setMap(int queryAtom, int targetAtom) {
        map[queryAtom][targetAtom] = true;
    }

    /** Removes a candidate. */
    public void clearMap(int queryAtom, int targetAtom) {
        map[queryAtom][targetAtom] = false;
    }

    /** Leaves the target atom as the only candidate of the query atom. */
    public void clearColumnExcept(int queryAtom, int targetAtom) {
        // The existing value is kept. If the target atom was not a candidate, the query atom is
        // left with no candidates at all.
        boolean keep = map[queryAtom][targetAtom];
        java.util.Arrays.fill(map[queryAtom], false);
        map[queryAtom][targetAtom] = keep;
    }

    /** Removes the target atom from the candidates of every query atom. */
    public void clearTarget(int targetAtom) {
        for (int q = 0; q < queryCount; q++) {
            // This clears the target atom's column across all rows.
            map[q][targetAtom] = false;
        }
    }
}
