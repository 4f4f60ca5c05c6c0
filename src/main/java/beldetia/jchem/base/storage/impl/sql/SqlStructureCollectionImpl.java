/*
 * Writes structure records into one SQL table and keeps the table's molecular-descriptor tables
 * and cache-update log in step with it. handleRecord is the entry point: it dispatches on the
 * modification type, deletes rows through deleteRows, or prepares a reusable
 * SqlModificationStatement through closeAndPrepareIfNeeded and fills in the cd_id according to the
 * DBMS's id scheme. The statement, the per-descriptor writers and the cache holder buffer work
 * between calls, so flush must run before their results are relied on, and close flushes and
 * releases them. Metadata, descriptor lists and the registered cache IDs are read once and cached
 * on the instance.
 */
package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationStatement;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationValues;
import beldetia.jchem.base.persist.impl.sql.modification.SqlStructureCollectionMdData;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollection;
import beldetia.jchem.base.storage.StructureCollectionMetaData;
import beldetia.jchem.base.storage.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.base.storage.impl.CollectionFieldMetaData;
import beldetia.jchem.base.storage.impl.StructureCollectionDelete;
import beldetia.jchem.base.storage.impl.StructureCollectionDeleteMultiple;
import beldetia.jchem.base.storage.impl.StructureCollectionInsert;
import beldetia.jchem.base.storage.impl.StructureCollectionUpdate;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureCollectionModification;
import beldetia.jchem.base.storage.update.StructureCollectionModificationType;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.Regenerator;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one connection handler and per-table state across many handleRecord calls; nothing here
 * except the descriptor getters is synchronized.
 */
public class SqlStructureCollectionImpl implements StructureCollection {
    private ConnectionHandler ch;
  
    /**
     * Schema-qualified name of the target table, resolved in the constructor from the name passed
     * in.
     */
    private String tableName;
    /**
     * Non-null only in cartridge mode, and passed on to metadata and descriptor lookups in that
     * form.
     */
    private String indexedTable;
    
    /**
     * Field list of the written table (or of the temp table if one is given); null when the
     * physical configuration could not be read, in which case field names come from each record's
     * own values.
     */
    private CollectionFieldMetaData<SqlCollectionFieldType> cachedCollectionFieldMetaData;
    private StructureCollectionMetaData cachedStructureCollectionMetaData;
    private StructureRecord cachedEmptyStructureRecord;
    /**
     * False after construction and after close; the first handleRecord call then sets it and
     * always asks for the record's id.
     */
    private boolean initialized;
    
    /**
     * DBMS type code read from the repository metadata, compared against DatabaseOptions constants
     * to pick id and batching behaviour.
     */
    private int dbms;
    
    // one descriptor data writer per md table
    private StructureCollectionMdData[] structureCollectionMdData;
    
    /**
     * Id of the last inserted or updated record, 0 when none was set; used to key descriptor rows
     * and big LOB updates.
     */
    private long lastId;
    /**
     * True when the database assigns cd_id itself; when false, ids are computed as MAX(cd_id)+1.
     */
    private final boolean isAutoIncrementProperty;
    
    /**
     * Names of fields the current record leaves unchanged, rebuilt on every insert or update.
     */
    private List<String> unChangedColumnList;
    /**
     * Snapshot of the previous record's unchanged fields, compared by fieldListChanged to decide
     * whether the prepared statement still fits.
     */
    private List<String> lastUnChangedColumnList;
    
    /**
     * Prepared insert or update statement reused across records until the field set, modification
     * type or batch flag changes.
     */
    private SqlModificationStatement sqlModificationStatement;
    private StructureCollectionModificationType lastModificationType;
    
    /**
     * Highest cd_id known to be in use when ids are computed locally; refreshed by readMax and
     * incremented after each successful insert.
     */
    private long maxId;
    
    /**
     * When set, inserts and updates are written to this table instead of the main one.
     */
    private String tempTableToWrite;
    
    /**
     * Logging flag of the last prepared modification; flush only writes cache-update records when
     * it is true.
     */
    private boolean loggingEnabled;
    
    /**
     * In regenerate mode descriptor rows are not written and Interbase ids are not drawn from the
     * generator.
     */
    private boolean regenerateMode;

    /**
     * Prepared id query shared by getNextId and getLastId; a given DBMS type reaches only one of
     * the two, so the cached SQL always matches.
     */
    private PreparedStatement lastIdPrepStmt;
  
    /**
     * Cache validity timestamp seen when registeredCaches was last read; null until prepareStoring
     * first runs.
     */
    private String cacheTimestamp;
    private List<String> registeredCaches = new ArrayList<String>();
  
    private final CacheUpdateRecordHolder cacheUpdateRecordHolder;
    private final CacheUpdateRecordHolder.CacheProvider cacheProvider;
    
    private List<String> cachedInsertDescriptorTableNames;
    private List<String> cachedUpdateDescriptorTableNames;
    private Map<String, String> cachedDescriptorTypes;
    private Map<String, String> cachedDescriptorSettings;
    /**
     * Set once cacheDescriptors has filled the four descriptor caches above.
     */
    private boolean descriptorsCached;
    
    private boolean batchAllowed;
    /**
     * Set by setBatchAllowed when the effective flag changes, and cleared by
     * closeAndPrepareIfNeeded after it has rebuilt the statement and dropped the descriptor
     * writers.
     */
    private boolean batchAllowedChanged;
    
    /**
     * Uses the table with no cartridge index, no temp table and normal (non-regenerate) mode.
     */
    public SqlStructureCollectionImpl(ConnectionHandler ch, String tableName, String indexedTable, String indexedColumn) throws PersistenceException {
        this(ch, tableName, indexedTable, indexedColumn, null, false);
    }
    
    /**
     * Order matters: ch must be set first because every metadata lookup below opens it, and dbms
     * must be known before the cache holder and id options are read.
     */
    public SqlStructureCollectionImpl(ConnectionHandler ch, String tableName, String indexedTable, String indexedColumn, String tempTableName, boolean regenerateMode) throws PersistenceException {
        try {
            this.ch = ch;
            tempTableToWrite = tempTableName;
            // The physical configuration is read for the real table only to get its
            // schema-qualified name, even when a temp table is used for the field list.
            this.tableName = getCollectionPhysicalConfiguration(tableName).getNameWithSchema(false);
            String configTableName = (tempTableName != null) ? tempTableName : tableName;
            try {
                // Field metadata is read from the temp table when one is given, because that is
                // where rows will be written.
                SqlCollectionPhysicalConfiguration collectionPhysicalConfiguration = getCollectionPhysicalConfiguration(configTableName);
                cachedCollectionFieldMetaData = collectionPhysicalConfiguration.getCollectionFieldMetaData();
                cachedEmptyStructureRecord = new StructureRecordImpl(cachedCollectionFieldMetaData);
            } catch(Exception e) {
                // ok, then not available
                cachedCollectionFieldMetaData = null;
                // using all fields is not possible
                cachedEmptyStructureRecord = new StructureRecordImpl();
            }
            
            this.indexedTable = indexedTable;
            initialized = false;
            this.regenerateMode = regenerateMode;
            // Reading the DBMS type also fills cachedStructureCollectionMetaData, which the next
            // calls reuse.
            dbms = ((SqlStructureRepositoryMetaData)getStructureCollectionMetaData().getRepositoryMetaData()).getDbmsType();

            String repoUUID = getStructureCollectionMetaData().getRepositoryMetaData().getRepositoryUUID();
            CacheUpdaterType cacheUpdaterType = getStructureCollectionMetaData().getCacheUpdaterType();
            // The cache holder is created for the updater type on the master side and keyed by
            // table name and repository UUID.
            this.cacheUpdateRecordHolder = CacheUpdaterType.getTypeOnMaster(cacheUpdaterType).createCacheUpdateRecordHolder(ch, this.tableName, repoUUID);
            // Gives the cache holder lazy access to this collection's registered caches;
            // getNewCaches refreshes the list and returns the caches that appeared since the last
            // check.
            this.cacheProvider = new CacheUpdateRecordHolder.CacheProvider() {
              
              @Override
              public List<String> getNewCaches() throws PersistenceException {
                try {
                  return prepareStoring();
                } catch (SQLException e) {
                  throw new PersistenceException(e);
                }
              }
              
              @Override
              public List<String> getAllRegisteredCaches() {
                return registeredCaches;
              }
            };
            
            isAutoIncrementProperty = DatabaseOptions.getFromDatabase(ch).isAutoIncrementProperty;
            descriptorsCached = false;
            
            batchAllowed = false;
            batchAllowedChanged = false;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
    public SqlStructureCollectionImpl(ConnectionHandler ch , String collectionName) throws PersistenceException {
        this(ch, collectionName, null, null);
    }
    
    /**
     * Cartridge mode is signalled only by a non-null indexed table name.
     */
    private boolean isCartridgeMode() {
        return (indexedTable != null);
    }
    
    /**
     * Applies one insert, update, delete or multi-row delete and logs it for the caches when
     * logging is enabled on the modification. Deletes go straight to deleteRows; inserts and
     * updates reuse or rebuild the prepared statement, obtain an id by the DBMS's scheme, write
     * big LOBs and descriptor rows, then record the change in the cache holder.
     */
    @Override
    public void handleRecord(
            StructureCollectionModification structureRecordModification)
            throws PersistenceException {
        try {
            boolean returnLastId = false;
            // The first record after construction or close always returns its id.
            if(!initialized) {
                returnLastId = true;
                initialized = true;
            }
            
            if(structureRecordModification.getModificationType() == StructureCollectionModificationType.DELETE) {
                try {
                    Long id = ((StructureCollectionDelete)structureRecordModification).getId();
                    // The single-row condition starts with WHERE because deleteRows appends it
                    // directly after the table name.
                    String where = "WHERE cd_id = " + id;
                    deleteRows(where, true, id, structureRecordModification.isLoggingEnabled());
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            } else if(structureRecordModification.getModificationType() == StructureCollectionModificationType.DELETEMULTIPLE) {
                try {
                    String condition = ((StructureCollectionDeleteMultiple)structureRecordModification).getCondition();
                    // The caller's condition is appended as is, so it must carry its own WHERE
                    // keyword; id 0 is unused here because singleRow is false.
                    deleteRows(condition, false, 0, structureRecordModification.isLoggingEnabled());
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            } else {
                // Composite databases are rejected only for inserts and updates; deletes are
                // handled above this check.
                if(dbms == DatabaseOptions.COMPOSITE) {
                    throw new IllegalArgumentException("JChem does not support DDL and DML commands for Composite Databases."); 
                }
                
                StructureRecord structureRecord;
                List<String> descriptorNames;
                if(structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT) {
                    structureRecord = ((StructureCollectionInsert)structureRecordModification).getStructureRecord();
                    // Inserts use only descriptors flagged for update on insert, while updates use
                    // every descriptor.
                    descriptorNames = this.getDescriptorNames(true);
                    returnLastId = returnLastId || ((StructureCollectionInsert)structureRecordModification).isReturnId();
                } else if(structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE) {
                    structureRecord = ((StructureCollectionUpdate)structureRecordModification).getStructureRecord();
                    descriptorNames = this.getDescriptorNames(false);
                } else {
                    throw new PersistenceException(new IllegalArgumentException("Unknown structure modification type"));
                }
                int descriptorCount = (descriptorNames == null)?0:descriptorNames.size();
                
                // Descriptor rows are keyed by cd_id, so any insert that writes descriptors needs
                // the new id.
                if(!returnLastId && structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT) {
                    if(descriptorCount>0) {
                        returnLastId = true;
                    }
                }
                if(!returnLastId && cacheUpdateRecordHolder.needsReturnIdOnInsert()) {
                    returnLastId = true;
                }

                unChangedColumnList = new ArrayList<String>();
                CollectionFieldMetaData<SqlCollectionFieldType> collectionFieldMetaData = getCollectionFieldMetaData();
                if(collectionFieldMetaData != null) {
                    for(CollectionFieldType cft: collectionFieldMetaData.getFieldList()) {
                        // With known field metadata every table column is tested; otherwise only
                        // the fields present in the record's value map are.
                        if(structureRecord.isUnchanged(cft.getName())) {
                            unChangedColumnList.add(cft.getName());
                        }
                    }
                } else {
                    for(String fieldName: structureRecord.getValues().keySet()) {
                        if(structureRecord.isUnchanged(fieldName)) {
                            unChangedColumnList.add(fieldName);
                        }
                    }
                }
                
                SqlModificationValues sqlModificationValues = SqlModificationCreator.getModificationValues(structureRecord);

                // Big LOB values are written afterwards by updateBigLOBs(lastId), so their
                // presence forces the id to be known.
                if(collectionFieldMetaData != null && SqlModificationStatement.hasBigLobs(SqlModificationCreator.getDbParameters(dbms, ch), collectionFieldMetaData.getFieldList(), sqlModificationValues, structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE)) {
                    returnLastId = true;
                }
                
                boolean prevCommitUpdated = false;
                boolean prevCommit = true;
                boolean spoiledMax = false;
                
                Connection con = ch.getConnection();
                
                if(structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT) {
                    // On DB2 with an id to return, autocommit is switched off so the insert and
                    // the later id query run in one transaction; the finally block commits and
                    // restores the old setting.
                    if(returnLastId && dbms == DatabaseOptions.DB2) {
                        prevCommitUpdated = true;
                        prevCommit = con.getAutoCommit();
                        con.setAutoCommit(false);
                    }
                }
                
                try {
                    // Local id generation: the id is MAX(cd_id)+1 and the insert is retried if
                    // another writer took that id first.
                    if(structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT && structureRecord.getId() == null && !isAutoIncrementProperty) {
                        int maxTest = 10;
                        // Runs once, and repeats only while the previous attempt failed, up to 10
                        // attempts; a failure on the 10th (i == 9) is rethrown. Each retry passes
                        // spoiledMax=true, which makes closeAndPrepareIfNeeded reread the maximum.
                        for (int i=0;i == 0 || spoiledMax && i < maxTest;i++){
                            // prepare for increasing maxId
                            structureRecord.setId(0L);
                            // Field names are compared in upper case here, so cd_id is taken off
                            // the unchanged list and written explicitly.
                            unChangedColumnList.remove("cd_id".toUpperCase());
                            closeAndPrepareIfNeeded(spoiledMax, structureRecordModification);

                            // For example with maxId 41 the record gets id 42; after success maxId
                            // becomes 42, so the next insert with the same statement uses 43
                            // without querying again.
                            structureRecord.setId(maxId + 1);
                            sqlModificationStatement.setValues(sqlModificationValues); 
                            try {
                                sqlModificationStatement.execute();
                                spoiledMax = false;
                            } catch (SQLException e) {
                                if (i == maxTest -1) {
                                    throw e;
                                }
                                spoiledMax = true;
                            }
                        }
                        maxId++;
                    } else if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT  && structureRecord.getId() == null && (returnLastId && dbms == DatabaseOptions.ORACLE && isAutoIncrementProperty || dbms == DatabaseOptions.INTERBASE && !regenerateMode)){
                        // using the next id from generator
                        structureRecord.setId(getNextId(dbms));
                        unChangedColumnList.remove("cd_id".toUpperCase());
                        closeAndPrepareIfNeeded(false, structureRecordModification);
                        sqlModificationStatement.setValues(sqlModificationValues);
                        sqlModificationStatement.execute();
                    } else {
                        // Covers updates, inserts with an explicit id and inserts whose id the
                        // database assigns during the insert.
                        closeAndPrepareIfNeeded(false, structureRecordModification);
                        sqlModificationStatement.setValues(sqlModificationValues);
                        sqlModificationStatement.execute();
                        // advance the postgres sequence after explicit id insertion
                        if (dbms == DatabaseOptions.POSTGRESQL && 
                                structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT && 
                                structureRecord.getId() != null) {
                            updatePostgresSequence(structureRecord.getId());
                        }
                    }
                    // These databases assign the id during the insert, so it is read back
                    // afterwards through the session's last-identity query.
                    if (structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT && returnLastId && structureRecord.getId() == null) {
                        if (dbms == DatabaseOptions.MYSQL || dbms == DatabaseOptions.DB2 || dbms == DatabaseOptions.POSTGRESQL || dbms == DatabaseOptions.MSSQLSERVER || dbms == DatabaseOptions.HSQLDB || dbms == DatabaseOptions.DERBY) {
                            // fetch the id generated by the database
                            structureRecord.setId(getLastId(dbms));
                        }
                    }
                    
                    lastId = (structureRecord.getId() == null)?0:structureRecord.getId();
                    // An update written to a temp table also marks the main-table row as
                    // precalculated.
                    if (structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE && tempTableToWrite != null) {
                        setPreCalculated(structureRecord.getId(), true);
                    }
                    sqlModificationStatement.updateBigLOBs(lastId);
                    
                    // Descriptor writers are created lazily per index, and the array only grows,
                    // keeping existing writers when more descriptors appear.
                    if(descriptorCount>0 && !regenerateMode /*no need to process descriptors if we regenerates already*/) {
                        if(structureCollectionMdData == null) {
                             structureCollectionMdData = new StructureCollectionMdData[descriptorCount];
                        } else if(structureCollectionMdData.length < descriptorCount) {
                            StructureCollectionMdData[] oldStructureCollectionMdData = structureCollectionMdData;
                            structureCollectionMdData = new StructureCollectionMdData[descriptorCount];
                            System.arraycopy(oldStructureCollectionMdData, 0, structureCollectionMdData, 0, oldStructureCollectionMdData.length);
                        }
       
                        for(int i = 0; i<descriptorCount; i++) {
                            if(structureCollectionMdData[i] == null) {
                                 // Each writer targets the descriptor table derived from the
                                 // collection table and descriptor name, and batches only if
                                 // batchAllowed was on when it was created.
                                 structureCollectionMdData[i] = new SqlStructureCollectionMdData(ch.getConnection(), MDTableHandler.getMDTableName(tableName, descriptorNames.get(i)), dbms == DatabaseOptions.ORACLE, batchAllowed);
                            }
                            if(structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE) {
                                // The writers take an int id, so the long id is narrowed here.
                                structureCollectionMdData[i].updateMdData(new Long(lastId).intValue(), structureRecord.getMarkushDescriptor(i));
                            } else {
                                structureCollectionMdData[i].insertMdData(new Long(lastId).intValue(), structureRecord.getMarkushDescriptor(i));
                            }
                        }
                    }
                } finally {
                    // Restores the autocommit state changed for DB2, committing first when
                    // autocommit had been on, and runs even when the insert fails.
                    if(prevCommitUpdated) {
                        if(prevCommit) {
                            con.commit();
                        }
                        con.setAutoCommit(prevCommit);
                    }
                }
                // Cache logging happens after the row and its descriptors are written and any DB2
                // transaction is committed.
                if(structureRecordModification.isLoggingEnabled()) {
                    if(structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT) {
                        cacheUpdateRecordHolder.storeInsert(structureRecord, cacheProvider);
                    }
                    if(structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE) {
                        cacheUpdateRecordHolder.storeUpdate(structureRecord, cacheProvider);
                    }
                }
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        } catch (PersistenceException e) {
            throw e;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getName() {
        return tableName;
    }

    /**
     * Built on first use and reused; the constructor's first call fills it.
     */
    @Override
    public StructureCollectionMetaData getStructureCollectionMetaData()
            throws PersistenceException {
        if(cachedStructureCollectionMetaData == null) {
            cachedStructureCollectionMetaData = new SqlStructureCollectionMetaData(ch, isCartridgeMode(), tableName);
        }
        return cachedStructureCollectionMetaData;
    }
    
    /**
     * Opens a fresh configuration object on each call; callers here use it only in the
     * constructor.
     */
    private SqlCollectionPhysicalConfiguration getCollectionPhysicalConfiguration(String tableName) throws PersistenceException {
        return new SqlCollectionPhysicalConfiguration(ch.getConnection(), tableName);
    }

    /**
     * Clears initialized so the next record returns its id again, and flushes before closing so
     * buffered rows are not lost. The modification statement, id query, cache holder and
     * descriptor writers are closed in that order and set to null where held here.
     */
    @Override
    public void close() throws PersistenceException {
        initialized = false;
        flush();
        
        try {
            if (sqlModificationStatement != null) {
                sqlModificationStatement.close();
                sqlModificationStatement = null;
            }
            
            if (lastIdPrepStmt != null) {
              lastIdPrepStmt.close();
              lastIdPrepStmt = null;
            }
            
            cacheUpdateRecordHolder.close();

            if(structureCollectionMdData!=null) {
                for(int i = 0; i<structureCollectionMdData.length; i++) {
                    if(structureCollectionMdData[i] != null) {
                        structureCollectionMdData[i].close();
                    }
                }
                structureCollectionMdData = null;
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    
    @Override
    public void flush() throws PersistenceException {
        if(sqlModificationStatement!=null) {
            try {
                sqlModificationStatement.flush();
                if(structureCollectionMdData!=null) {
                    for(int i = 0; i<structureCollectionMdData.length; i++) {
                        if(structureCollectionMdData[i] != null) {
                            structureCollectionMdData[i].flush();
                        }
                    }
                }
            } catch (Exception e) {
                throw new PersistenceException(e);
            }
            if(loggingEnabled) {
              cacheUpdateRecordHolder.flush(cacheProvider);
            }
        }
    }
    
    /**
     * Reports whether the current unchanged-field list differs from the previous one and stores a
     * copy of the current list for the next call. The first call returns false because no previous
     * list exists.
     */
    private boolean fieldListChanged() {
        boolean change = false;
        if(lastUnChangedColumnList != null && !lastUnChangedColumnList.equals(unChangedColumnList)) {
            change = true;
        }
        lastUnChangedColumnList = new ArrayList<String>();
        lastUnChangedColumnList.addAll(unChangedColumnList);
        return change;
    }
    
    /**
     * Decides whether the prepared statement must be rebuilt, flushes buffered work when the
     * modification type or logging flag changes, and rereads the maximum id for local id
     * generation. spoiledMax forces both a rebuild and a fresh maximum.
     */
    private void closeAndPrepareIfNeeded(boolean spoiledMax, StructureCollectionModification structureRecordModification) throws Exception {
        boolean pstmtNeeded = false;
        if(fieldListChanged()) {
            pstmtNeeded = true;
        }
        if(sqlModificationStatement == null || spoiledMax) {
            pstmtNeeded = true;
        }
        if(lastModificationType != structureRecordModification.getModificationType()) {
            pstmtNeeded = true;
        }
        if(batchAllowedChanged) {
            pstmtNeeded = true;
        }
        
        // The flush runs before loggingEnabled and lastModificationType are overwritten, so
        // buffered rows are flushed under the settings they were written with.
        if(lastModificationType != structureRecordModification.getModificationType() || loggingEnabled != structureRecordModification.isLoggingEnabled()) {
            flush();
        }
        loggingEnabled = structureRecordModification.isLoggingEnabled();
        
        lastModificationType = structureRecordModification.getModificationType();
        
        if(sqlModificationStatement != null && pstmtNeeded) {
            sqlModificationStatement.close();
        }
        
        // Descriptor writers capture the batch flag when created, so they are closed and dropped
        // to be recreated with the new flag.
        if(batchAllowedChanged && structureCollectionMdData != null) {
            for(int i = 0; i<structureCollectionMdData.length; i++) {
                if(structureCollectionMdData[i] != null) {
                    structureCollectionMdData[i].close();
                    structureCollectionMdData[i] = null;
                }
            }
        }
        
        // The maximum is reread only for inserts with local ids and only when the statement is
        // rebuilt or the last id collided; otherwise the counter in maxId is trusted.
        if(!isAutoIncrementProperty) {
            if(structureRecordModification.getModificationType() == StructureCollectionModificationType.INSERT && (pstmtNeeded || spoiledMax)) {
                maxId = readMax();
            }
        }
        
        if(pstmtNeeded) {
            List<SqlCollectionFieldType> fieldList = null;
            if(getCollectionFieldMetaData()!=null) {
                fieldList = getCollectionFieldMetaData().getFieldList();
            }
            // Updates aimed at a temp table are written with the insert statement, since the temp
            // table receives new rows.
            if(structureRecordModification.getModificationType() == StructureCollectionModificationType.UPDATE && tempTableToWrite == null) {
                sqlModificationStatement = SqlModificationCreator.getModificationStatementForUpdate(ch, dbms, tableName, tempTableToWrite, fieldList, unChangedColumnList, batchAllowed);
            } else {
                sqlModificationStatement = SqlModificationCreator.getModificationStatementForInsert(ch, dbms, tableName, tempTableToWrite, fieldList, unChangedColumnList, batchAllowed);
            }
        }
        
        batchAllowedChanged = false;
    }
 
    /** reads the largest cd_id of the table */
    private int readMax() throws SQLException {
        int maxId = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT MAX(");
        sb.append("cd_id");
        sb.append(") FROM ");
        sb.append(this.tableName);
       

        Statement stmt = ch.getConnection().createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sb.toString());
            try {
                rs.next();
                maxId = rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return maxId;
    }
    
    /**
     * Oracle reads the table's sequence and Interbase advances the table's generator by one; other
     * DBMS types get 0 without preparing a statement.
     */
    private long getNextId(int dbms) throws SQLException {
        // for oracle get sequence nextval, for firebird the next generator value
        if(lastIdPrepStmt==null) {
            String sql = null;
            if (dbms == DatabaseOptions.ORACLE) { 
                sql = "SELECT " + tableName + "_SQ.NEXTVAL FROM DUAL";
            } else if (dbms == DatabaseOptions.INTERBASE) {
                sql = "SELECT gen_id(GEN_" + tableName + "_CD_ID, 1) FROM rdb$database";
            } else {
                return 0;
            }
            lastIdPrepStmt = ch.getConnection().prepareStatement(sql);
        }
        int nextVal = 0;
        ResultSet rs = lastIdPrepStmt.executeQuery();
        try {
            if(rs.next()) {
                nextVal = rs.getInt(1);
            }
        } finally {
            rs.close();
        }
        return nextVal;
    }

    /**
     * GREATEST keeps the sequence from moving backwards: with last_value 700, inserting id 500
     * leaves it at 700, while inserting id 900 sets it to 900.
     */
    private void updatePostgresSequence(long id) throws SQLException {
        Statement stmt = ch.getConnection().createStatement();
        try {
            stmt.execute("SELECT setval('" + tableName + "_cd_id_seq', GREATEST(" + id + ", (SELECT last_value FROM " + tableName + "_cd_id_seq)))");
        } finally {
            stmt.close();
        }
    }
    
    /**
     * Sets cd_pre_calculated to 1 or 0 for the row with the given cd_id; no row changes if the id
     * does not exist.
     */
    @Override
    public void setPreCalculated(long id, boolean value) throws PersistenceException {
        try {
            Statement stmt = ch.getConnection().createStatement();
            try {
                stmt.executeUpdate("UPDATE " + tableName + " SET " + "cd_pre_calculated" + " = " + (value ? "1" : "0") + " WHERE " + "cd_id"  + "=" + id);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Clears the precalculated flag on every row of the table.
     */
    @Override
    public void resetPreCalculatedValues() throws PersistenceException {
        try {
            Statement stmt = ch.getConnection().createStatement();
            try {
                stmt.executeUpdate("UPDATE " + tableName + " SET " + "cd_pre_calculated" + " = 0");
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
    /**
     * Reads the identity value the database produced for the last insert on this connection, using
     * each DBMS's own query; unlisted DBMS types get 0.
     */
    private long getLastId(int dbms) throws SQLException {
        // get the last generated identity value
        if(lastIdPrepStmt==null) {
            String sql = null;
            if (dbms == DatabaseOptions.MYSQL) {
                sql = "SELECT LAST_INSERT_ID() AS id";
            } else if (dbms == DatabaseOptions.DB2) {
                sql = "SELECT IDENTITY_VAL_LOCAL() AS ID FROM " + tableName;
            } else if (dbms == DatabaseOptions.POSTGRESQL) {
                sql = "SELECT CURRVAL('" + tableName + "_cd_id_seq')";
            } else if (dbms == DatabaseOptions.MSSQLSERVER) {
                sql = "SELECT @@IDENTITY AS NewID";
            } else if (dbms == DatabaseOptions.HSQLDB) {
                sql = "CALL IDENTITY()";
            } else if (dbms == DatabaseOptions.DERBY) {
                sql = "values IDENTITY_VAL_LOCAL()";
            } else {
                return 0;
            }
            lastIdPrepStmt = ch.getConnection().prepareStatement(sql);
        }
        long id = 0;
        ResultSet rs = lastIdPrepStmt.executeQuery();
        try {
            if(rs.next()) {
              id = rs.getInt(1);
            }
        } finally {
            rs.close();
        }
        return id;
      }
    
    /**
     * Refreshes registeredCaches from the database when nothing has been loaded yet or the stored
     * timestamp no longer matches the database one. Returns the caches that are new since the
     * previous load, or null on the first load and when no refresh was needed.
     */
    private List<String> prepareStoring() throws SQLException, PersistenceException {
      String dbTimestamp = getStructureCollectionMetaData().getCacheValidityTimestamp();
      List<String> modifiedCacheList = registeredCaches;
      List<String> newCaches = null;
      
      if (cacheTimestamp == null
          || !cacheTimestamp.equals("") && !cacheTimestamp.equals(dbTimestamp)) {
        modifiedCacheList = getRegisteredCaches();
        if (cacheTimestamp != null) {
          newCaches = getNewElements(registeredCaches, modifiedCacheList);
        }
        cacheTimestamp = dbTimestamp;
        registeredCaches = modifiedCacheList;
      }
      return newCaches;
    }
    
    private List<String> getRegisteredCaches() throws SQLException {
      CacheRegistrationUtil cru = new CacheRegistrationUtil(ch);
      return cru.getRegisteredCacheIDs();
    }
    
    /**
     * Returns elements of newCaches missing from oldCaches, in newCaches order; old [A, B] and new
     * [B, C] give [C].
     */
    private List<String> getNewElements(List<String> oldCaches, List<String> newCaches) {
      List<String> ret = new ArrayList<String>();
      for (String newCache : newCaches) {
        if (!oldCaches.contains(newCache)) {
          ret.add(newCache);
        }
      }
      return ret;
    }
    
    /**
     * Deletes matching rows from the descriptor tables and the main table, then logs the deletion
     * for the caches. Outside PostgreSQL, autocommit is switched off when it was on so all deletes
     * commit together, and they are rolled back on SQLException.
     */
    private void deleteRows(String where, boolean singleRow, long id, boolean isLoggingEnabled) throws SQLException {
        Connection con = ch.getConnection();
        int dbms = DatabaseOptions.getDBMSType(con);
        
        // A null condition becomes empty, which deletes every row of the table and its descriptor
        // tables.
        if(where==null) {
            where="";
        }
        
        boolean toCommit = false;
        try {
            toCommit = con.getAutoCommit();
            // If getAutoCommit fails, toCommit stays false and the deletes run under whatever mode
            // the connection has.
            if(toCommit && dbms!=DatabaseOptions.POSTGRESQL) {
                con.setAutoCommit(false);
            }
        } catch (SQLException e) {
        }
        try {
            
            MDTableHandler mdth = new MDTableHandler(ch, tableName);
            String[] mdTables = mdth.getMDTables();
            boolean byForeignKey = DatabaseOptions.usesForeignKey(dbms);
            // delete from mdtables
            if(mdTables.length>0 && !byForeignKey) {
                if(where.length()>0) {
                    Statement stmt = con.createStatement();
                    try {
                        //read ids to delete
                        ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " + tableName + " " + where);
                        try {
                            PreparedStatement[] ps = new PreparedStatement[mdTables.length];
                            for(int x = 0; x < mdTables.length; x++) {
                                String sql = "DELETE FROM " + mdTables[x] + " WHERE cd_id=?";
                                ps[x] = con.prepareStatement(sql);
                            }
                            // One counter counts additions across all descriptor statements; when
                            // it reaches 30, the statement that just got the 30th addition is
                            // executed and the count restarts.
                            int batchSize = 0;
                            
                            while(rs.next()) {
                                int deleteId = rs.getInt(1);
                                for(int x = 0; x < ps.length; x++) {
                                    ps[x].setInt(1, deleteId); 
                                    ps[x].addBatch();
                                    batchSize++;
                                    if(batchSize>=30) {
                                        ps[x].executeBatch();
                                        ps[x].clearBatch();
                                        batchSize = 0;
                                    }
                                }
                            }
                            // execute what is left in every statement's batch
                            for(int x = 0; x < ps.length; x++) {
                                ps[x].executeBatch();
                                ps[x].clearBatch();
                                ps[x].close();
                            }
                        } finally {
                            rs.close();
                        }
                    } finally {
                        stmt.close();
                    }
                } else {
                    for(int x = 0; x < mdTables.length; x++) {
                        String sql = "DELETE FROM " + mdTables[x];
                        Statement stmt = con.createStatement();
                        try {
                            stmt.execute(sql);
                        } finally {
                            stmt.close();
                        }
                    }
                }
            }
            Statement stmt = con.createStatement();
            try {
                String sql = "DELETE FROM " + tableName + " " + where;
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
            // getNewCaches is called first so the list of registered caches is current before the
            // deletion is stored.
            if (isLoggingEnabled) {
              try {
                cacheProvider.getNewCaches();
                if (singleRow) {
                  cacheUpdateRecordHolder.storeDelete(id, cacheProvider.getAllRegisteredCaches());
                } else {
                  cacheUpdateRecordHolder.storeMultipleDeletes(cacheProvider.getAllRegisteredCaches());
                }
              } catch (PersistenceException e) {
                APIEvolutionSupport.throwSQLException(e);
              }
            }
            
            // Commits only when this method turned autocommit off, then turns it back on; a
            // failure when restoring is ignored.
            if(toCommit && dbms!=DatabaseOptions.POSTGRESQL) {
                con.commit();
                try {
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                }
            }
        } catch (SQLException e) {
            if(toCommit && dbms!=DatabaseOptions.POSTGRESQL) {
                try {
                    con.rollback();
                    con.setAutoCommit(true);
                } catch (SQLException e1) {
                }
            }
            throw e;
        }
    }
    
    /**
     * Returns a clone so callers can fill the record without changing the cached template.
     */
    @Override
    public StructureRecord getEmptyStructureRecord() throws PersistenceException {
        return cachedEmptyStructureRecord.clone();
    }
    
    /**
     * Gives 1 for Access and 0 for every other DBMS; the value is only passed on to Regenerator.
     */
    private int getThreads() throws SQLException, PersistenceException {
        int threads = 0;
        if(dbms==DatabaseOptions.ACCESS) {
            threads = 1;
        }
        return threads;
    }
    
    /**
     * Runs a Regenerator over the whole table synchronously and reports whether it succeeded; the
     * chemical-terms flag passed to it is true whenever a column configuration map is given.
     */
    @Override
    public boolean recalculateCollection(boolean changeStandardization, String standardizerConfig, Map<String, String> chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw, int regenerationMode)
            throws PersistenceException {
       try {
           Regenerator regen = new Regenerator(ch, this.tableName, changeStandardization, standardizerConfig, chemTermColCfg, tautomerDuplicateFiltering, pw, getThreads(), chemTermColCfg!=null, regenerationMode);
           regen.run();
           return regen.isRegenerationSuccessful();
       } catch (Exception e) {
           throw new PersistenceException(e);
       }
    }

    /**
     * Counts rows whose cd_pre_calculated is 1; returns 0 if the query yields no row.
     */
    @Override
    public int getPrecalculatedRowCount() throws PersistenceException {
        int number = 0;
        String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE " + "cd_pre_calculated" + " = 1";
        try {
            Statement stmt = ch.getConnection().createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    if(rs.next()) {
                        number = rs.getInt(1);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return number;
    } 
    
    private CollectionFieldMetaData<SqlCollectionFieldType> getCollectionFieldMetaData() throws PersistenceException {
    	return cachedCollectionFieldMetaData;
    }

    @Override
    public synchronized List<String> getDescriptorNames(boolean forInsert) throws PersistenceException {
        try {
            cacheDescriptors();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        if(forInsert) {
            return cachedInsertDescriptorTableNames;
        }
        return cachedUpdateDescriptorTableNames;
    }
    
    @Override
    public Map<String, String> getDescriptorTypes() throws PersistenceException {
        try {
            cacheDescriptors();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return cachedDescriptorTypes;
    }

    @Override
    public Map<String, String> getDescriptorSettings() throws PersistenceException {
        try {
            cacheDescriptors();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        return cachedDescriptorSettings;
    }

    /**
     * Reads descriptor names, types and settings from the descriptor table handler once per
     * instance; later calls return at once. Synchronized so concurrent getters do not fill the
     * caches twice.
     */
    private synchronized void cacheDescriptors() throws SQLException {
        if(!descriptorsCached) {
            MDTableHandler mdTableHandler = new MDTableHandler(ch, tableName, isCartridgeMode());
            String[] descriptorNames = mdTableHandler.getMolecularDescriptors();
            cachedInsertDescriptorTableNames = new ArrayList<String>(descriptorNames.length);
            cachedUpdateDescriptorTableNames = new ArrayList<String>(descriptorNames.length);
            cachedDescriptorTypes = new HashMap<String, String>(descriptorNames.length);
            cachedDescriptorSettings = new HashMap<String, String>(descriptorNames.length);
            for(int x = 0; x < descriptorNames.length; x++) {
                String name = descriptorNames[x];
                if(mdTableHandler.getMDUpdateOnInsert(name)) {
                    cachedInsertDescriptorTableNames.add(name);
                }
                cachedUpdateDescriptorTableNames.add(name);
                cachedDescriptorTypes.put(name, mdTableHandler.getMDType(name));
                cachedDescriptorSettings.put(name, mdTableHandler.getMDSettings(name));
            }
        }
        descriptorsCached = true;
    }

    @Override
    public void setBatchAllowed(boolean batchAllowed) {
        boolean newBatchAllowed;
        if(batchAllowed && dbms!=DatabaseOptions.ORACLE) {
            // batching is only allowed for dbms type 1
            newBatchAllowed = false;
        } else {
            newBatchAllowed = batchAllowed;
        }
        if(newBatchAllowed!=this.batchAllowed) {
            batchAllowedChanged = true;
            this.batchAllowed = newBatchAllowed;
        }
    }
}
