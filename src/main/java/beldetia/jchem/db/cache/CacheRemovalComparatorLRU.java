package beldetia.jchem.db.cache;

import java.util.Comparator;

/**
 * Sorts caches into increasing order of last search time.
 */
public enum CacheRemovalComparatorLRU implements Comparator<JChemCache> {
    INSTANCE;

    @Override
    public int compare(JChemCache o1, JChemCache o2) {
        // The difference is reduced to its sign so the long result fits the int return. Times far
        // enough apart to overflow a long subtraction would flip the order.
        return Long.signum(o1.getLastSearchTime() - o2.getLastSearchTime());
    }

}
