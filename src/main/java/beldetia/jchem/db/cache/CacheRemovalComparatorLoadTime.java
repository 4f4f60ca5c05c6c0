package beldetia.jchem.db.cache;

import java.util.Comparator;

/**
 * Sorts caches into increasing order of first full load time.
 */
public enum CacheRemovalComparatorLoadTime implements Comparator<JChemCache> {
    INSTANCE;

    @Override
    public int compare(JChemCache o1, JChemCache o2) {
        // Reduced to a sign for the same reason as the LRU comparator. Caches with equal load
        // times compare as equal.
        return Long.signum(o1.getFirstFullLoadTime() - o2.getFirstFullLoadTime());
    }

}
