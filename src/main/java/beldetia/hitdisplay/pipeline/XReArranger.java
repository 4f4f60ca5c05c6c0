package beldetia.hitdisplay.pipeline;

import beldetia.sss.search.SearchHit;

/**
 * Maps the hit from the atoms of the standardized target back to the original target atoms.
 */
public class XReArranger extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment f) {
        int[] order = f.getStandOrder();
        SearchHit hit = f.getSearchHit();
        if (order == null || hit == null) {
            return f;
        }
        int[][] groups = hit.getGroupHit();
        int[][] mapped = new int[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            mapped[i] = new int[groups[i].length];
            for (int j = 0; j < groups[i].length; j++) {
                int t = groups[i][j];
                // Indexes outside the order, such as -1, are kept as they are. E.g. order {2,0,1}
                // maps hit {1,2} to {0,1}.
                mapped[i][j] = t >= 0 && t < order.length ? order[t] : t;
            }
        }
        // A new hit replaces the old one; the old hit's arrays are not changed.
        f.setSearchHit(new SearchHit(mapped));
        return f;
    }
}
