/*
 * Implements the parts of a target collection that depend only on its metadata. It keeps the
 * metadata and the qualified table name, maps collection types to structure column names, and
 * decides whether a row yields plain or Markush data. createSearchContexts either screens by hash
 * in the database and hands the hits to getResultFromScreen, or walks every index entry lazily.
 * Subclasses supply screenByHash, getResultFromScreen and getIndexEntries.
 */
package beldetia.jchem.base.storage.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.context.ContextFactory;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

public abstract class TargetCollectionBase implements TargetCollection {

    private final TargetCollectionMetaData metaData;
    /**
     * Set once from the qualified collection name at construction and not refreshed if the
     * metadata changes.
     */
    private String structureTable;

    public TargetCollectionBase(TargetCollectionMetaData metaData) {
        this.metaData = metaData;
        structureTable = metaData.getQualifiedCollectionName();
    }

    /**
     * Returns markushData only when the collection type is Markush, the row's flags mark it
     * Markush, and getSupergraph is true; otherwise it returns the plain structure. isMarkush[cnt]
     * is set to true for such rows when the array is given, and it is never reset to false. For
     * example, a flagged row with getSupergraph false records true at cnt but still returns
     * structure.
     */
    protected byte[] getStructureValue(StructureFlagSet flagSet, byte[] markushData,
                                       byte[] structure, boolean[] isMarkush, int cnt, boolean getSupergraph)
        throws PersistenceException {

        if (getCollectionType().isMarkush() && flagSet.isMarkush()) {
            if (isMarkush != null) {
                isMarkush[cnt] = true;
            }
            if (getSupergraph) {
                return markushData;
            }
        }
        return structure;

    }

    protected StructureCollectionType getCollectionType() throws PersistenceException {
        return getMetaData().getCollectionType();
    }

    @Override
    public TargetCollectionMetaData getMetaData() {
        return metaData;
    }

    /**
     * Maps the collection type to the column holding the prepared form: Markush libraries to
     * cd_markush, query structures to cd_smarts, and molecules, reactions or any-structure
     * collections to cd_smiles. Any other type throws IllegalArgumentException.
     */
    protected String getPreparedStructureFieldName() throws PersistenceException {
        switch (getCollectionType()) {
            case MARKUSH_LIBRARIES:
                return "cd_markush";
            case QUERY_STRUCTURES:
                return "cd_smarts";
            case ANY_STRUCTURES:
            case MOLECULES:
            case REACTIONS:
                return "cd_smiles";
            default:
                throw new IllegalArgumentException("Unexpected collection type: " + getCollectionType());
        }
    }

    /**
     * @return the structureTable
     */
    protected String getStructureTable() {
        return structureTable;
    }

    /**
     * Converts bytes to megabytes rounded to two decimals. For example, 1234567 bytes is about
     * 1.1774 MB; times 100 gives 117.74, which rounds to 118, giving 1.18.
     */
    protected double toMB(long size) {
        return Math.round((size / 1024.0 / 1024.0) * 100) / 100.0;
    }

    @Override
    public CloseableExIterator<SearchContext, PersistenceException> createSearchContexts(
        final ConfigurationContext configContext)
        throws PersistenceException {

        // With database-side hash screening, the query hash is matched in either the standard or
        // the tautomer hash column, and the screened ids are passed on. Any other mode throws
        // IllegalArgumentException.
        if (configContext.getFilteringOptions().isHashScreeningDoneInDB()) {

            // Passed to screenByHash as the allowed difference; zero fits the two equality modes
            // handled below.
            int similarityThreshold = 0;
            TargetCollection.HitIterator screenedCdIds;

            switch (configContext.getFilteringOptions().getHashScreeningMode()) {
                case PERSIST_STD_HASH_EQUALITY:
                    screenedCdIds = screenByHash(configContext.getQueryIndexEntry().getHash(), similarityThreshold, "cd_hash");
                    break;
                case PERSIST_TAU_HASH_EQUALITY:
                    screenedCdIds = screenByHash(configContext.getQueryIndexEntry().getHash(), similarityThreshold, CdTableField.TAUTOMER_HASH_FIELD.getFieldName());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown hash screening option");
            }
            // Starts empty and is handed to getResultFromScreen as nonCachedIds; this method never
            // reads it afterwards.
            IntVector nonCachedIDs = new IntVector();

            CloseableExIterator<SearchContext, PersistenceException> resultFromScreen = getResultFromScreen(configContext, screenedCdIds, nonCachedIDs);

            return resultFromScreen;

        } else {

            // getIndexEntries is called once, here. Each next creates a SearchContext for the
            // following entry, and close has nothing to release.
            final Iterator<MolIndexEntry> indexEntries = getIndexEntries().iterator();
            return new CloseableExIterator<SearchContext, PersistenceException>() {
                @Override
                public void close() throws PersistenceException {
                }

                @Override
                public boolean hasNext() throws PersistenceException {
                    return indexEntries.hasNext();
                }

                @Override
                public SearchContext next() throws PersistenceException {
                    return ContextFactory.createSearchContext(configContext, indexEntries.next());
                }

            };

        }

    }

    /**
     * Returns a new empty list on every call; subclasses may override it.
     */
    protected List<SearchContext> createSearchContextList(ConfigurationContext configContext) throws PersistenceException {
        return new ArrayList<SearchContext>();
    }

    @Override
    public Lock getReadLock() {
        // Returns a new AlwaysAllowLock per call, so separate calls never share a lock object;
        // getWriteLock does the same.
        return new AlwaysAllowLock();
    }

    @Override
    public Lock getWriteLock() {
        return new AlwaysAllowLock();
    }

    /**
     * In createSearchContexts, fieldValue is the query hash, diff is zero and fieldName is the
     * hash column to compare.
     */
    protected abstract HitIterator screenByHash(final int fieldValue, final int diff, final String fieldName) throws PersistenceException;

    protected abstract CloseableExIterator<SearchContext, PersistenceException> getResultFromScreen(ConfigurationContext configContext, TargetCollection.HitIterator hits, IntVector nonCachedIds) throws PersistenceException;

    protected abstract Iterable<MolIndexEntry> getIndexEntries() throws PersistenceException;
}
