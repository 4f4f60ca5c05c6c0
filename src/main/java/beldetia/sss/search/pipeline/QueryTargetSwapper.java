package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

/**
 * Superstructure search: the inner elements search the target in the query, and the hits are
 * turned back to query-to-target direction.
 */
public class QueryTargetSwapper extends AbstractDelegatorSearchElement {

    private MolStack queryMolStack;
    private MolStack targetMolStack;

    public QueryTargetSwapper(BaseMolSearchPipelineElement delegate) {
        super(delegate);
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        queryMolStack = molStack;
        // The query stack goes to the inner element's target slot, and the target stack to its
        // query slot.
        delegate.setTargetMolStack(molStack);
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        targetMolStack = molStack;
        delegate.setQueryMolStack(molStack);
    }

    @Override
    public Molecule getMatchingQuery() {
        // Swapped, like the stacks.
        return delegate.getMatchingTarget();
    }

    @Override
    public Molecule getMatchingTarget() {
        return delegate.getMatchingQuery();
    }

    /**
     * The inner hit maps each (original) target atom to a query atom; the result maps each query
     * atom to the target atom matched to it, -1 for query atoms outside the hit.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        SearchHit inner = delegate.findNextHit();
        if (inner == null || inner.getGroupHit().length == 0) {
            // End of hits and empty group hits pass through unchanged.
            return inner;
        }
        // Sized from the query's input layer, not its top layer.
        int queryCount = queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT).getTotalNodeCount();
        int[] swapped = new int[queryCount];
        java.util.Arrays.fill(swapped, -1);
        int[] single = inner.getSingleHit();
        for (int t = 0; t < single.length; t++) {
            int q = single[t];
            // Negative or out-of-range entries are skipped. If two target atoms hit the same query
            // atom, the later one wins. Inner [1,-1,0] with 2 query atoms gives [2,0].
            if (q >= 0 && q < queryCount) {
                swapped[q] = t;
            }
        }
        // The result is built from the single hit alone.
        return new SearchHit(swapped);
    }
}
