package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;

import java.util.HashSet;
import java.util.Set;

/**
 * Drops hits that were already returned since the last reset (query enumeration and tautomer
 * layers can yield the same hit more than once) and, in distinct first atom mode, hits whose
 * first query atom matches a target atom already reported.
 */
public class HitFilterElement extends AbstractDelegatorSearchElement {

    private final SearchSettings settings;
    private final Set<SearchHit> seen = new HashSet<>();
    private final Set<Integer> seenFirstAtoms = new HashSet<>();

    public HitFilterElement(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        SearchHit hit;
        while ((hit = delegate.findNextHit()) != null) {
            if (settings.searchHitMode == SearchSettings.SearchHitMode.MATCHING || hit.getGroupHit().length == 0) {
                return hit;
            }
            if (!seen.add(hit)) {
                continue;
            }
            if (settings.searchOptions.isDistinctFirstAtomMatching() && !seenFirstAtoms.add(hit.getSingleHit()[0])) {
                continue;
            }
            return hit;
        }
        return null;
    }

    @Override
    public void reset() {
        seen.clear();
        seenFirstAtoms.clear();
        super.reset();
    }
}
