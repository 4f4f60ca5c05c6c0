package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;

import java.util.HashSet;
import java.util.Set;

/**
 * Drops hits that were already returned since the last reset (query enumeration and tautomer
 * layers can yield the same hit more than once); unless the search is order sensitive, hits
 * that cover the same target atoms as an earlier one (e.g. the twelve automorphic hits of
 * benzene in benzene) count once; in distinct first atom mode, hits whose first query atom
 * matches a target atom already reported are dropped too.
 */
public class HitFilterElement extends AbstractDelegatorSearchElement {

    private final SearchSettings settings;
    private final Set<SearchHit> seen = new HashSet<>();
    private final Set<Integer> seenFirstAtoms = new HashSet<>();
    private final Set<java.util.List<Integer>> seenAtomSets = new HashSet<>();

    public HitFilterElement(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        SearchHit hit;
        while ((hit = delegate.findNextHit()) != null) {
            // In MATCHING mode, and for hits with an empty group hit, hits are returned unfiltered
            // and not recorded.
            if (settings.searchHitMode == SearchSettings.SearchHitMode.MATCHING || hit.getGroupHit().length == 0) {
                return hit;
            }
            // Relies on SearchHit's equals and hashCode.
            if (!seen.add(hit)) {
                continue;
            }
            // The sorted atom list keeps repeats, so [2,1,0] and [0,1,2] both give [0,1,2]. A hit
            // dropped here is still recorded in seen.
            if (!settings.searchOptions.isOrderSensitiveSearch() && !seenAtomSets.add(atomSet(hit))) {
                continue;
            }
            // The first atom is recorded only for hits that passed the earlier checks.
            if (settings.searchOptions.isDistinctFirstAtomMatching() && !seenFirstAtoms.add(hit.getSingleHit()[0])) {
                continue;
            }
            return hit;
        }
        return null;
    }

    private static java.util.List<Integer> atomSet(SearchHit hit) {
        java.util.List<Integer> atoms = new java.util.ArrayList<>();
        for (int[] g : hit.getGroupHit()) {
            for (int v : g) {
                atoms.add(v);
            }
        }
        java.util.Collections.sort(atoms);
        return atoms;
    }

    @Override
    public void reset() {
        // All three sets are cleared before the inner reset, so the restarted enumeration can
        // return the same hits again.
        seenAtomSets.clear();
        seen.clear();
        seenFirstAtoms.clear();
        super.reset();
    }
}
