package beldetia.hitdisplay.pipeline;

import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchHitUtils;
import beldetia.struc.Molecule;

/**
 * A hit display tool that takes its hits from a pipeline: each call gives the target of the next
 * fragment, at most the given number of them (0: no limit); the hits are recorded.
 */
public class WrapHDTPipe extends AbstractHitDisplayTool {

    private final AbstractPipeLineElement<HitFragment> pipeline;
    private final int maxHitCount;
    private int count;

    public WrapHDTPipe(AbstractPipeLineElement<HitFragment> pipeline, int maxHitCount) {
        super(null);
        this.pipeline = pipeline;
        this.maxHitCount = maxHitCount;
        this.searcher = new MolSearch();
    }

    @Override
    public Molecule getNextHit() {
        // The limit is checked before pulling, so no fragment is taken beyond it. E.g. with a
        // limit of 3, the fourth call returns null without touching the pipeline.
        if (maxHitCount > 0 && count >= maxHitCount) {
            return null;
        }
        HitFragment f = pipeline.getNext();
        if (f == null) {
            return null;
        }
        count++;
        // A fragment with no search hit still counts and is returned, but adds no hit indexes.
        if (f.getSearchHit() != null) {
            getHitIndexes().add(SearchHitUtils.getExtendedSingleHit(f.getSearchHit()));
        }
        return f.getTarget();
    }

    @Override
    public int getADeprecatedMaxHitCountValue() {
        return maxHitCount;
    }
}
