package beldetia.hitdisplay.pipeline;

import beldetia.sss.search.SearchHitUtils;
import beldetia.util.HitDisplayUtil;

/**
 * Colours the hit on the fragment's target.
 */
public class HitDisplayColoringPipe extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment f) {
        // Fragments with no hit or no display options pass through unchanged.
        if (f.getSearchHit() != null && f.getDisplayOptions() != null) {
            int[] hit = SearchHitUtils.getExtendedSingleHit(f.getSearchHit());
            // The coloured molecule replaces the fragment's target.
            f.setTarget(HitDisplayUtil.colorHit(f.getQuery(), f.getTarget(), hit, f.getDisplayOptions()));
        }
        return f;
    }
}
