/*
 * Supplies the comparator that orders caches when choosing which ones to remove.
 */
package beldetia.jchem.db.cache;

import java.util.Comparator;

public interface CacheRemovalMethod {

    public Comparator<JChemCache> getCacheRemovalComparator();
}
