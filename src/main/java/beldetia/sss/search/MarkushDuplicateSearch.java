package beldetia.sss.search;

/**
 * Duplicate search with Markush structures: the query and the target are duplicates if some
 * R-group expansion of the query is a duplicate of some expansion of the target.
 */
public class MarkushDuplicateSearch extends EnumeratingSearch {
    @Override
    protected boolean expandQuery() {
        // Both sides are expanded, so a match needs one expansion of each to be duplicates.
        return true;
    }

    @Override
    protected boolean expandTarget() {
        return true;
    }
}
