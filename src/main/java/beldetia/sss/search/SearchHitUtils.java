package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations on search hits.
 */
public final class SearchHitUtils {

    private SearchHitUtils() {
    }

    /**
     * Maps a hit to other layers of the query and target stacks: the hit's query atom indexes
     * through the query mapper, its target atom indexes through the target mapper. Implicit
     * hydrogen entries (-k, MIN_VALUE for atom 0) follow their heavy atom; query atoms without
     * a counterpart are dropped, target atoms without one become -1.
     */
    public static SearchHit transformHit(SearchHit hit, MolStackMapper queryMapper, MolStackMapper targetMapper) {
        int[][] groups = hit.getGroupHit();
        // Each group lists the target atoms matched by one query atom and is indexed by query
        // atom.
        int size = queryMapper.getTargetSize();
        int[] qIndex = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            qIndex[i] = queryMapper.getIndex(i);
            // The result must hold every mapped query atom, so an index past the mapper's target
            // size widens it.
            size = Math.max(size, qIndex[i] + 1);
        }
        // Keeps the length from going negative. Unmapped query atoms give -1, so they never widen
        // it.
        int[][] result = new int[Math.max(size, 0)][];
        for (int i = 0; i < groups.length; i++) {
            if (qIndex[i] < 0) {
                continue;
            }
            int[] g = groups[i];
            int[] mapped = new int[g.length];
            for (int j = 0; j < g.length; j++) {
                mapped[j] = mapTarget(g[j], targetMapper);
            }
            result[qIndex[i]] = mapped;
        }
        // Query positions that no original query atom maps to get {-1}, so the result never holds
        // a null entry.
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) {
                result[i] = new int[] {-1};
            }
        }
        return new SearchHit(result);
    }

    /**
     * A negative entry other than -1 marks the implicit hydrogens of heavy atom -t. Atom 0 uses
     * MIN_VALUE because -0 is 0. Example: -5, with atom 5 mapped to 3, gives -3; with atom 5
     * mapped to 0, it gives MIN_VALUE.
     */
    private static int mapTarget(int t, MolStackMapper mapper) {
        if (t >= 0) {
            return mapper.getIndex(t);
        }
        if (t == -1) {
            return -1;
        }
        int heavy = t == Integer.MIN_VALUE ? 0 : -t;
        int m = mapper.getIndex(heavy);
        if (m < 0) {
            return -1;
        }
        return m == 0 ? Integer.MIN_VALUE : -m;
    }

    /**
     * Unmaps the query atoms that belong to R-group definitions of an R-group query (only the
     * root structure is reported).
     */
    public static SearchHit removeMappingOfAtomsInRGroup(SearchHit hit, Molecule query) {
        // Returns the input hit itself, not a copy, when there is nothing to unmap.
        if (!(query instanceof RgMolecule) || ((RgMolecule) query).getRgroupCount() == 0) {
            return hit;
        }
        // Query atoms from rootCount on count as R-group definition atoms. Root entries share
        // their arrays with the input hit.
        int rootCount = ((RgMolecule) query).getRoot().getAtomCount();
        int[][] groups = hit.getGroupHit();
        int[][] result = new int[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            result[i] = i < rootCount ? groups[i] : new int[] {-1};
        }
        return new SearchHit(result);
    }

    /**
     * Returns a single hit extended with the atoms of group hits: one entry per query atom (its
     * first matched atom), followed by the other atoms of the multi-atom groups.
     */
    public static int[] getExtendedSingleHit(SearchHit hit) {
        int[][] groups = hit.getGroupHit();
        List<Integer> extra = new ArrayList<>();
        int[] single = hit.getSingleHit();
        for (int[] g : groups) {
            // Null groups are skipped, and each group's first atom is left out. Example: groups
            // {3} and {7,8,9} append 8 and 9 after the single hit.
            for (int j = 1; g != null && j < g.length; j++) {
                extra.add(g[j]);
            }
        }
        int[] r = new int[single.length + extra.size()];
        System.arraycopy(single, 0, r, 0, single.length);
        for (int i = 0; i < extra.size(); i++) {
            r[single.length + i] = extra.get(i);
        }
        return r;
    }
}
