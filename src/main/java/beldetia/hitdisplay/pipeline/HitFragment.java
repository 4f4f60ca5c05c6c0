package beldetia.hitdisplay.pipeline;

import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

/**
 * What flows through the hit display pipeline: the query (enumerant), the target being shown,
 * the original target, the atom order of the standardized target, the search hit and the
 * display options.
 */
public class HitFragment {

    private Molecule query;
    private Molecule target;
    private Molecule originalTarget;
    /**
     * Indexed by standardized atom, giving the original atom; when null, XReArranger leaves the
     * hit as it is.
     */
    private int[] standOrder;
    private SearchHit searchHit;
    private HitColoringAndAlignmentOptions displayOptions;

    public HitFragment(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    /** A copy sharing the molecules, hit and options, for the next stage to change. */
    public HitFragment semiClone() {
        // This copy is shallow. Both fragments share the same molecules, hit, options and
        // standOrder array, so a change made in place shows in both. Setting a new target on one
        // does not affect the other.
        HitFragment h = new HitFragment(query, target);
        h.originalTarget = originalTarget;
        h.standOrder = standOrder;
        h.searchHit = searchHit;
        h.displayOptions = displayOptions;
        return h;
    }

    public Molecule getQuery() {
        return query;
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /** Keeps a copy of the current target as the original, for showing the hits on it. */
    public void setOriginalTarget() {
        // The target must be set, or this throws NullPointerException.
        originalTarget = target.cloneMoleculeWithDocument();
    }

    public Molecule getOriginalTarget() {
        return originalTarget;
    }

    /** For each atom of the standardized target the index of the original atom. */
    public int[] getStandOrder() {
        return standOrder;
    }

    public void setStandOrder(int[] standOrder) {
        this.standOrder = standOrder;
    }

    public SearchHit getSearchHit() {
        return searchHit;
    }

    public void setSearchHit(SearchHit searchHit) {
        this.searchHit = searchHit;
    }

    public HitColoringAndAlignmentOptions getDisplayOptions() {
        return displayOptions;
    }

    public void setDisplayOptions(HitColoringAndAlignmentOptions displayOptions) {
        this.displayOptions = displayOptions;
    }
}
