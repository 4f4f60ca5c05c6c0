package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>JccCoreIndexDescriptor describes a JChem Cartridge core index (JCC Index). 
 * It collects and caches information
 * about a JCC Index:</p>
 * <ul>
 * <li>name(s) of database objects related to the index (index, index table, 
 * property table, base table, column);</li>
 * <li>value of some index-related properties.</li>
 * </ul>
 */
final class JccCoreIndexDescriptor {
    
    private static final JCartLogger logger = 
        JCartLogger.getLogger(JccCoreIndexDescriptor.class);
        
    // for caching purposes, information about index is collected in this private object
    private class IndexInfo {        
        private String indexSchemaName;
        private String indexName;
        private String indexPartitionName;
        private String jcptName;
        private boolean isJChemTable;
        private String idxTableQName;
        private String idxTableName;
        private String validityTimestamp;

        // clears the cached index data
        public void reset() {
            this.jcptName = null;       
            this.isJChemTable = false;
            this.indexSchemaName = null;
            this.indexName = null;
            this.indexPartitionName = null;
            this.validityTimestamp = null;
        }
    }  
    
    private class BaseTableInfo {
        private String baseTableSchema;
        private String baseTableName;
        private String colName;

        public BaseTableInfo(String baseTableSchema, String baseTableName,
                             String colName)
        {
            this.baseTableSchema = baseTableSchema;
            this.baseTableName = baseTableName;
            this.colName = colName;
        }

        /**
         * Resets all fields
         */
        public void reset()
        {
            this.baseTableSchema = null;
            this.baseTableName = null;
            this.colName = null;
        }
    }
    
    private IndexInfo indexInfo = new IndexInfo();
    private BaseTableInfo baseTableInfo;
    
    /* data sources and bridges: */
    private DbSession dbSession;
    private JcMetaDataFunctions metaData;

    /**
     * 
     * @param dbSession The session to access the database. Must not be null.
     * @param indexSchemaName Schema name of the index. null value means the current real user.
     * @param indexName The index name. Required.
     * @param indexPartitionName Partition name of the index. NULL value means that this is not a 
     * partitioned index.
     * @throws SQLException
     * @throws NoSuchJccIndexException If no index table is found for the index.
     */
    JccCoreIndexDescriptor(
            DbSession dbSession,
            String indexSchemaName, 
            String indexName, 
            String indexPartitionName)
        throws SQLException, NoSuchJccIndexException
    {
        if (dbSession == null) {
            throw new IllegalArgumentException("dbSession must not be null");
        }
        if (indexName == null) {
            // indexInfo is not filled yet, so the schema part of this message is always null.
            throw new IllegalArgumentException("Index name is not set: " + getIndexSchemaName());
        }
        this.dbSession = dbSession;
        this.metaData = new JcMetaDataFunctions(dbSession);
        this.indexInfo.indexSchemaName = indexSchemaName;
        this.indexInfo.indexName = indexName;
        this.indexInfo.indexPartitionName = indexPartitionName;
        
        // The fields set just above are overwritten by initByIndexName with normalized (upper
        // case) values.
        initByIndexName(dbSession, indexSchemaName, indexName, indexPartitionName);
    }
    
    private void initByIndexName(
            DbSession dbSession,
            String idxSchema, 
            String idxName, 
            String idxPartition) 
        throws SQLException, NoSuchJccIndexException
    {
        
        // A null schema means the current real user. Both forms are upper cased before the
        // dictionary lookups that follow.
        if (idxSchema == null) {
            this.indexInfo.indexSchemaName = dbSession.getRealUser().toUpperCase();
        } else {
            this.indexInfo.indexSchemaName = idxSchema.toUpperCase();
        }
        
        if (idxName == null) {
            throw new IllegalArgumentException("Index name is not set: " + getIndexSchemaName());
        } else {
            this.indexInfo.indexName = idxName.toUpperCase();
        }
        
        this.indexInfo.indexPartitionName = idxPartition;

        this.indexInfo.idxTableQName = metaData.getIdxTableQName(getIndexSchemaName(),
                getIndexName(), idxPartition, false);
        // A null result from the regular lookup is taken to mean the index is built on a JChem
        // table, so a second lookup for that case is tried.
        indexInfo.isJChemTable = getIdxTableQName() == null;
        if (indexInfo.isJChemTable) {
            indexInfo.idxTableQName = 
                metaData.getIdxTableQNameForJcTable(indexInfo.indexSchemaName, 
                        indexInfo.indexName,
                        idxPartition);
        }
        
        // Both lookups found nothing, so the name does not refer to a JChem Cartridge index.
        if (getIdxTableQName() == null) {
            throw new NoSuchJccIndexException("Invalid index name: " + getIndexSchemaName() + "." + getIndexName());
        }
        this.indexInfo.idxTableQName = this.indexInfo.idxTableQName.toUpperCase();
        
        // With no dot, dotPos is -1 and the whole qualified name becomes the table name. For
        // example, "S.T" gives "T".
        int dotPos = getIdxTableQName().indexOf('.');
        indexInfo.idxTableName = getIdxTableQName().substring(dotPos + 1);
        
        indexInfo.jcptName = metaData.getPropertyTableName(getIndexSchemaName(), getIndexName(), idxPartition);
        // A missing property table is diagnosed through the index status. checkIdxStatus throws if
        // the index is not found or any status is not VALID. If all statuses are VALID,
        // initialization continues with a null jcptName.
        if (getJcptName() == null) {
            if (logger.isWarningEnabled()) {
                // The raw arguments are logged, before upper casing, with the partition possibly
                // null.
                logger.warning("jcptName=null for " + idxSchema + "." + idxName + "." + idxPartition + " (" + getIdxTableQName() + ")");
            }
            checkIdxStatus(getIndexSchemaName(), getIndexName());
        }

        // Read once and cached. reset() clears it without reloading.
        indexInfo.validityTimestamp = metaData.getJChemPropertyForIndex(getJcptName(),
                                          getIdxTableQName(), isJChemTable(), 
                                          "validityTimestamp"); 
    }
    
    JccCoreIndexDescriptor(
            DbSession dbSession, String jchemTableName, String jcptName) 
        throws SQLException
    {
        this.dbSession = dbSession;
        this.metaData = new JcMetaDataFunctions(dbSession);
        initByJChemTableName(dbSession, jchemTableName, jcptName);
    }
    
    private void initByJChemTableName(DbSession dbSession, String jchemTableName, 
                                      String jcptName) throws SQLException
    {
        String baseTableSchema;
        // "SCHEMA.TABLE" is split at the first dot. Without a dot the real user is the schema.
        // Unlike the index name path, no upper casing is done here.
        int dotPos = jchemTableName.indexOf('.');
        if (dotPos == -1) {
            baseTableSchema = dbSession.getRealUser();
        } else {
            baseTableSchema = jchemTableName.substring(0, dotPos);
            jchemTableName =  jchemTableName.substring(dotPos+1);
        }
        String baseTableName = jchemTableName;
        String indexedColName = IndexTableStruct.STRUCTURE_COLUMN_NAME_JCHEMTABLE.toUpperCase();
        // In this path the base table information is known up front, so getBaseTableInfo never
        // queries the dictionary.
        baseTableInfo = new BaseTableInfo(baseTableSchema, baseTableName, indexedColName);
        
        indexInfo.isJChemTable = true;
        // Null and empty names both fall back to the default property table "JChemProperties".
        if ((jcptName == null) || jcptName.equals("")) {
            indexInfo.jcptName = "JChemProperties";
        } else {
            indexInfo.jcptName = jcptName;
        }        
        // For JChem tables the qualified name is the JChem table itself. idxTableName stays unset
        // on this path.
        indexInfo.idxTableQName = baseTableSchema + '.' + jchemTableName;

        indexInfo.validityTimestamp = metaData.getJChemPropertyForIndex(getJcptName(),
                                          getIdxTableQName(), isJChemTable(), 
                                          "validityTimestamp"); 
    }
    
    private void checkIdxStatus(String idxSchema, String idxName) throws SQLException
    {
        // This array drives both the select list and the check order. The first status that is not
        // VALID determines the exception text.
        String[] stati = new String[] { "status", "domidx_status", "domidx_opstatus" };

        StringBuffer buffer = new StringBuffer("select ");
        for (int i = 0; i < stati.length; i ++){
            String statusName = stati[i];
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(statusName);
        }
        buffer.append(" from all_indexes ");
        // Only indexes of the JC_IDXTYPE index type owned by the JChem Cartridge owner are
        // matched.
        buffer.append("where ityp_owner = ? and ityp_name = 'JC_IDXTYPE' ");
        buffer.append("and owner = ? and index_name = ?");
        PreparedStatement pstmt = 
            dbSession.prepareStatement(buffer.toString());
        try {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, dbSession.getJccOwner());
            // Schema and name are bound as passed by the caller, not upper cased.
            pstmt.setString(paramIdx++, idxSchema);
            pstmt.setString(paramIdx++, idxName);
            ResultSet rs = pstmt.executeQuery();
            try {
                if (rs.next()) {
                    for (int i = 0; i < stati.length; i ++){
                        String statusName = stati[i];
                        String statusValue = checkStatus(rs, statusName);
                        if (statusValue != null) {
                            throw new RuntimeException(statusName + " is " + statusValue + " for " + idxSchema + "." + idxName); 
                        }
                    }
                } else {
                    throw new IllegalArgumentException("No such index: " + idxSchema + "." + idxName);
                }
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }
    
    private String checkStatus(ResultSet rs, String statusName) throws SQLException
    {
        // A null status is reported as "NULL", so it fails the check just like any value other
        // than VALID.
        String status = rs.getString(statusName);
        if (status == null) {
            return "NULL";
        } else if (status.equals("VALID")) {
            return null;
        } else {
            return status;
        }
    }

    /**
     * Returns the index schema name.
     * 
     * @return Schema name of the JC index.
     */
    public String getIndexSchemaName() {
        return indexInfo.indexSchemaName;
    }
    
    /**
     * Returns the index name.
     * 
     * @return Name of the JC index.
     */
    public String getIndexName() {
        return indexInfo.indexName;
    }
    
    /**
     * Returns the name of the index partition.
     * 
     * @return Name of the index partition, or NULL if the index is not partitioned.
     */
    public String getIndexPartitionName()
    {
        return indexInfo.indexPartitionName;
    }

    /**
     * Returns the name of the JC property table.
     * 
     * @return Name of the JC property table.
     */
    public String getJcptName() {
        return this.indexInfo.jcptName;
    }
    
    /**
     * Returns TRUE if the index was created in a jchem table.
     * 
     * @return return TRUE if the index was created in a jchem table.
     */
    public boolean isJChemTable() {
        return indexInfo.isJChemTable;
    }
       
    /**
     * Returns the name of the index table.
     * 
     * @return Name of the index table in the following form: <b>&lt;owner&gt;.&lt;tablename&gt;</b>.
     */
    public String getIdxTableQName() {
        return this.indexInfo.idxTableQName;
    }
    
    /**
     * Returns the name of the index table only without the owner.
     * 
     * @return Name of the index table without the owner.
     */    
    public String getIdxTableName() {
        return this.indexInfo.idxTableName;
    }
    
    /**
     * Resets all fields which are based on data read from the database.
     */
    public void reset() {
        indexInfo.reset();
        // baseTableInfo is null until first requested on the index name path.
        BaseTableInfo i = baseTableInfo;
        if (i != null) {
            i.reset();
        }
    }
    
    public String getValidityTimestamp() {
        return indexInfo.validityTimestamp;
    }
    
    public String getColName()
    {
        return getBaseTableInfo().colName;
    }
    
    public String getBaseTableName() {
        return getBaseTableInfo().baseTableName;
    }
    
    public String getBaseTableSchema() {
        return getBaseTableInfo().baseTableSchema;
    }
    
    private BaseTableInfo getBaseTableInfo() {
        // Loaded lazily from the dictionary on first use and then cached until reset.
        if (baseTableInfo == null) {
            try {                
                if (getIndexSchemaName() == null || getIndexName() == null) {
                    throw new IllegalStateException("baseTableSchema and indexSchemaName and indexName are all null");
                }
                String [] baseTableSchemaAndName = metaData.getBaseTableSchemaAndName(getIndexSchemaName(), getIndexName());
                baseTableInfo = new BaseTableInfo(baseTableSchemaAndName[0], baseTableSchemaAndName[1], metaData.getIndexedColName(getIndexSchemaName(), getIndexName()));   
            } catch (IllegalStateException ise) {
                // Rethrown unchanged so it is not wrapped below.
                throw ise;
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error(e);
                }
                // Other failures are logged and rethrown unchecked. Only the message of the
                // original exception is kept.
                throw new RuntimeException(e.getMessage());
            }        
        }
        return baseTableInfo;
    }
    
    public DbSession getDbSession()
    {
        return this.dbSession;
    }
    
}
