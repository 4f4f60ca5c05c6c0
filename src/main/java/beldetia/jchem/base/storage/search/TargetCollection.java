/*
 * Defines the read side of a searchable structure collection. It covers metadata, id limits,
 * per-id lookups of index entries, descriptors and extra data, batch fetching of sources, and
 * iteration over ids or search contexts. HitIterator is a closeable stream of int collection ids,
 * which TargetCollectionBase and SqlTargetCollectionBase build from screening results or record
 * iterators. IndexLimits reports the minimum and maximum id. NEEDED_DATA is the argument type of
 * CurrentTargetCollection.updateBeforeSearchIfNeeded.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.List;
import java.util.concurrent.locks.Lock;

public interface TargetCollection {

    enum NEEDED_DATA {
        ALL,
        MD_DATA,
        HASH_AND_ORIGINAL_STRUCTURE
    }

    TargetCollectionMetaData getMetaData();

    @Deprecated
    OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException;

    /**
     * The isMarkush array and getSupergraphs flag have the same shape as the parameters of
     * TargetCollectionBase.getStructureValue. That method marks isMarkush per position and returns
     * the Markush data only for supergraph requests.
     */
    byte[][] fetchSources(int[] cdIds, List<String> cols, List<Object[]> ctValuesList, boolean[] isMarkush, boolean getSupergraphs) throws PersistenceException;

    AutocalcCtValueFilter createAutocalcCtValueFilter(int[] cdIds) throws PersistenceException;

    IndexLimits getIndexLimits() throws PersistenceException;

    HitIterator getAllIDs() throws PersistenceException;

    int[] getSimilarityDescriptor(int id) throws PersistenceException;

    CloseableExIterator<MolIndexEntry, PersistenceException> getAllDataWithMd(String mdName) throws PersistenceException;

    MolIndexEntry getIndexEntry(int id) throws PersistenceException;

    CloseableExIterator<SearchContext, PersistenceException> createSearchContexts(ConfigurationContext configContext) throws PersistenceException;

    byte[] getExtraInformation(int id) throws PersistenceException;

    int findIndexOfCdId(int targetCdId);

    boolean isValid(int cdId) throws PersistenceException;

    Lock getWriteLock();

    Lock getReadLock();

    MolIndexEntry getIndexEntry(int id, String mdName) throws PersistenceException;

    /**
     * Description of available CD ids.
     */
    public interface IndexLimits {
        /**
         * Returns the minimum collection id.
         *
         * @return the minimum id
         */
        int getMin();

        /**
         * Returns the maximum collection id.
         *
         * @return the maximum id
         */
        int getMax();
    }

    /**
     * TargetCollectionBase passes one of these, built by screenByHash, to getResultFromScreen; the
     * SqlTargetCollectionBase versions release their source in close.
     */
    interface HitIterator {

        boolean hasNext() throws PersistenceException;

        /**
         * Returns the next hit.
         *
         * @return the next collection id.
         */
        int next() throws PersistenceException;

        public void close() throws PersistenceException;

    }
}
