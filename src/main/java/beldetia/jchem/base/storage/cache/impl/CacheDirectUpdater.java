package beldetia.jchem.base.storage.cache.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.structurerecord.StructureRecordMaker;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerCreator;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.cache.CacheChanges;
import beldetia.jchem.base.storage.cache.CacheUpdater;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DuplicateSearcher;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A cache updater class which do not use a extra DB table for update logging,
 * but modify the stored data directly in case insert, update or delete modify it.
 * The updater doesn't check other modifiers (like other instances of JChemCache,
 * or SQL modifications),
 * so it is the responsibility of the client to ensure that no other modifications
 * are made other than the ones done through this class.
 */
public class CacheDirectUpdater implements CacheUpdater {

    /**
     * A map containing the structure records by id key.
     */
    private Map<Integer, StructureRecord> records = new HashMap<Integer, StructureRecord>();
    /**
     * A list of ids of inserted structure records.
     */
    private IntVector inserts = new IntVector();
    /**
     * A list of ids of updated structure records
     * inserted before last browsing or reloading to data.
     */
    private IntVector updates = new IntVector();
    /**
     * A list of ids of deleted structure records.
     */
    private IntVector deletes = new IntVector();
    /**
     * A name of the indexed table.
     */
    private final String tableName;
    /**
     * A name of the indexed compound table.
     */
    private final String indexedTableName;
    /**
     * The helper class for generating the structure records.
     */
    private StructureRecordMaker structureRecordMaker;
    /**
     * If true, the data is stored in DB,
     * and the indexes are stored in cache.
     */
    private final boolean storedInDB;
    /**
     * If true, all data (even the indexed columns) are stored in cache,
     * only the non-indexed columns are stored in DB.
     */
    private final boolean storedAllInCache;
    /**
     * If true, this means that the cache is used for filtering even if the
     * data is stored in DB.
     */
    private boolean isCachePreferred;
    /**
     * Counter for the identifiers of the inserted structures.
     */
    private AtomicLong nextId = new AtomicLong(0);

    /**
     * Constructor sets the storeInDb,
     * and storeAllInCache parameters.
     *
     * @param tableName table name
     * @param indexedTableName indexed tabel name
     * @param cacheID not used here, because we don't use the DB log table
     * @param storedInDB true if the data is stored on DB
     * 		and indexes stored in cache. False otherwise.
     * @param storeAllInCache if true the all data is stored in cache,
     * 		otherwise only the indexed columns are in cache,
     * 		and the non-indexed is stored in DB.
     */
    public CacheDirectUpdater(String tableName, String indexedTableName, String cacheID,
            boolean storedInDB, boolean storeAllInCache) {
        this.tableName = tableName;
        this.indexedTableName = indexedTableName;
        
        this.storedInDB = storedInDB;
        this.storedAllInCache = storeAllInCache;
        this.isCachePreferred = (!storedInDB);
    }

    /**
     * Method adds the given StructureRecord to a map containing all new records.
     * @param structureRecord
     */
    synchronized public void insertRecord(StructureRecord structureRecord) {
        // Long ids are narrowed to int, so ids above Integer.MAX_VALUE wrap and can collide in the
        // map and the change lists.
        int id = structureRecord.getId().intValue();
        records.put(id, structureRecord);
        // The same id can appear more than once in inserts if it is inserted repeatedly; the
        // retriever removes one occurrence per requested id.
        inserts.add(id);
    }

    /**
     * Makes StructureRecord from the parameter via the StructureRecordMaker instance, and inserts it into cache
     *
     * @param molRecord
     * @throws PersistenceException
     */
    synchronized public long insertRecord(MolRecord molRecord) throws PersistenceException, StructureRecordMakerException {
        StructureRecord structureRecord = new StructureRecordImpl();
        // Ids start at 1 because the counter begins at 0 and is incremented before use; the maker
        // is given the id before building so the record and maker agree.
        long id = this.nextId.addAndGet(1);
        this.structureRecordMaker.setId(id);
        this.structureRecordMaker.insertRecord(molRecord, structureRecord);
        // The id is set again after the maker fills the record, so the record carries this id
        // whatever the maker wrote into it.
        structureRecord.setId(id);
        insertRecord(structureRecord);
        return id;
    }

    /**
     * Makes StructureRecord from the first parameter via the StructureRecordMaker instance, and inserts it into cache
     */
    synchronized public void insertRecord(long id, MolRecord molRecord, DuplicateSearcher duplicateSearcher) 
    throws Exception {
        StructureRecord structureRecord = new StructureRecordImpl();
        this.structureRecordMaker.setId(id);
        this.structureRecordMaker.insertRecord(molRecord, structureRecord);
        structureRecord.setId(id);
        // The duplicate check uses the molecule the maker just produced, so it must come after the
        // maker's insertRecord call; a duplicate is silently dropped, not recorded as an insert.
        if (!duplicateSearcher.hasDuplicate(this.structureRecordMaker.getMolecule(), id)) {
	        insertRecord(structureRecord);
        }
    }

    /**
     * Makes StructureRecord from the first parameter via the StructureRecordMaker instance, and inserts it into cache
     */
    synchronized public void insertRecord(long id, MolRecord molRecord) throws PersistenceException, StructureRecordMakerException {
        StructureRecord structureRecord = new StructureRecordImpl();
        this.structureRecordMaker.setId(id);
        this.structureRecordMaker.insertRecord(molRecord, structureRecord);
        structureRecord.setId(id);
        insertRecord(structureRecord);
    }
    /**
     * Inserts the record into cache
     */
    synchronized public void insertRecord(long id, Molecule molecule) throws PersistenceException, StructureRecordMakerException {
        StructureRecord structureRecord = getInsertStructureRecord(id, molecule);
        insertRecord(structureRecord);
    }

    /**
     * Inserts the record into cache. Provides and sets increasing id for it
     */
    synchronized public long insertRecord(Molecule molecule) throws PersistenceException, StructureRecordMakerException {
        StructureRecord structureRecord = getInsertStructureRecord(molecule);
        insertRecord(structureRecord);
        // The generated long id is returned narrowed to int, so it only matches the stored id
        // while it fits in an int.
        return structureRecord.getId().intValue();
    }

    /**
     * Method sets a new StructureRecord as an updated structure reocrd,
     * replacing a stored record with the same id.
     * @param structureRecord
     */
    
    synchronized public void updateRecord(StructureRecord structureRecord) {
        int id = structureRecord.getId().intValue();
        records.put(id, structureRecord);
        updates.add(id);

    }
    

    /**
     * Make StructureRecord from parameters using StructureRecordMaker helper class and enters it in cache
     *
     * @param id
     * @param molRecord
     * @throws PersistenceException
     */
    synchronized public void updateRecord(long id, MolRecord molRecord) throws PersistenceException, StructureRecordMakerException {
        StructureRecord structureRecord = new StructureRecordImpl();
        // Unlike inserts, the id is set before the maker fills the record and the maker's id is
        // not set here.
        structureRecord.setId(id);
        this.structureRecordMaker.updateRecord(molRecord, structureRecord);
       
        updateRecord(structureRecord);
    }

    /**
     * Make StructureRecord from parameters using StructureRecordMaker helper class and enters it in cache
     */
    synchronized public void updateRecord(long id, MolRecord molRecord,
            DuplicateSearcher duplicateSearcher) throws Exception {
        StructureRecord structureRecord = new StructureRecordImpl();
        structureRecord.setId(id);
        this.structureRecordMaker.updateRecord(molRecord, structureRecord);
        // A duplicate makes the update be skipped entirely; the stored record and the updates list
        // stay unchanged.
        if (!duplicateSearcher.hasDuplicate(this.structureRecordMaker.getMolecule(), id)) {
			updateRecord(structureRecord);
        }
    }

    /**
     * Make StructureRecord from parameters using StructureRecordMaker helper class and enters it in cache
     *
     * @param id
     * @param molecule
     * @throws PersistenceException
     */
    synchronized public void updateRecord(long id, Molecule molecule) throws PersistenceException, StructureRecordMakerException {
        StructureRecord structureRecord = getUpdateStructureRecord(id, molecule);
        updateRecord(structureRecord);
    }

    
    /**
     * Method removes an older update/insert of a given StructureRecord
     * and records the deletion.
     * @param id id of the structure is to be deleted
     */
    synchronized public void deleteRecord(long id) {
        // The deletion is recorded even if no record with this id was held, so isValid turns false
        // for an unknown id too.
        int intId = Long.valueOf(id).intValue();
        records.remove(Integer.valueOf(intId));
        deletes.add(intId);
    }

    @Override
    synchronized public boolean isValid(ConnectionHandler dbc) {
        // Any pending insert, update or delete makes the cache invalid; it becomes valid again
        // only after the retriever has consumed every listed id.
        if (this.inserts.size() > 0) {
            return false;
        }
        if (this.updates.size() > 0) {
            return false;
        }
        if (this.deletes.size() > 0) {
            return false;
        }
        return true;
    }

    @Override
    synchronized public void removeLogsForExpiredCacheid(ConnectionHandler ch, String expiredCacheId) {
        //Nothinng to remove
    }

    @Override
    synchronized public CacheChanges getChanges(ConnectionHandler dbc) {
        // Clones are returned so callers get a snapshot that later inserts or retriever calls do
        // not alter.
        return new CacheChanges(this.updates.clone(),
				this.inserts.clone(), this.deletes.clone(), false, false);
    }

    @Override
    public void markChanges(ConnectionHandler dbc) {
        //Nothing to do
    }

    @Override
    public void deleteMarkedChanges(ConnectionHandler dbc) {
        //Nothing to do
    }

    @Override
    synchronized public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch) {

        return new StructureRecordRetriever() {

            @Override
            public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList, List<String> fieldNames, IdAcceptor idAcceptor, boolean warnIfRowAbsents)
                    throws PersistenceException {
                synchronized (CacheDirectUpdater.this) {
                if (idList == null) {
                    // With data in the DB and a live connection, all pending state is dropped and
                    // the full set is read from SQL, since the DB is the source of truth there.
                    if ((storedInDB)&&(ch.getConnection()!=null)) {
                        records.clear();
                        inserts.clear();
                        updates.clear();
                        deletes.clear();
                        return new SqlStructureRecordRetriever(ch, tableName, indexedTableName).getRecordIterator(null, fieldNames, idAcceptor, warnIfRowAbsents);
                    }
                    IntVector generatedIdList = new IntVector();
                    // Without a DB source, a null id list means every held record; the call
                    // recurses with an explicit list, which also clears their pending entries.
                    for (Integer key: records.keySet()) {
                        generatedIdList.add(key.intValue());
                    }
                    return getRecordIterator(generatedIdList, fieldNames, idAcceptor, warnIfRowAbsents);
                }
                // A set removes repeated ids, and iteration order does not follow idList.
                Set<StructureRecord> structureRecordsReturned = new HashSet<StructureRecord>();
                for (int i = 0; i < idList.size(); i++) {
                    int id = idList.get(i);
                    // An id that was both inserted and updated keeps its record in the map;
                    // otherwise the record is removed once handed out, so a second request for the
                    // same id returns nothing.
                    boolean wasInserted = inserts.removeElement(id);
                    boolean wasUpdated;
                    if (!wasInserted) {
                        wasUpdated = updates.removeElement(id);
                    } else {
                        wasUpdated = updates.contains(id);
                    }

                    StructureRecord structureRecord;
                    if (wasInserted && wasUpdated) {
                        structureRecord = records.get(id);
                    } else {
                        structureRecord = records.remove(Integer.valueOf(id));
                    }
                    // Records filtered out by the acceptor are still removed from the map and
                    // change lists, so they are not offered again.
                    if ((structureRecord != null)
                            && ((idAcceptor == null) || (idAcceptor.isAccepted(id)))) {
                        structureRecordsReturned.add(structureRecord);
                    }
                    deletes.removeElement(id);
                }

                final Iterator<StructureRecord> structureRecordIterator = structureRecordsReturned.iterator();

                return new CloseableExIterator<StructureRecord, PersistenceException>() {

                    @Override
                    public StructureRecord next() throws PersistenceException {
                        return structureRecordIterator.next();
                    }

                    @Override
                    public boolean hasNext() throws PersistenceException {
                        return structureRecordIterator.hasNext();
                    }

                    @Override
                    public void close() throws PersistenceException {
                        //Nothing, may not implemented. 
                    }

                };
                }
            }

        };
    }

    public void createStructureRecordMaker(ConnectionHandler conn) throws IOException, SQLException, PersistenceException, StructureRecordMakerException {
        createStructureRecordMaker(conn, null, null);
    }

    public void createStructureRecordMaker(ConnectionHandler conn, String indexedTable, String indexedColumn) throws IOException, SQLException, PersistenceException, StructureRecordMakerException {
        // The maker must be created before any insertRecord or updateRecord taking a MolRecord or
        // Molecule, otherwise those calls fail on a null maker.
        this.structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(false, conn, this.tableName, indexedTable, indexedColumn);
        // Empty structures are accepted so that records without a molecule can still be cached.
        this.structureRecordMaker.setEmptyStructuresAllowed(true);
    }

    public void createStructureRecordMaker(StructureCollectionMetaData metaData, List<String> cartridgeDescriptorNames, List<String> postprocessedDescriptorNames, Map<String, String> descriptorTypes, Map<String, String> descriptorSettings) throws IOException, SQLException, PersistenceException, StructureRecordMakerException {
        UpdateHandlerMetaData uhmd = new UpdateHandlerMetaData(metaData, true, cartridgeDescriptorNames, postprocessedDescriptorNames, descriptorTypes, descriptorSettings);
        this.structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(false, uhmd, this.tableName);
        this.structureRecordMaker.setEmptyStructuresAllowed(true);
    }
    
    /**
     * Changes are applied directly, so a full reload is never requested regardless of counts.
     */
    public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
        return false;
    }
    
    public boolean isDataStoredInDB() {
        return storedInDB;
    }
    
    public boolean isAllDataStoredInCache() {
        return storedAllInCache;
    }
    
    public boolean isCachePreferred() {
        return isCachePreferred;
    }

    public void setCachePreferred(boolean isCachePreferred) {
        this.isCachePreferred = isCachePreferred;
    }

    public boolean isDbUsedForUpdate() {
        return false;
    }    

    public void deleteLogsForInvalidCacheids(Set<String> validCacheIds, ConnectionHandler conh) throws PersistenceException {
        //Do nothing
    }

    public StructureRecord getInsertStructureRecord(long id, Molecule molecule) throws StructureRecordMakerException, PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        this.structureRecordMaker.setId(id);
        this.structureRecordMaker.insertRecord(molecule, structureRecord);
        structureRecord.setId(id);
        return structureRecord;
    }

    public StructureRecord getInsertStructureRecord(Molecule molecule) throws StructureRecordMakerException, PersistenceException {
        //Assigns the next generated id to the new record.
        long id = nextId.addAndGet(1);
        return getInsertStructureRecord(id, molecule);
    }

    public StructureRecord getUpdateStructureRecord(long id, Molecule molecule) throws StructureRecordMakerException, PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        this.structureRecordMaker.setId(id);
        this.structureRecordMaker.updateRecord(molecule, structureRecord);
        structureRecord.setId(id);
        return structureRecord;
    }

}
