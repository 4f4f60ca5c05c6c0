package beldetia.sss.search;

/**
 * The candidate matrix of a search, read only: whether a query atom may still be matched to a
 * target atom (inner indexes).
 */
public class ReadOnlySearchMap {

    protected final int queryCount;
    protected final int targetCount;
    protected final boolean[][] map;

    protected ReadOnlySearchMap(int queryCount, int targetCount) {
        this.queryCount = queryCount;
        this.targetCount = targetCount;
        // Java starts every entry false, so a new map holds no candidates until a subclass sets
        // them.
        map = new boolean[queryCount][targetCount];
    }

    public boolean getMap(int queryAtom, int targetAtom) {
        return map[queryAtom][targetAtom];
    }

    public int getQueryCount() {
        return queryCount;
    }

    public int getTargetCount() {
        return targetCount;
    }

    /** Returns true if the query atom has no candidate left. */
    public boolean isEmptyRow(int queryAtom) {
        // A row of length zero (no target atoms) always counts as empty.
        for (boolean b : map[queryAtom]) {
            if (b) {
                return false;
            }
        }
        return true;
    }
}
