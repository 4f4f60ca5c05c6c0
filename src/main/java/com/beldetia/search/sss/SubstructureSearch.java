package com.beldetia.search.sss;

import beldetia.sss.search.MolComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.StructureSearch;
import beldetia.sss.search.TetrahedralMatcher;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.model.MoleculeGraphWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A plain atom-by-atom substructure search for internal use (peptide recognition, MCS
 * checks, Markush composition): no standardization, no Markush handling, no licence. Hits are
 * arrays of target atom indexes by query atom index.
 */
public class SubstructureSearch {

    private final SssSearchOptions options;
    private Molecule query;
    private Molecule target;
    private StructureSearch searcher;
    private int[] pending;
    private boolean started;
    private boolean exhausted;
    /**
     * Sorted target atom lists of hits already returned. Used only when the search is not order
     * sensitive, so hits that cover the same target atoms in another order are returned once.
     */
    private final Set<List<Integer>> seenAtomSets = new HashSet<>();

    public SubstructureSearch() {
        this(new SssSearchOptions());
    }

    public SubstructureSearch(SssSearchOptions options) {
        this.options = options;
    }

    /**
     * Changing either molecule drops the searcher and all hit state. The next hit is then searched
     * from scratch.
     */
    public void setQuery(Molecule query) {
        this.query = query;
        reset();
    }

    public void setTarget(Molecule target) {
        this.target = target;
        reset();
    }

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        reset();
    }

    /**
     * The searcher is rebuilt lazily from the current query, target and options on the next
     * hasNextHit.
     */
    private void reset() {
        searcher = null;
        started = false;
        exhausted = false;
        pending = null;
        seenAtomSets.clear();
    }

    /** Returns true if there is a (further) hit. */
    public boolean hasNextHit() {
        // Looks ahead at most one hit. The cached hit keeps repeated hasNextHit calls from
        // consuming hits, and once the searcher has run dry it is not asked again.
        if (pending == null && !exhausted) {
            pending = computeNext();
            exhausted = pending == null;
        }
        return pending != null;
    }

    /** Returns the next hit, null if there is none. */
    public int[] nextHit() {
        if (!hasNextHit()) {
            return null;
        }
        // Clears the cached hit so the next call fetches a new one.
        int[] h = pending;
        pending = null;
        return h;
    }

    /** Returns all hits (from the first one). */
    public List<int[]> findAllHits() {
        // Restarts from the first hit even if some were already taken. Afterwards this object is
        // exhausted.
        reset();
        List<int[]> r = new ArrayList<>();
        while (hasNextHit()) {
            r.add(nextHit());
        }
        return r;
    }

    private int[] computeNext() {
        try {
            if (searcher == null) {
                searcher = createSearcher(query, target, options);
            }
            while (true) {
                // Only the very first call may use findFirstHit; every later call continues from
                // there.
                SearchHit hit = started ? searcher.findNextHit() : searcher.findFirstHit();
                started = true;
                if (hit == null) {
                    return null;
                }
                int[] h = hit.getSingleHit();
                // Hits {3,1,2} and {2,3,1} share the key [1, 2, 3], so the second is skipped. The
                // returned array keeps query atom order.
                if (!options.isOrderSensitive()) {
                    int[] sorted = h.clone();
                    Arrays.sort(sorted);
                    List<Integer> key = new ArrayList<>();
                    for (int v : sorted) {
                        key.add(v);
                    }
                    if (!seenAtomSets.add(key)) {
                        continue;
                    }
                }
                return h;
            }
        } catch (SearchException e) {
            // SearchException is checked. It is wrapped so the iteration methods need not declare
            // it.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static StructureSearch createSearcher(Molecule query, Molecule target, SssSearchOptions options) {
        MolSearchOptions mso = new MolSearchOptions(2);
        mso.setChargeMatching(options.isChargeMatching() ? 0 : 1);
        mso.setIsotopeMatching(options.isIsotopeMatching() ? 0 : 1);
        mso.setExactQueryAtomMatching(options.isExactQueryAtomMatching());
        mso.setExactBondMatching(options.isExactQueryBondMatching());
        mso.setStereoSearchType(options.isStereoMatching() ? 0 : 1);
        if (options.getCustomMatching() != null) {
            mso.addUserComparator(new CustomMatcherComparator(options.getCustomMatching().create(query, target)));
        }
        StructureSearch s = new StructureSearch();
        // The tetrahedral matcher is added only when stereo matching is on.
        if (options.isStereoMatching()) {
            s.addMatcher(new TetrahedralMatcher());
        }
        s.setSearchOptions(mso);
        s.setQueryMolStack(stackOf(query));
        s.setTargetMolStack(stackOf(target));
        return s;
    }

    /**
     * Query and target are wrapped the same way, at the TRANSFORMED layer amended with
     * SEARCHER_ORIG_INPUT.
     */
    private static MolStack stackOf(Molecule m) {
        MolStack ms = new MolStack(new MoleculeGraphWrapper(m), LayerName.TRANSFORMED);
        ms.amendLayer(LayerName.SEARCHER_ORIG_INPUT);
        return ms;
    }

    /**
     * Returns true if the two molecules are the same structure (same atoms, charges, isotopes
     * and bonds, hydrogens included).
     */
    public static boolean areDuplicates(Molecule m1, Molecule m2) {
        // Molecules whose atom or bond counts differ are rejected without a search.
        if (m1.getAtomCount() != m2.getAtomCount() || m1.getBondCount() != m2.getBondCount()) {
            return false;
        }
        MolSearchOptions mso = new MolSearchOptions(5);
        mso.setStereoSearchType(1);
        StructureSearch s = new StructureSearch();
        s.setSearchOptions(mso);
        s.setQueryMolStack(stackOf(m1));
        s.setTargetMolStack(stackOf(m2));
        try {
            return s.findFirstHit() != null;
        } catch (SearchException e) {
            // A failing search counts as not duplicate.
            return false;
        }
    }

    /** Puts a custom matcher into the user comparators of the search. */
    private static final class CustomMatcherComparator extends MolComparator {
        private final CustomMatcher matcher;

        CustomMatcherComparator(CustomMatcher matcher) {
            this.matcher = matcher;
        }

        @Override
        public boolean compareAtoms(int queryAtom, int targetAtom) {
            return matcher.match(query.getAtom(queryAtom), target.getAtom(targetAtom));
        }

        @Override
        public boolean compareBonds(int queryBond, int targetBond) {
            return matcher.match(query.getBond(queryBond), target.getBond(targetBond));
        }
    }
}
