package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.IndexTableStruct;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Transfer Object for carrying the information about a table operation through
 * the RMI boundary.
 */
public class TableOpInfo implements Serializable {

    /** The schema of the base table as seen in the dictionary. */
    private String baseSchemaName;
    /** The name of the base table as seen in the dictionary. */
    private String baseTableName;
    /** The schema of the index table as seen in the dictionary. */
    private String indexSchemaName;
    /** The name of the index is as seen in the dictionary. */
    private String indexName;
    /** The name of the index partition (if exists) */
    private String indexPartition;
    /** Fully qualified name of the index table. */
    private String indexTableQName;
    /** The subtype of the index. */
    private int indexSubType;
    /**
     * Name of the corresponding jcprop table
     */
    private String jcpropTableName;
    /**
     * The column of the base table with the structure stored
     */
    private String indexedColumn;
    /**
     * Selects the structure column name and the shape of the distributed table info.
     */
    private boolean jchemTable;
    /**
     * Information about the user requesting the operation.
     */
    private SessionInfo sessionInfo;
    
    /** An assigned operation id given by the user (where applicable) */
    private String userAssignedId;
    private int threadCount;
    private int structureColumnType;
    private int tableType;

    public TableOpInfo() {
    }

    /**
     * Copies everything from the descriptor at construction time, so later changes to the
     * descriptor are not reflected. The descriptor must not be null.
     */
    public TableOpInfo(JccIndexDescriptor idesc, SessionInfo sessionInfo, String userAssignedId, int threadCount) throws SQLException {
        this.baseSchemaName = idesc.getBaseTableSchema();
        this.baseTableName = idesc.getBaseTableName();
        this.indexSchemaName = idesc.getIndexSchemaName();
        this.indexName = idesc.getIndexName();
        this.indexPartition = idesc.getIndexPartitionName();
        this.jchemTable = idesc.isJChemTable();
        this.indexedColumn = idesc.getColName();
        this.indexTableQName = idesc.getIdxTableQName();
        this.indexSubType = idesc.getIdxSubType();
        this.jcpropTableName = idesc.getJcptName();
        this.setSessionInfo(sessionInfo);
        this.userAssignedId = userAssignedId;
        this.threadCount = threadCount;
        this.structureColumnType = idesc.getStructureColumnType();
        this.tableType = idesc.getTableType();
    }

    /**
     * Copy constructor. The session info is shared, not copied, so both objects see changes made
     * to it.
     */
    public TableOpInfo(TableOpInfo tableOpInfo) {
        this.baseSchemaName = tableOpInfo.baseSchemaName;
        this.baseTableName = tableOpInfo.baseTableName;
        this.indexSchemaName = tableOpInfo.indexSchemaName;
        this.indexName = tableOpInfo.indexName;
        this.indexPartition = tableOpInfo.indexPartition;
        this.jchemTable = tableOpInfo.jchemTable;
        this.indexedColumn = tableOpInfo.indexedColumn;
        this.indexTableQName = tableOpInfo.getIndexTableQName();
        this.indexSubType = tableOpInfo.indexSubType;
        this.jcpropTableName = tableOpInfo.jcpropTableName;
        this.setSessionInfo(tableOpInfo.sessionInfo);
        this.userAssignedId = tableOpInfo.userAssignedId;
        this.threadCount = tableOpInfo.threadCount;
        this.structureColumnType = tableOpInfo.structureColumnType;
        this.tableType = tableOpInfo.tableType;
    }

    
    /**
     * Builds the object without a descriptor. The jchemTable flag is not taken here and stays
     * false.
     */
    protected TableOpInfo(String baseSchema, String baseTable, 
            String indexSchema, String indexNameParam, String indexPartitionParam, 
            String indexedColumnName, String indexTblName, int idxSubType, String jcpropTable, 
            SessionInfo sessionInfo, String userAssignedId, int threadCount, int structureColumnType, int tableType) {
        super();
        this.baseSchemaName = baseSchema;
        this.baseTableName = baseTable;
        this.indexSchemaName = indexSchema;
        this.indexName = indexNameParam;
        this.indexPartition = indexPartitionParam;
        this.indexedColumn = indexedColumnName;
        this.indexTableQName = indexTblName;
        this.indexSubType = idxSubType;
        this.jcpropTableName = jcpropTable;
        this.sessionInfo = sessionInfo;
        this.userAssignedId = userAssignedId;
        this.threadCount = threadCount;
        this.structureColumnType = structureColumnType;
        this.tableType = tableType;
    }

    /**
     * Gets the schema of the base table as seen in the dictionary.
     */
    public String getBaseSchemaName() {
        return baseSchemaName;
    }

    public void setBaseSchemaName(String baseSchemaName) {
        this.baseSchemaName = baseSchemaName;
    }

    /**
     * Gets the name of the base table as seen in the dictionary.
     */
    public String getBaseTableName() {
        return baseTableName;
    }

    public void setBaseTableName(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    /**
     * Gets the schema of the index table as seen in the dictionary.
     */
    public String getIndexSchemaName() {
        return indexSchemaName;
    }

    public void setIndexSchemaName(String indexSchemaName) {
        this.indexSchemaName = indexSchemaName;
    }

    /**
     * Gets the name of the index as seen in the dictionary.
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * Sets the name of the index as seen in the dictionary.
     */
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * Gets the fully qualified name of the base table.
     */
    public String getTableQName() {
        // With a null schema the name is unqualified, e.g. "T" instead of "S.T"; a null table name
        // gives the text "null".
        return (baseSchemaName == null ? "" : baseSchemaName + ".") + baseTableName;
    }

    /**
     * Gets the fully qualified name of the index table.
     */
    public String getIndexTableQName() {
        return indexTableQName;
    }
    
    public void setIndexTableQName(String indexTableName) {
        this.indexTableQName = indexTableName;
    }

    /**
     * Gets the subtype of the index.
     */
    public int getIndexSubType() {
        return indexSubType;
    }

    public void setIndexSubType(int indexSubType) {
        this.indexSubType = indexSubType;
    }
    
    /**
     * Gets the name of the corresponding jcprop table
     */
    public String getJcpropTableName() {
        return jcpropTableName;
    }

    public void setJcpropTableName(String jcpropTableName) {
        this.jcpropTableName = jcpropTableName;
    }

    /**
     * Gets the information about the databse user and connection
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    /**
     * Gets the name of the index partition
     */
    public synchronized String getIndexPartition() {
        return indexPartition;
    }

    public void setIndexPartition(String indexPartition) {
        this.indexPartition = indexPartition;
    }

    /**
     * Whether the base table is a JChem table.
     */
    public boolean isJchemTable() {
        return jchemTable;
    }

    public void setJchemTable(boolean jchemTable) {
        this.jchemTable = jchemTable;
    }

    public String getIndexedColumn() {
        return indexedColumn;
    }
    
    public void setIndexedColumn(String indexedColumn) {
        this.indexedColumn = indexedColumn;
    }
    
    public String getUserAssignedId() {
        return userAssignedId;
    }
    
    public int getThreadCount() {
        return threadCount;
    }
    
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
    
    public int getStructureColumnType() {
        return structureColumnType;
    }
    
    public int getTableType() {
        return tableType;
    }
    
    /**
     * Depends only on whether the base table is a JChem table.
     */
    public String getStructureColumnName() {
        return IndexTableStruct.getStructureColumnName(jchemTable);
    }
    
    public String getValidityColumnName() {
        return "cd_invalid";
    }
    
    public String toString() {
        return "TableOpInfo["
                + "baseSchemaName=" + baseSchemaName
                + ", baseTableName=" + baseTableName
                + ", indexSchemaName=" + indexSchemaName
                + ", indexName=" + indexName
                + ", indexPartition=" + indexPartition
                + ", indexTableQName=" + indexTableQName
                + ", indexSubType=" + indexSubType
                + ", jcpropTableName=" + jcpropTableName
                + ", indexedColumn=" + indexedColumn
                + ", jchemTable=" + jchemTable
                + ", userInfo=" + sessionInfo
                + ", structureColumnType=" + structureColumnType
                + ", tableType=" + tableType
                + "]";
    }

    /**
     * Only the index schema and index name take part, matching equals; null names are skipped
     * rather than hashed. This hash is case-sensitive while equals ignores case, so two names
     * differing only in case can be equal yet hash differently, which matters in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (indexSchemaName != null) {
            result = prime * result + indexSchemaName.hashCode();
        }
        if (indexName != null) {
            result = prime * result + indexName.hashCode();
        }
        
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The cast throws ClassCastException for an object that is not a TableOpInfo. A null index
        // schema or index name on this object throws NullPointerException. Subclasses compare
        // equal whenever they have the same index.
        TableOpInfo other = (TableOpInfo) obj;
        return indexSchemaName.equalsIgnoreCase(other.indexSchemaName) 
                && indexName.equalsIgnoreCase(other.indexName);
    }

    /**
     * A JChem table is described by its base table name alone. Any other table is described by the
     * index table, the base table and the indexed column.
     */
    public DistributedTableInfo getDistributedTableInfo() {
        if (isJchemTable()) {
            return new DistributedTableInfo(getTableQName());
        } else {
            return new DistributedTableInfo(getIndexTableQName(), getTableQName(), getIndexedColumn());
        }
    }

}
