package beldetia.marvin.alignment.hit;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Associate a single query fragment with a single fragment of the
 * target. This class can be used to align a single target fragment to the
 * query fragment.
 *
 * Additionally the method #generateMap generates the corresponding "hit map"
 * between the target fragment and the query fragment.
 */
class FragmentPair {
    private final Fragment query;
    private final Fragment target;

    public FragmentPair(Fragment q, Fragment target) {
        this.query = q;
        this.target = target;
    }
    /**
     * Generate the local index mapping for the fragment pair. The index
     * correspondence is given in terms of the local indices.
     *
     * @param hitMap the "hit" that need to be aligned
     * @return each element contains an integer array of size 2 where the index
     * corresponding to the member of the target fragment is stored at position 1
     * and the position 0 contains the corresponding query atom index.
     */
    int[][] generateMap(int[] hitMap) {
        // Position k of hitMap is the query's global atom index. Pairs are kept only when both the
        // query atom and the mapped target atom lie in this pair's fragments, so the target value
        // -1 (unmapped) is dropped.
        Collection<int[]> map = new ArrayList<int[]>(target.getAtomCount());
        for (int k=0; k<hitMap.length; k++) {
            int qAtomIndex = query.getLocalIndex(k);
            int tAtomIndex = target.getLocalIndex(hitMap[k]);
            if (qAtomIndex != -1 && tAtomIndex != -1) {
                map.add(new int[] {qAtomIndex, tAtomIndex});
            }
        }
        return map.toArray(new int[map.size()][]);
    }
    public Fragment getQuery() {
        return query;
    }
    public Fragment getTarget() {
        return target;
    }
}
