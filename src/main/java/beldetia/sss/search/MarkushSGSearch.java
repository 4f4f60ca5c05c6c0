package beldetia.sss.search;

/**
 * Search in a Markush target: the query is searched in every R-group expansion of the target
 * (an R-group query is expanded too); hits refer to the root atoms of the target.
 */
public class MarkushSGSearch extends EnumeratingSearch {
    @Override
    protected boolean expandQuery() {
        // The query is expanded too, so an R-group query matches if any of its expansions is
        // found.
        return true;
    }

    @Override
    protected boolean expandTarget() {
        return true;
    }
}
