package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen of the generic tautomer full fragment search: each fragment of the query has to be a
 * fragment of the target, so each of the query's fragment-wise tautomer hash codes has to occur
 * among the target's (as many times as in the query). A target without hash codes passes.
 */
public class ScreenFFTautomerHashCodeComparator implements ScreenComparator<FullScreenDataDescriptor> {

    private final Map<Integer, Integer> queryCounts = new HashMap<>();

    public ScreenFFTautomerHashCodeComparator(int[] queryFragmentHashes) {
        for (int h : queryFragmentHashes) {
            // Counts each hash code. For example, {5, 5, 9} gives 5→2 and 9→1.
            queryCounts.merge(h, 1, Integer::sum);
        }
    }

    @Override
    public boolean check(FullScreenDataDescriptor target) {
        int[] t = target.getTautomerFragmentHash();
        if (t == null) {
            // Without tautomer data the target cannot be refused here.
            return true;
        }
        Map<Integer, Integer> targetCounts = new HashMap<>();
        for (int h : t) {
            targetCounts.merge(h, 1, Integer::sum);
        }
        for (Map.Entry<Integer, Integer> e : queryCounts.entrySet()) {
            // The target needs at least as many copies of each code; extra target fragments are
            // allowed. An empty query passes every target.
            if (targetCounts.getOrDefault(e.getKey(), 0) < e.getValue()) {
                return false;
            }
        }
        return true;
    }
}
