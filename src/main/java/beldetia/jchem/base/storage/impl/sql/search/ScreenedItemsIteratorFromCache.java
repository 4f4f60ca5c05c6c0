package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.impl.CacheTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;

/**
 * This iterator returns the entries that are available in the cache from the cd_ids given by the screened
 * {@link TargetCollection.HitIterator}. While iterating, the cd_ids that are missing from the cache are collected
 * into a separate collection.
 */
public class ScreenedItemsIteratorFromCache implements CloseableExIterator<SearchContext, PersistenceException> {

    /**
     * Hit iterator owned by this object; close() closes it.
     */
    private final TargetCollection.HitIterator screenedCdIds;
    private final ConfigurationContext configContext;
    private final CacheTargetCollection cacheTargetCollection;

    /**
     * list containing cd_ids the screening stage found but which are not in the cache.
     */
    private IntVector nonCachedItemsCdId;

    /**
     * the element which will returned by the call of {@link #next()} function, if it's value is -1 then the
     * {@link #hasNext()} should progress the iterator and should update the value of this index
     */
    private int nextElementIndex;

    public ScreenedItemsIteratorFromCache(TargetCollection.HitIterator screenedCdIds, ConfigurationContext configContext,
                                          CacheTargetCollection cacheTargetCollection) {
        this.screenedCdIds = screenedCdIds;
        this.configContext = configContext;
        this.cacheTargetCollection = cacheTargetCollection;
        this.nextElementIndex = -1;
        this.nonCachedItemsCdId = new IntVector();
    }

    @Override
    public void close() throws PersistenceException {
        this.screenedCdIds.close();
    }

    @Override
    public boolean hasNext() throws PersistenceException {
        // Repeated hasNext() calls must not consume further ids while an element is buffered.
        if ( nextElementIndex != -1) {
            return true;
        }
        if (!screenedCdIds.hasNext()) {
            return false;
        }
        int cacheIndex = -1;
        // Skips ids missing from the cache, recording them, until a cached one is found or the
        // screen runs out.
        do {
            int cdId = screenedCdIds.next();
            cacheIndex = cacheTargetCollection.findIndexOfCdId(cdId);
            if (cacheIndex == -1) {
               nonCachedItemsCdId.add(cdId);
            }
        } while (cacheIndex == -1 && screenedCdIds.hasNext());
        nextElementIndex = cacheIndex;
        // False when every remaining id was missing from the cache, which ends iteration.
        return nextElementIndex != -1;
    }

    @Override
    public SearchContext next() throws PersistenceException {
        if ( !hasNext() ) {
            throw new IllegalStateException("No more element");
        }
        MolIndexEntry indexEntry = cacheTargetCollection.getIndexEntry(nextElementIndex);
        // Clears the buffer so the next hasNext() advances the screen.
        nextElementIndex = -1;
        return ContextFactory.createSearchContext(configContext, indexEntry);
    }

    /**
     * Call this method after iterator has exhausted. This method hands over the non cached cd_ids which were not found
     * in the cache during the iteration.
     * @return collection of cd_ids
     */
    public IntVector getNonCachedEntriesCdId() throws PersistenceException {
        // Calling hasNext() here may consume the rest of the screen; an element still left throws,
        // because the list would be incomplete.
        if (hasNext()) {
            throw new IllegalStateException("The iterator must be exhausted before calling this method.");
        }
        return nonCachedItemsCdId;
    }
}
