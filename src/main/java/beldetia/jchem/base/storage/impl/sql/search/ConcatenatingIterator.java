/*
 * Yields search contexts first from the cache-backed iterator, then, once that is exhausted, from
 * an SQL lookup of the ids the cache iterator reports as not cached. The switch happens inside
 * hasNext, so callers must call hasNext before each next, because next alone never moves to the
 * second source. currentIterator is the only mutable state, and close acts on whichever source is
 * current.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;

public class ConcatenatingIterator implements CloseableExIterator<SearchContext, PersistenceException> {
    private final ConfigurationContext configContext;
    private final ScreenedItemsIteratorFromCache screenedItemsIteratorFromCache;
    private final SqlOnlyTargetCollection sqlOnlyTargetCollection;

    /**
     * Starts as the cache iterator and is replaced at most once, by the SQL iterator.
     */
    private CloseableExIterator<SearchContext, PersistenceException> currentIterator;

    public ConcatenatingIterator(ConfigurationContext configContext,
                                 ScreenedItemsIteratorFromCache screenedItemsIteratorFromCache,
                                 SqlOnlyTargetCollection sqlOnlyTargetCollection) {
        this.configContext = configContext;
        this.screenedItemsIteratorFromCache = screenedItemsIteratorFromCache;
        currentIterator = screenedItemsIteratorFromCache;
        this.sqlOnlyTargetCollection = sqlOnlyTargetCollection;
    }

    @Override
    public void close() throws PersistenceException {
        currentIterator.close();
    }

    @Override
    public boolean hasNext() throws PersistenceException {
        boolean hasNext = currentIterator.hasNext();
        if (hasNext) {
            return true;
        }
        // The identity check makes the switch run once. After that, an exhausted SQL iterator just
        // returns false. The cache iterator is closed before the query, and its non-cached ids are
        // read only now, after it has been fully traversed.
        if (currentIterator == screenedItemsIteratorFromCache) {
            currentIterator.close();
            currentIterator = sqlOnlyTargetCollection.getItemsWithCdId(configContext, screenedItemsIteratorFromCache.getNonCachedEntriesCdId());
        }
        return currentIterator.hasNext();
    }

    @Override
    public SearchContext next() throws PersistenceException {
        return currentIterator.next();
    }
}
