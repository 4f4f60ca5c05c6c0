package beldetia.sss.search;

/**
 * Search with an R-group query: every R-group expansion of the query is searched in the target;
 * hits refer to the root atoms of the query.
 */
public class RgSearch extends EnumeratingSearch {
    @Override
    protected boolean expandQuery() {
        // Only the query's R-group definitions are expanded; targets are searched as given.
        return true;
    }

    @Override
    protected boolean expandTarget() {
        return false;
    }
}
