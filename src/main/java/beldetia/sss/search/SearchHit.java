package beldetia.sss.search;

import java.util.Arrays;

/**
 * One hit of a structure search: for each query atom the target atom(s) it matches.
 * A single hit holds one target atom index per query atom; a group hit holds a group of target
 * atoms per query atom (R-atoms and homology groups may match several atoms).
 * Negative values mark implicit hydrogens (-k: an implicit H of target atom k, with
 * {@link Integer#MIN_VALUE} standing for atom 0) or unmapped query atoms (-1).
 */
public class SearchHit {

    private final int[][] groupHit;

    public SearchHit(int[] singleHit) {
        groupHit = new int[singleHit.length][];
        for (int i = 0; i < singleHit.length; i++) {
            // Each index is wrapped as a one-atom group, so single and group hits read the same
            // way.
            groupHit[i] = new int[] {singleHit[i]};
        }
    }

    public SearchHit(int[][] groupHit) {
        // The array is kept as passed, not copied, so changes to it show in this hit.
        this.groupHit = groupHit;
    }

    /**
     * Returns the target atom groups matched by the query atoms.
     */
    public int[][] getGroupHit() {
        return groupHit;
    }

    /**
     * Returns one target atom per query atom: the first atom of each group, -1 for an empty group.
     */
    public int[] getSingleHit() {
        int[] single = new int[groupHit.length];
        for (int i = 0; i < groupHit.length; i++) {
            // A null or empty group reads as -1, the same as an unmapped query atom.
            single[i] = groupHit[i] == null || groupHit[i].length == 0 ? -1 : groupHit[i][0];
        }
        return single;
    }

    @Override
    public boolean equals(Object o) {
        // Deep comparison: two hits are equal when every group holds the same atoms in the same
        // order.
        return o instanceof SearchHit && Arrays.deepEquals(groupHit, ((SearchHit) o).groupHit);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(groupHit);
    }

    @Override
    public String toString() {
        return Arrays.deepToString(groupHit);
    }
}
