/*
 * Creates a new structure index in two phases run by executePayLoad. First it sets up and commits
 * the supporting objects: the property table, cache ids, the index table (its DDL built from
 * fingerprint, structural-key and chemical-terms settings), the update log table and sequence, the
 * error table, and the stored creation metadata. Then a ConcurrentIndexBuilder fills the table
 * with local, distributed or external-fingerprint indexers. Afterwards the cd hash index is added
 * and the connection committed. One AtomicInteger counter is shared by every inserter and queue
 * processor; it drives progress reporting and, once loading ends, the start value of the new
 * sequence.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.persist.impl.sql.OracleColumnSettings;
import beldetia.jchem.cartridge.rmi.transferobj.IndexingErrorHandler;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.servlets.indexing.CtColDefList;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexErrorTableSupport;
import beldetia.jchem.cartridge.servlets.indexing.errorhandling.IndexingErrorHandlerImpl;
import beldetia.jchem.cartridge.servlets.indexing.indexers.DistributedIndexDataInserter;
import beldetia.jchem.cartridge.servlets.indexing.indexers.DistributedIndexDataProducer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.DistributedIndexingCacheLoader;
import beldetia.jchem.cartridge.servlets.indexing.indexers.ExtFpColumnIndexer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataConsumer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataInserter;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexEntry;
import beldetia.jchem.cartridge.servlets.indexing.indexers.IndexingCacheLoader;
import beldetia.jchem.cartridge.servlets.indexing.indexers.SimpleIndexDataProducer;
import beldetia.jchem.cartridge.servlets.indexing.indexers.SimpleIndexingCacheLoader;
import beldetia.jchem.cartridge.servlets.indexing.indexers.StructureIndexer;
import beldetia.jchem.cartridge.servlets.search.distributed.IndexingNode;
import beldetia.jchem.cartridge.servlets.search.distributed.SearchCloud;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexCreateInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.MdManagementInfo;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.DbJccSupport;
import beldetia.jchem.db.StructureTableOptionsCartridge;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs both as an asynchronous indexing operation and as a Task. It returns itself as its Resource
 * and leaves its id and disposal to a TimeWatchedTask.
 */
public class CreateIndex extends AbstractAsyncIndexing
        implements Task {

    static final Logger logger = Logger.getLogger(CreateIndex.class.getName());

    public static final SimpleDateFormat sdf = new SimpleDateFormat(
                                                    "yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Passed to every IndexDataInserter, distributed inserter and queue processor built here, so
     * all threads share one counter. getSofar reads it, and recreateSequence increments it once
     * more to get the sequence start value.
     */
    private AtomicInteger cdIdCounter = new AtomicInteger();
    /**
     * Cleared by recreateSequence so that getSofar can subtract the extra increment that call
     * makes to the counter.
     */
    private boolean beforeRecreation = true;
    /**
     * Built from the request's session info and user-assigned id; getId delegates to it and
     * dispose releases it.
     */
    private TimeWatchedTask task;

    public CreateIndex(IndexingInfo ii) throws IOException {
        super(ii);
        task = new TimeWatchedTask(this,
                ii.getSessionInfo(), ii.getUserAssignedId(), 0);
    }

    @Override
    public String getDescription() throws Exception {
        return getIndexingInfo().toString();
    }

    @Override
    public void dispose() throws Exception {
        // The finally block disposes the task even when the superclass dispose throws.
        try {
            super.dispose();
        } finally {
            task.dispose();
        }
    }

    @Override
    public long getId() {
        return task.getId();
    }

    @Override
    public Resource getResource() {
        return this;
    }

    @Override
    protected void executePayLoad() throws Exception {
        // Order matters: the index table name, metadata and update log must exist before rows are
        // loaded. The cd hash index is created only after loading. The final commit covers work on
        // getCh()'s connection after the commit inside setUpSupportingTables.
        setUpSupportingTables(getDbSession(), getCh());
        buildIndex(getCh());
        indexSupportingTables();
        getCh().getConnection().commit();
        if (logger.isLoggable(Level.FINE))
            logger.fine("Indexing completed, returning...");
    }

    protected void indexSupportingTables()
            throws Exception {
        IndexingSqlFunctions.createCdHashIndex(getMetaData(),
                getIndexingInfo().getIndexTableQName(),
                getIndexCreateInfo().getTablespaceName());
    }

    /**
     * Assumes the IndexingInfo given to the constructor is an IndexCreateInfo; any other subtype
     * fails here with a ClassCastException.
     */
    private IndexCreateInfo getIndexCreateInfo() {
        return (IndexCreateInfo) getIndexingInfo();
    }

    /**
     * Returns the generated index table name and also stores it on the IndexingInfo. Later steps
     * such as indexSupportingTables and recreateSequence take their names from that stored value.
     */
    private String setUpSupportingTables(final DbSession dbSession,
                                         final ConnectionHandler ch)
            throws Exception {

        Connection conn = ch.getConnection();
        // With autocommit off, the property-table entries, cache ids and saved creation properties
        // below become durable only at the explicit commit.
        conn.setAutoCommit(false);
        // The property table is created only when it is missing, so an existing one is reused and
        // its contents kept.
        if (!getMetaData().tableExists(getIndexingInfo().getJcpropTableName()))
            DatabaseProperties.createPropertyTable(ch);

        CacheIdManagement cim = new CacheIdManagement();
        cim.registerCacheIdsForJcb(ch, dbSession.getJccOwner(),
                getIndexingInfo().getJcpropTableName());

        StructureTableOptionsCartridge options =
            createInitIndexTable(dbSession);

        setUpUpdateLog((IndexCreateInfo) getIndexingInfo(), options.getName());
        // The error table name is put into the options before storeMetaData so that it is saved
        // with the other creation properties.
        options.setErrorTableName(createIndexErrorTableMaybe(ch.getConnection()));
        storeMetaData(dbSession, options.getName(), options);
        conn.commit();
        // Set only after the commit, and before indexing, because buildIndex,
        // indexSupportingTables and recreateSequence all read it back.
        getIndexingInfo().setIndexTableQName(options.getName());
        createMarkushDescriptorTableMaybe(dbSession);
        if (AdminProperties.isDistributedEnabled()) {
            // In distributed mode, cached node entries for this table's distributed info are
            // deleted before the new index is built.
            DistributedNodeCache.INSTANCE.deleteDistributedNodes(
                    getIndexingInfo().getDistributedTableInfo());
        }
        return options.getName();
    }

    private void createMarkushDescriptorTableMaybe(final DbSession dbSession)
            throws Exception,
                   SQLException {
        /*
         * Markush table is generated for every Markush index
         */
        if (getIndexingInfo().getTableType() == 3) {
            MdManagementInfo[] mdInfo = {new MdManagementInfo("createDefaultMdTable", "MSCR")};
            new MdIndexing(getIndexingInfo(), mdInfo).execute();
        }
    }

    /**
     * Computes the effective fingerprint and structural-key sizes, records the master properties,
     * then builds and runs a CREATE TABLE. The columns come in this order: cd_id, rid, misc
     * columns, cd_fp1..cd_fpN, chemical-terms columns, then a primary key on (cd_id, rid). Returns
     * options describing exactly what was created.
     */
    private StructureTableOptionsCartridge createInitIndexTable(
            final DbSession dbSession)
            throws Exception {

        IndexCreateInfo indexCreateInfo = (IndexCreateInfo) getIndexingInfo();

        String idxSchema = getIndexingInfo().getIndexSchemaName();
        String idxName = getIndexingInfo().getIndexName();
        String idxPartition = getIndexingInfo().getIndexPartition();

        String idxTblQName = generateIdxTableQName(dbSession, idxSchema,
                idxName, idxPartition);

        int tableType = getIndexingInfo().getTableType();
        // Fingerprint
        int[] fp_props = indexCreateInfo.getFpProperties();
        // The defaults come from arrays indexed by tableType, so tableType must be a valid index
        // into all three arrays.
        int fp_bit = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
        int path_length = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
        int fp_size = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
        if (fp_props != null) {
            fp_size = fp_props[0] / 32;
            if (fp_props[1] != -1) {
                fp_bit = fp_props[1];
            }
            if (fp_props[2] != -1) {
                path_length = fp_props[2];
            }
        }
        // Structural Fp
        List<String> structFpConfigList = createStructFpConfigList(dbSession,
                indexCreateInfo.getStructFpConfig());
        // Each 32 structural keys need one more int column, rounded up: 33 structures give
        // ceil(33/32.0) = 2, and an empty list gives 0.
        int structFpColCount = (int) Math.ceil(structFpConfigList.size() /
                                               32.0);
        StrucFPConfig strucFpConfig = new StrucFPConfig();
        //normalize the set
        strucFpConfig.setMolStrings(structFpConfigList, true);

        // Example: 16 fingerprint ints plus 2 structural columns give 18 columns, named cd_fp1
        // through cd_fp18.
        int totalFpColCount = fp_size + structFpColCount;

        // Set up table-specific metadata:

        String idxQName = getMetaData().getIdxQName(idxSchema, idxName,
                idxPartition);

        // Both master properties are keyed by the qualified index name plus a suffix. They link
        // the index to its property table and to the generated index table.
        getMetaData().setMasterProperty(idxSchema,
                idxQName + ".JChemProperties",
                getIndexingInfo().getJcpropTableName());
        getMetaData().setMasterProperty(idxSchema,
                idxQName + ".idxTable",
                idxTblQName);

        /*
         * Create database objects.
         */

        // Build DDL statement:
        StringBuffer stmt_buf = new StringBuffer();
        stmt_buf.append("CREATE TABLE ").
                append(idxTblQName).
                append("(cd_id NUMBER(10,0) NOT NULL UNIQUE,");
        stmt_buf.append("rid ROWID NOT NULL UNIQUE,");

        StringBuffer lobStorageExtension = new StringBuffer();
        ColumnDescriptor[] colDefs =
                IndexTableStruct.getMiscColumnDefs(tableType,
                        getIndexingInfo().getStructureColumnType(),
                        getIndexingInfo().isJchemTable());
        // Each misc column is written with a trailing comma, which is why the first fingerprint
        // column below gets no leading comma. Column storage clauses are collected separately
        // because they must follow the closing parenthesis and the tablespace and storage clauses.
        for (int i = 0; i < colDefs.length; i++) {
            ColumnDescriptor columnDescriptor = colDefs[i];
            stmt_buf.append(columnDescriptor.toString()).append(",");
            String columnStorageExtension =
                    columnDescriptor.getColumnStorageExtension();
            if (columnStorageExtension != null) 
                lobStorageExtension.append(columnStorageExtension);
            
        }

        //fingerprint columns
        for (int i = 0; i < totalFpColCount; i++) {
            if (i > 0) {
                stmt_buf.append(",");
            }
            stmt_buf.append("cd_fp" + (i + 1) + " NUMBER(10,0) NOT NULL");
        }

        //add auto calculated chemical terms columns
        CtColDefList ctColDefList = new CtColDefList();
        // Both definition lists go into one CtColDefList, the first with flag true and the second
        // with false. Each entry becomes a column, and toMap later saves the same set in the
        // options.
        ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCtsWcn(),
                true);
        ctColDefList.addDefListStrings(indexCreateInfo.getAutoCalcCts(), false);
        CtColDefList.CtColDef[] ctColDefArray = ctColDefList.toArray();

        for (int i = 0; i < ctColDefArray.length; i++) {
            CtColDefList.CtColDef ctColDef = ctColDefArray[i];
            stmt_buf.append(", ").append(ctColDef.getColName()).append(" ").
                    append(ctColDef.getColType());
        }
        //primary key constraint
        stmt_buf.append(", CONSTRAINT ")
                .append(JCartBasicSqlFunctions.oracleObjectBaseName(idxTblQName))
                .append("_jcp PRIMARY KEY ( cd_id, rid )");

        stmt_buf.append(")");

        // Clause order after the closing parenthesis is fixed: TABLESPACE, then STORAGE (...),
        // then the collected column storage clauses.
        if (indexCreateInfo.getTablespaceName() != null) {
            stmt_buf.append(" TABLESPACE ").
                    append(indexCreateInfo.getTablespaceName());

        }
        //add the storage close
        if (indexCreateInfo.getStorageClose() != null) {
            stmt_buf.append(" STORAGE (").
                    append(indexCreateInfo.getStorageClose() + ")");
        }
        stmt_buf.append(lobStorageExtension.toString());
        getMetaData().execDDLStatement(stmt_buf.toString());

        // The options record the values in effect after the fp_props overrides, so the saved
        // metadata matches the created columns.
        StructureTableOptionsCartridge options = new StructureTableOptionsCartridge(
                idxTblQName, tableType);
        options.setStandardizerConfig(indexCreateInfo.getStndzerConfig());
        options.setAbsoluteStereo(indexCreateInfo.isAbsoluteStereo());
        options.setTautomerDuplicateChecking(indexCreateInfo.
                isDuplicateSearchTautomer());
        options.setDuplicateFiltering(getIndexingInfo().isDuplicateFiltering());
        options.setChemTermColsConfig(ctColDefList.toMap());
        options.setStructuralKeyConfig(strucFpConfig);
        options.setFpNumberOfBonds(path_length);
        options.setFpNumberOfOnes(fp_bit);
        options.setFpNumberOfInts(fp_size);
        options.setStructureColumnType(getIndexingInfo().getStructureColumnType());
        options.setDuplicateExclusive(getIndexingInfo().isDuplicateFilteringExclusive());
        options.setHaltOnBadFormat(fixErrorHandlingMode());
        options.setIdxSubType(getIndexingInfo().getIndexSubType());
        return options;
    }

    /**
     * Only a null mode is replaced, with "y"; any other value passes through unchanged.
     */
    private String fixErrorHandlingMode() {
        String errorHandlingMode = getIndexingInfo().getErrorHandlingMode();
        if (errorHandlingMode == null) {
            //no mode given: default to "y"
            return "y";
        }
        return errorHandlingMode;
    }

    /**
     * Uses a new ConnectionHandler bound to the property table and to the session's connection. It
     * saves the creation properties, then resets the validity timestamp under the upper-cased
     * table name. Nothing is committed here; setUpSupportingTables commits its own connection
     * afterwards.
     */
    private void storeMetaData(final DbSession dbSession,
                               final String idxTblQName,
                               final StructureTableOptionsCartridge options) throws SQLException {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setPropertyTable(getIndexingInfo().getJcpropTableName());
        ch.setConnection(dbSession.getConnection());
        DbJccSupport.saveCreationProperties(ch, options);
        DatabaseProperties dbProp = new DatabaseProperties(ch, true);
        TableInfo.resetTableValidityTimestamp(dbProp, idxTblQName.toUpperCase());
    }

    /**
     * Creates the update log table first, then its sequence, both named from the index table name.
     */
    private void setUpUpdateLog(IndexCreateInfo indexCreateInfo,
                                String idxTblQName) throws Exception {
        createUpdateLogTable(idxTblQName, indexCreateInfo.getTablespaceName());
        IndexingSqlFunctions.createUpdateLogSequence(getMetaData(),
                idxTblQName);
    }

    /**
     * Builds schema.name, adds _partition when a partition is given, and ends with _JCX. Example:
     * schema S, name MOLIDX, partition P1 gives S.MOLIDX_P1_JCX; with no partition it gives
     * S.MOLIDX_JCX.
     */
    private String generateIdxTableQName(final DbSession dbSession,
                                         final String idxSchema,
                                         final String idxName,
                                         final String idxPartition)
            throws Exception {
        int indexNo = -1;
        String idxTblQName = idxSchema + "." + idxName;
        if (idxPartition != null) {
            idxTblQName += "_" + idxPartition;
        }
        idxTblQName += "_JCX";
        return idxTblQName;
    }

    /**
     * Runs the configuration text as a SQL query and collects one structure string per row. A null
     * or empty configuration returns an empty list, which adds no structural-key columns.
     */
    private List<String> createStructFpConfigList(final DbSession dbSession,
            final String structFpConfig)
            throws Exception {
        List<String> list = new ArrayList<String>();
        if (structFpConfig != null) {
            if (structFpConfig.length() != 0) {
                PreparedStatement ps = null;
                ps = dbSession.prepareStatement(structFpConfig);
                try {
                    ResultSet rset = ps.executeQuery();
                    try {
                        ResultSetMetaData metaData = rset.getMetaData();
                        StringBuffer errMsg = new StringBuffer(
                                "Bad structural fingerprint configuration statement: ");
                        // The column count is checked before any row is read, so a query with the
                        // wrong shape fails without reading data.
                        if (metaData.getColumnCount() != 1) {
                            errMsg.append(
                                    " must return exactly one column -- containing a structure");
                            throw new IllegalArgumentException(errMsg.toString());
                        }
                        while (rset.next()) {
                            InputData inputData =
                                    JCartBasicSqlFunctions.readInputData(rset,
                                            1);
                            // The first NULL structure aborts the whole list with an
                            // IllegalArgumentException; earlier rows are discarded.
                            if (inputData.isNull()) {
                                errMsg.append(
                                        "structure should be of dataype char, varchar,varchar2, lob or long and should not be NULL");
                                throw new IllegalArgumentException(errMsg.toString());
                            }
                            list.add(inputData.getAsString());
                        }
                    } finally {
                        // The result set is closed before the statement, and each is closed even
                        // when validation throws.
                        rset.close();
                    }
                } finally {
                    ps.close();
                }
            }
        }
        return list;
    }

    /**
     * Creates a table to store update information.
     *
     * @param idxTableQName The index table for which the update table should be
     * created.
     * @param tablespaceName the tablespace of the new table, or null
     * @throws java.lang.Exception
     */
    protected void createUpdateLogTable(final String idxTableQName,
            String tablespaceName)
            throws Exception {
        // The update log has an update_id primary key, a 120-character update_info and a
        // 32-character cache_id. Its name is derived from the index table name.
        String sql =
                "CREATE TABLE "
                + IndexingSqlFunctions.generateUpdateLogTableName(idxTableQName)
                + " (update_id number(10) primary key, update_info varchar2("
                + 120 + "), "
                + "cache_id"
                + " varchar2(" + 32 + "))";
        if (tablespaceName != null) {
            sql += " TABLESPACE " + tablespaceName;
        }
        getMetaData().execDDLStatement(sql);

    }

    protected String createIndexErrorTableMaybe(Connection connection) throws Exception {
        return IndexErrorTableSupport.createIndexErrorTableMaybe(connection,
                getIndexingInfo(), false);
    }

    /**
     * SQL tracing is switched on only while rows are loaded, and the finally block switches it off
     * even if loading fails.
     */
    protected void buildIndex(final ConnectionHandler ch)
            throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("BEGIN");
        }

        /*
         * Populate index table.
         */
        JccConnectionManager.setSqlTrace(ch.getConnection(), true);
        try {
            buildIndexConcurrently(ch);
        } finally {
            JccConnectionManager.setSqlTrace(ch.getConnection(), false);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("END");
        }
    }

    /**
     * Builds one error handler, an optional cache loader and a queue processor, then picks a
     * thread count. The ConcurrentIndexBuilder override decides which indexer each request gets.
     * Afterwards the cache is flushed, deferred errors are raised, and the sequence is created
     * from the counter.
     */
    private void buildIndexConcurrently(ConnectionHandler ch) throws Exception {
        final IndexingErrorHandler indexingErrorHandler = new IndexingErrorHandlerImpl(getIndexingInfo());
        IndexingCacheLoader indexingCacheLoader = getIndexingCacheLoader();

        IndexDataQueueProcessor rdqProcessor = new IndexDataQueueProcessor(getIndexingInfo(),
                cdIdCounter, indexingErrorHandler, indexingCacheLoader);

        // Indexing runs on nodes only when RMI distribution and node indexing are both enabled.
        final boolean distributed = AdminProperties.isDistributedWithRmi() &&
                DistributedParameters.INSTANCE.isIndexingOnNodes();
        final List<IndexingNode> threadNodeList;
        final int threadCount;
        if (distributed) {
            // One list entry is added for each indexing thread a node allows. Example: node A
            // allowing 2 and node B allowing 3 gives [A, A, B, B, B] and a threadCount of 5.
            threadNodeList = new ArrayList<IndexingNode>();
            for (IndexingNode searchNode : SearchCloud.getIndexingNodes()) {
                int indexingThreadsPerCallOnNode = searchNode.getNodeAdmin().getIndexingThreadsPerCall();
                for (int i = 0; i < indexingThreadsPerCallOnNode; i++) {
                    threadNodeList.add(searchNode);
                }
            }
            threadCount = threadNodeList.size();
        }
        else {
            threadNodeList = null;
            threadCount = getIndexingInfo().getThreadCount();
        }
        ConcurrentIndexBuilder ciBuilder = new ConcurrentIndexBuilder(
                threadCount) {

            @Override
            protected StructureIndexer createStructIndexer() throws Exception {
                StructureIndexer structHandler = null;
                // Index subtype 1 is checked before distribution, so it always uses
                // ExtFpColumnIndexer, writing through its own IndexDataInserter.
                if (getIndexingInfo().getIndexSubType() == 1) {
                    structHandler = new ExtFpColumnIndexer(getIndexingInfo(),
                            new IndexDataInserter(getIndexingInfo(), cdIdCounter,
                            indexingErrorHandler, indexingCacheLoader), indexingErrorHandler);
                } else if (distributed) {
                    IndexingNode indexingNode;
                    // Indexers may be created from several threads, so the list is locked. Each
                    // call consumes the head entry, which hands out node slots one per indexer.
                    synchronized (threadNodeList) {
                        indexingNode = threadNodeList.remove(0);
                    }
                    boolean distributedUseConnection = AdminProperties.isDistributedWithRmi() &&
                            DistributedParameters.INSTANCE.isIndexingUseConnection();
                    // Any duplicate filtering or tautomer duplicate check turns off the
                    // direct-connection path, so entries go through a consumer built by
                    // createIndexDataConsumer.
                    if (getIndexingInfo().isDuplicateFiltering() || getIndexingInfo().
                            isDuplicateSearchTautomer() || getIndexingInfo().isDuplicateFilteringExclusive()) {
                        distributedUseConnection = false;
                    }
                    if (distributedUseConnection) {
                        structHandler = new DistributedIndexDataInserter(indexingNode,
                                getIndexingInfo(), indexingErrorHandler, indexingCacheLoader,
                                cdIdCounter);
                    } else {
                        structHandler = new DistributedIndexDataProducer(indexingNode,
                                getIndexingInfo(), createIndexDataConsumer(rdqProcessor,
                                indexingErrorHandler, indexingCacheLoader),
                                indexingErrorHandler, indexingCacheLoader != null);
                    }
                } else {
                    structHandler = new SimpleIndexDataProducer(getIndexingInfo(),
                            createIndexDataConsumer(rdqProcessor, indexingErrorHandler,
                            indexingCacheLoader), indexingErrorHandler);
                }
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Returning " + structHandler.getClass().getName());
                }
                return structHandler;
            }
        };
        // The queue processor is passed only when it actually has a queue; otherwise null is
        // passed and producers write directly.
        ciBuilder.build(ch, getSqlForStructures(), (rdqProcessor.getIndexDataQueue() == null) ? null :
                rdqProcessor, getIndexingInfo());
        if (indexingCacheLoader != null) {
            //must be the last after all threads are done
            indexingCacheLoader.flush();
        }
        // Deferred errors are raised only after all threads finish and the cache is flushed. The
        // sequence is created only when that check does not throw.
        indexingErrorHandler.checkDeferredErrors();
        recreateSequence();

    }

    /**
     * With no queue, each call returns a new IndexDataInserter sharing the counter, error handler
     * and cache loader. With a queue, consume just puts the entry on the processor's queue and
     * close does nothing, because the processor does the writing.
     */
    protected IndexDataConsumer createIndexDataConsumer(final IndexDataQueueProcessor rdqProcessor,
            final IndexingErrorHandler indexingErrorHandler,
            final IndexingCacheLoader indexingCacheLoader) throws
            Exception {
        IndexDataConsumer indexDataConsumer;
        if (rdqProcessor.getIndexDataQueue() == null) {
            indexDataConsumer = new IndexDataInserter(getIndexingInfo(), cdIdCounter,
                    indexingErrorHandler, indexingCacheLoader);
        } else {
            indexDataConsumer = new IndexDataConsumer() {
                public void consume(IndexEntry indexData) throws Exception {
                    rdqProcessor.getIndexDataQueue().put(indexData);

                }

                public void close() throws SQLException {
                }
            };
        }
        return indexDataConsumer;
    }

    protected void recreateSequence() throws Exception {
        //recreate the sequence
        beforeRecreation = false;        
        // The sequence is named after the index table name with _SQ and starts one past the loaded
        // count. Example: a counter at 1000 becomes 1001, which is both the start value and the
        // new counter value.
        String createSequenceString = OracleColumnSettings.INSTANCE.createSequenceString(getIndexingInfo().getIndexTableQName() +
                "_" +
                "SQ",
                String.valueOf(cdIdCounter.incrementAndGet()));
        getMetaData().execDDLStatement(createSequenceString);
    }

    public int getTotalWork() throws Exception {
        // Total work is the index size reported by the superclass, and getSofar is compared
        // against it.
        return getIndexSize();
    }

    public int getSofar() {
        // Example: after 1000 entries the counter is 1000. recreateSequence raises it to 1001, so
        // the subtraction still reports 1000.
        if (beforeRecreation) {
            return getCounter();
        } else {
            return getCounter() - 1; //recreateSequence incremented the counter once more
        }
    }

    public String getOpName() {
        return "Creating index " + getIndexingInfo().getIndexName();
    }

    protected final int getCounter() {
        return cdIdCounter.get();
    }

    protected boolean isLoadCacheAvailable() {
        // Depends on the create request asking for the cache to be loaded.
        return getIndexCreateInfo().isLoadCache();
    }

    /**
     * Returns null when no cache load was requested. buildIndexConcurrently then skips the flush,
     * and distributed producers get false for their cache flag. The distributed loader is chosen
     * whenever distribution is enabled, even if indexing itself runs locally.
     */
    protected IndexingCacheLoader getIndexingCacheLoader() throws Exception {
        if (isLoadCacheAvailable()) {
            if (AdminProperties.isDistributedEnabled()) {
                return new DistributedIndexingCacheLoader(getCh(), getIndexingInfo());
            } else {
                return new SimpleIndexingCacheLoader(getCh(), getIndexingInfo());
            }
        }
        return null;
    }
}
