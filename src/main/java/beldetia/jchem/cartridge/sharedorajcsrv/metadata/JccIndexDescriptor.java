package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.SharedTableTypeConstants;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.MetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Container and query class for metadata of a JChem cartridge index.
 */
public class JccIndexDescriptor extends JccDefaultProperties {

    private static final JCartLogger logger =
        JCartLogger.getLogger(JccIndexDescriptor.class);

    /**
     * Server-side cache keyed by "jchemTableName.jcptName"; filled only by getCachedOrNew and
     * emptied only by clearCache. Access is not synchronized.
     */
    private static final Map<String, JccIndexDescriptor> byTableName = new HashMap<String, JccIndexDescriptor>();
    /**
     * Server-side cache keyed by "idxSchema.idxName.idxPartition"; a null partition becomes the
     * text "null" in the key, so each partition and the whole index get separate entries.
     */
    private static final Map<String, JccIndexDescriptor> byIndexName = new HashMap<String, JccIndexDescriptor>();


    private JccCoreIndexDescriptor coreDescriptor;

    /**
     * For avoiding multiple initialization of this member in several methods.
     */
    private RmiDirectory rmiDirectory;
    /**
     * Null means not yet fetched; filled on first call to getIdxCompatibility and cleared by
     * reset.
     */
    private Integer idxCompatibility;
    /**
     * Type of the index.
     */
    private int idxSubType;
    /**
     * (JChem property name -> chemical terms column name) map of this index.
     */
    private Map<String, String> chemTermsMap;

    /**
     * Lazily loaded table type of the index.
     */
    private Integer idxTableType;

    /**
     * Null means not yet fetched; a value of 0 returned for missing privileges is never stored
     * here, so that query is repeated on every call.
     */
    private Integer structureColumnType;

    private boolean duplicateFiltering;
    private boolean duplicateFilteringExclusive;
    private String obsoleteErrorHandlingMode;
    private String indexErrorHandlingMode;
    private String errorTableName;
    // ---------- constructors and factory methods -----------------------

    private JccIndexDescriptor(JccCoreIndexDescriptor coreDescriptor)
    throws SQLException, NoSuchJccIndexException {
        super(coreDescriptor.getDbSession());
        this.coreDescriptor = coreDescriptor;
        this.rmiDirectory = RmiDirectory.instance(dbSession);
        // Loads the index properties once, through metaData, right after the core descriptor and
        // RMI directory are set.
        initMore();
    }

    /**
     * Constructs a descriptor object for a JChem index on a (normal) table.
     * TODO: deprecate?
     */
    public JccIndexDescriptor(DbSession dbSession, TableOpInfo tableInfo)
    throws SQLException, NoSuchJccIndexException {
        this(new JccCoreIndexDescriptor(
                dbSession, tableInfo.getIndexSchemaName(),  
                tableInfo.getIndexName(), tableInfo.getIndexPartition()));
        // The private constructor already ran initMore, so this repeats every property lookup; the
        // second result overwrites the first.
        initMore();
    }

    /**
     * Reads sub type, duplicate filtering flags and error handling settings from the jcpt
     * properties. The boolean flags default to false when the property is absent; the string
     * settings stay null.
     */
    private void initMore()
    throws SQLException, NoSuchJccIndexException {
        idxSubType = metaData.getIdxSubType(getJcptName(), getIdxTableQName(), isJChemTable());
        duplicateFiltering = metaData.getJChemPropertyAsBoolean(getJcptName(), 
                getIdxTableQName(), isJChemTable(), 
                "duplicateFiltering", false); // TODO: defaults
        duplicateFilteringExclusive = metaData.getJChemPropertyAsBoolean(
                getJcptName(), getIdxTableQName(), isJChemTable(), 
                "exclusiveDuplicateFiltering", false);
        indexErrorHandlingMode = metaData.getJChemPropertyForIndex(getJcptName(), 
                getIdxTableQName(), isJChemTable(), "indexErrorHandling");
        obsoleteErrorHandlingMode = metaData.getJChemPropertyForIndex(getJcptName(), 
                getIdxTableQName(), isJChemTable(), "haltOnBadFormat");
        errorTableName = metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(),
                isJChemTable(), "errorTableName");
    }

    // -----------------------------------------------------------------
    //      methods for data precaching
    // -----------------------------------------------------------------

    public void reset() {
        // Clears both the core descriptor and every lazily loaded value, so later getters query
        // the database again. idxSubType is not cleared; it is reloaded with the fields below.
        // These fields are loaded only by initMore, so they are loaded again here, while the core
        // descriptor still names the property table; if that fails they are false or null until
        // the object is rebuilt.
        try {
            initMore();
        } catch (Exception e) {
            duplicateFiltering = false;
            duplicateFilteringExclusive = false;
            indexErrorHandlingMode = null;
            obsoleteErrorHandlingMode = null;
            errorTableName = null;
        }
        coreDescriptor.reset();
        absoluteStereo = null;
        standardizerConfig = "UNINITIALIZED_STRING";
        this.mdMetaData = UNINITIALIZED_MDDATA;
        fingerPrintProps = null;

        idxTableType = null;
        idxCompatibility = null;
        if ( chemTermsMap != null ) {
            chemTermsMap.clear();
            chemTermsMap = null;
        }
        structureColumnType = null;
    }

    // ----------------------------------------------------------------
    //          getters
    // -----------------------------------------------------------------

    public String getValidityTimestamp() {
        return coreDescriptor.getValidityTimestamp();
    }

    public String getIndexSchemaName() {
        return coreDescriptor.getIndexSchemaName();
    }

    public String getIndexName() {
        return coreDescriptor.getIndexName();
    }

    public String getIndexPartitionName() {
        return coreDescriptor.getIndexPartitionName();
    }

    public String getIdxTableQName() {
        return coreDescriptor.getIdxTableQName();
    }

    public String getIdxTableName() { // TODO: method costs?
        return coreDescriptor.getIdxTableName();
    }

    public String getColName() { // TODO: method costs?
        return coreDescriptor.getColName();
    }

    public String getJcptName() {
        return coreDescriptor.getJcptName();
    }

    /**
     * @return the sub type of the index, loaded at construction time.
     */
    public int getIdxSubType() {
       return idxSubType;
    }

    public boolean isJChemTable() {
        return coreDescriptor.isJChemTable();
    }
    
    public String getErrorTableName() {
        return errorTableName;
    }
    
    public String getDefaultErrorTableName() {
        return IndexingInfo.getDefaultIdxErrorTableName(getDbSession(),
            getIndexSchemaName(), getIndexName(), getIndexPartitionName());
    }

    public int getTableType()
    throws SQLException {
        // Fetched once and cached; reset sets it back to null.
        if ( idxTableType == null ) {
            idxTableType = new Integer(
                metaData.getTableType(getJcptName(), getIdxTableQName(), isJChemTable()));
        }
        return idxTableType.intValue();
    }

    public int getIdxCompatibility()
    throws Exception {
        if ( idxCompatibility == null ) {
                // This local shadows the metaData field; here the remote MetaData server from the
                // RMI directory is used, not the local metadata functions.
                MetaData metaData =
                    (MetaData) rmiDirectory.getServer("MetaData");
            idxCompatibility = new Integer(
                metaData.idxCompatibility(createTableOpInfo(), isJChemTable()));
        }
        return idxCompatibility.intValue();
    }

    /**
     * @return the value of standardizerConfig property for this index,
     * or null if it doesn't exist in the jcpt table.
     */
    protected String initStandardizerConfig()
    throws Exception {
        final String propertyName = "standardizerConfig";
        return metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(), 
                isJChemTable(), "standardizerConfig");
    }

    protected String initJChemProperty(String name)
    throws Exception {
        return metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(), 
                isJChemTable(), name);
    }

    protected Boolean initProtectTautomerChirality()
    throws Exception {
        boolean b = PROTECT_TAUTOMER_CHIRALITY_DEFAULT;
        final String propertyName = "genericTautomerProtectsChirality";
        String s = metaData.getJChemPropertyForIndex(
            getJcptName(), getIdxTableQName(), isJChemTable(), propertyName);
        if ( s != null ) {
            // Only the exact, case-sensitive text "true" gives true; "TRUE" or "yes" give false.
            b = s.equals("true");
        }
        return new Boolean(b);
    }

    /**
     * Determines the mode of duplicate search.
     */
    public Boolean initDuplicateSearchTautomer()
    throws Exception {
        final int tableType = getTableType();
        // Query and Markush indexes never use tautomer duplicate search, whatever the property
        // says, and nothing is cached for them.
        if ( SharedTableTypeConstants.isQuery(tableType) ||
                SharedTableTypeConstants.isMarkush(tableType) ) {
            return new Boolean(false);
        }
        if ( duplicateSearchTautomer == null ) {
            // Defaults to true when the property is missing, unlike most other flags here.
            boolean b = true;
            final String propertyName = "tautomerDuplicateFiltering";
            String s = metaData.getJChemPropertyForIndex(getJcptName(), 
                    getIdxTableQName(), isJChemTable(), propertyName);
            if ( s != null ) {
                b = s.equals("true");
            }
            duplicateSearchTautomer = new Boolean(b);
        }
        return duplicateSearchTautomer;
    }

    /**
     * @param absoluteStereoChar 't' means treat it as true, 'T' means treat it as true
     * all other values are treated as false.
     */
    public static boolean isAbsoluteStereoTableOption(Character absoluteStereoChar) {
        if (absoluteStereoChar != null &&
                (absoluteStereoChar.charValue() == 't' ||
                 absoluteStereoChar.charValue() == 'T')) {
            return true;
        }
        return false;
    }
    
    /**
     * @param absoluteStereoChar if it is a table option ('t' or 'T'), the
     * absoluteStereo property of the index is used, otherwise the default handling.
     */
    public boolean isAbsoluteStereo(Character absoluteStereoChar)
            throws Exception {
        // The index default is worked out first, so it can serve as the fallback value in the
        // table-option branch below.
        if (absoluteStereo == null) {
            String v = initAbsoluteStereo();
            if (v == null) {
                absoluteStereo = ABSOLUTE_STEREO_DEFAULT;
            } else {
                // Boolean(String) is true only for "true" ignoring case; any other text gives
                // false.
                absoluteStereo = new Boolean(v);
            }
        }
        if (isAbsoluteStereoTableOption(absoluteStereoChar)) {
            // The index's own absoluteStereo property is read again here, with the cached value as
            // the default when it is absent.
            return metaData.getJChemPropertyAsBoolean(getJcptName(), 
                    getIdxTableQName(), isJChemTable(), "absoluteStereo",
                    absoluteStereo);
        } else {
            return super.isAbsoluteStereo(absoluteStereoChar);
        }
    }
    
    protected String initAbsoluteStereo() throws Exception {
        return metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(), 
                isJChemTable(), "absoluteStereo");
    }

    /**
     * @return [0]-number of bits of the fingerprint,
     *         [1]-number of ones to be set in the fingerprint,
     *         [2]-number of edges or atoms to be enumerated
     *            (parameter of atompath/edgepath algorithm).
     */
    protected int[] initFingerPrintProps()
    throws Exception {
        String tmpStr = null;
        int[] r = new int[3];
        tmpStr = metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(), 
                isJChemTable(), "fingerprint.numberOfBits");
        // Only numberOfBits gets a descriptive error. If numberOfOnes or numberOfEdges is missing,
        // Integer.parseInt(null) throws NumberFormatException instead.
        if (tmpStr == null) { 
            throw new Exception("No property 'fingerprint.numberOfBits' in table "+getJcptName()+" for index table " + getIdxTableQName());
        }
        r[0] = Integer.parseInt(tmpStr);
        tmpStr = metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(), 
                isJChemTable(), "fingerprint.numberOfOnes");
        r[1] = Integer.parseInt(tmpStr);
        tmpStr = metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(), 
                isJChemTable(), "fingerprint.numberOfEdges");
        r[2] = Integer.parseInt(tmpStr);
        return r;
    }


    protected Integer initStructuralFpColCount()
    throws Exception {
        // Throws NumberFormatException if the property is missing or not a number.
        return new Integer(
            metaData.getJChemPropertyForIndex(getJcptName(), getIdxTableQName(),
                isJChemTable(), "fingerprint.numberOfStrucFPCols"));
    }

    protected MdMetaData[] initMdMetaData()
    throws Exception {
        MetaData misc = (MetaData)rmiDirectory.getServer("MetaData");
        MdMetaData[] mmd = misc.getMdMetaData(createTableOpInfo(),
                isJChemTable() );
        // [] is also a valid result
        if ( logger.isDebugEnabled() ) {
            StringBuffer sb = new StringBuffer();
            // The loop condition is checked inside the body; it runs once for each element and
            // stops at mmd.length.
            for ( int i = 0;; ++i ) {
                if ( i >= mmd.length ) {
                    break;
                }
                if ( i > 0 ) {
                    sb.append(", ");
                }
                MdMetaData mdMetaData = mmd[i];
                sb.append(mdMetaData.name);
            }
            logger.debug("initMdMetaData: returning " + sb +
                    " for " + getIdxTableQName());
        }
        return mmd;
    }

    public TableOpInfo createTableOpInfo()
    throws SQLException {
        return new TableOpInfo(this, dbSession.getSessionInfo(), null, 0);
    }

    // -----------------------------------------------------------------
    //              Chemical term column access
    // -----------------------------------------------------------------

    /**
     * Gets the name of the column containing the value of a chemical term.
     * @param expression a string expression in the form of CT(param1,param2).
     * @return the index column containing the result of this chemical term
     *        or null if no such column exists.
     */
    public String getChemTermColumn(String expression)
    throws Exception {
        // Fetched from the remote MetaData server on first use and then kept until reset.
        if ( chemTermsMap == null ) {
            chemTermsMap = ((MetaData) rmiDirectory.getServer(
                    "MetaData")).
                getChemTermsMap(createTableOpInfo());
        }
        // Expressions are matched as exact map keys, so spelling and spacing must match the stored
        // text.
        return chemTermsMap.get(expression);
    }
    /**
     * Gets an array containing the names of columns containing the value of
     * chemical terms.
     */
    public String[] getChemTermColumns()
    throws Exception {
        // Called only to make sure chemTermsMap is loaded; the "dummy" lookup result is not used.
        getChemTermColumn("dummy");
        Collection<String> columnNames = chemTermsMap.values();
        // Returns the map values, which are the column names, not the chemical term expressions
        // stored as keys.
        return columnNames.toArray(new String[columnNames.size()]);
    }

    public String toString() {
        return getClass().getName() + "[" +
                "super = " + super.toString() + ", " +
                "jcptName = " + getJcptName() + ", " +
                "isJChemTable = " + isJChemTable() + ", " +
                "tableSchemaName = " + getBaseTableSchema() + ", " +
                "tableName = " + getBaseTableName() + ", " +
                "indexSchemaName = " + getIndexSchemaName() + ", " +
                "indexName = " + getIndexName() + ", " +
                "indexPartitionName = " + getIndexPartitionName() + ", " +
                "colName = " + getColName() + ", " +
                "idxTableType = " + idxTableType + ", " +
                "chemTermsMap=" + chemTermsMap + ", " +
                "idxSubType=" + idxSubType + ", "  +
                "validityTimestamp=" + getValidityTimestamp() + ", " +
                "structureColunType=" + structureColumnType + ", " +
                "duplicateFiltering=" + duplicateFiltering + ", " +
                "exclusiveDuplicateFiltering=" + duplicateFilteringExclusive + ", " +
                "errorHandlingMode=" + indexErrorHandlingMode + ", " +
                "obsoleteErrorHandlingMode=" + obsoleteErrorHandlingMode +                
                "]";
    }

    /**
     * Gets the name of the base table of the index.
     */
    public String getBaseTableName() {
        return coreDescriptor.getBaseTableName();
    }
    /**
     * Gets the schema name of the base table of the index.
     */
    public String getBaseTableSchema() {
        return coreDescriptor.getBaseTableSchema();
    }

    /**
     * Gets or constructs a JccIndexDescriptor object from the database.
     * On the server side a cached descriptor is returned if its validity
     * timestamp still matches, otherwise a new JccIndexDescriptor is
     * constructed and cached.
     */
    public static JccIndexDescriptor get(DbSession dbSession,
                                         String jchemTableName,
                                         String jcptName)
    throws Exception {
        final JccCoreIndexDescriptor newCore = new JccCoreIndexDescriptor(dbSession, jchemTableName, jcptName);
        final String key = jchemTableName + "." + jcptName;
        return getCachedOrNew(dbSession, byTableName, key, newCore);
    }

    private static JccIndexDescriptor getCachedOrNew(
            DbSession dbSession,
            Map<String, JccIndexDescriptor> cache,
            String key, 
            JccCoreIndexDescriptor newCore) 
    throws SQLException, NoSuchJccIndexException {
        // On the client side each call builds and fully initializes a new descriptor.
        if (!dbSession.isOnServerSide()) {
            // No caching on client side
            return new JccIndexDescriptor(newCore);
        }
        JccIndexDescriptor cached = cache.get(key);
        if (cached != null) {
            // A cached entry is reused only when its stored timestamp is non-null and equals the
            // one just read; a null timestamp always forces a rebuild.
            if (cached.getValidityTimestamp() != null &&
                cached.getValidityTimestamp().equals(newCore.getValidityTimestamp())) {
                return cached;
            }
            else if (logger.isDebugEnabled()) {
                logger.debug("getCachedOrNew: different validity timestamp: " +
                        "cached descriptor=" + cached + ", new descriptor=" + newCore);
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug("getCachedOrNew: descriptor is not cached in " + cache + ": " + newCore);
        }
        JccIndexDescriptor newDescriptor = new JccIndexDescriptor(newCore);
        // Replaces any stale entry under the same key.
        cache.put(key, newDescriptor);
        return newDescriptor;
    }

    /**
     * Gets or constructs a JccIndexDescriptor object from the database.
     * @param dbSession from it the underlying connection will be used to
     *            query from the database.
     * @param idxQName the qualified index name in the form or owner.indexname
     */
    public static JccIndexDescriptor get(DbSession dbSession, String idxQName)
    throws SQLException, NoSuchJccIndexException {
        int dotPos = idxQName.indexOf('.');
        // Without a dot the session's real user is taken as the schema. Only the first dot splits
        // the name, so "a.b.c" gives schema "a" and index "b.c".
        if (dotPos == -1) {
            // TODO: more detailed handling
            return get(dbSession, dbSession.getRealUser(), idxQName, null);
        }
        final String idxSchema = idxQName.substring(0, dotPos);
        final String idxName = idxQName.substring(dotPos+1);
        return get(dbSession, idxSchema, idxName, null);
    }

    public static JccIndexDescriptor get(DbSession dbSession, 
                                         String idxSchema,
                                         String idxName,
                                         String idxPartition) 
    throws SQLException, NoSuchJccIndexException {
        final JccCoreIndexDescriptor newCore =
                new JccCoreIndexDescriptor(dbSession, idxSchema, idxName, idxPartition);
        final String key = idxSchema + "." + idxName + "." + idxPartition;
        return getCachedOrNew(dbSession, byIndexName, key, newCore);
    }

    public static JccIndexDescriptor get(DbSession dbSession, TableOpInfo tableInfo)
    throws SQLException, NoSuchJccIndexException {
        return get(dbSession, tableInfo.getIndexSchemaName(), tableInfo.getIndexName(),
                tableInfo.getIndexPartition());
    }

    public static void clearCache() {
        byTableName.clear();
        byIndexName.clear();
    }

    public String getUpdateLogTableName(){
        return IndexingSqlFunctions.generateUpdateLogTableName(getIdxTableQName());
    }
    
    public String getUpdateLogSeqName(){
        return IndexingSqlFunctions.generateUpdateLogSeqName(getIdxTableQName());
    }
    
    public JcMetaDataFunctions getMetaDataFunctions()    
    {
        return metaData;
    }

    public boolean isMarkushIndex() throws Exception{
        return SharedTableTypeConstants.isMarkush(getTableType());
    }

    public boolean isQueryIndex() throws Exception{
        return SharedTableTypeConstants.isQuery(getTableType());
    } 

    
    public String getStructureColumnName() throws SQLException{
        return IndexTableStruct.getStructureColumnName(isJChemTable());
    }
    
    public String getRecordValidityColumnName() throws SQLException{
        // Fixed column name, the same for every index kind.
        return "cd_invalid";
    }

    public int getStructureColumnType() throws SQLException{
       if ( structureColumnType == null ) {
            try {
                structureColumnType = runStructureColumnTypeQuery(getStructureColumnName());              
                return structureColumnType.intValue();
            } catch ( SQLException sqlE ) {
                // ORA-01031, insufficient privileges. For JChem tables 0 is returned as the column
                // type and is not cached.
                if ( isJChemTable() && sqlE.getErrorCode() == 1031) { 
                    // insufficient privileges on the index table
                    return 0;
                } else {
                    /* fall back to a dummy query of the structure column
                     * from the base table */
                String sql = "SELECT " + getColName() +
                    " FROM " + getBaseTableSchema() + '.' + getBaseTableName() +
                    " WHERE 0=1";
                PreparedStatement pstmt = 
                    dbSession.prepareStatement(sql);
                try { 
                    ResultSet rset = pstmt.executeQuery();
                    try {         
                        structureColumnType = 
                            new Integer(rset.getMetaData().getColumnType(1));
                        return structureColumnType.intValue();
                    } finally {
                        rset.close();
                    }
                } catch ( SQLException sqlEFromMainTable ) {
                    if ( logger.isDebugEnabled() ) {
                        logger.debug("Problem with executing " + sql + ", " + 
                            sqlEFromMainTable.getMessage());
                    }
                    // If the fallback also fails, the first error from the index table is rethrown
                    // and the fallback error is only logged.
                    throw sqlE;
                } finally {
                    pstmt.close();
                }
            }
        }
        } else {
            return structureColumnType.intValue();
        }
    }

    /**
     * @throws SQLException if statement could not executed against the index
     *  table (this could happen if the index table does not have the defined
     *  column)
     */
    private Integer runStructureColumnTypeQuery(String structureColumnName)
        throws SQLException {
        // Returns no rows and only exposes the column's JDBC type. Fails if the index table lacks
        // the column.
        String sql = "select "+structureColumnName+
            " from " + getIdxTableQName() + " WHERE 0=1";
            PreparedStatement pstmt = 
                dbSession.prepareStatement(sql);
            try { 
                ResultSet rset = pstmt.executeQuery();
                try {         
                    return new Integer(rset.getMetaData().getColumnType(1));
                }
                finally {
                    rset.close();
                }
            } catch ( SQLException sqlE ) {
                if ( logger.isDebugEnabled() ) {
                    logger.debug("Problem with executing " + sql);
                }
                throw sqlE;
            } finally {
                pstmt.close();
            }   
    }
    
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public boolean isDuplicateFilteringExclusive() {
        return duplicateFilteringExclusive;
    }

    public String getIndexErrorHandlingMode() {
        return indexErrorHandlingMode;
    }

    public String getObsoleteErrorHandlingMode() {
        return obsoleteErrorHandlingMode;
    }
    
    /**
     * Maps only BLOB, CLOB and VARCHAR2, ignoring case. Any other name, including null, throws
     * UnsupportedOperationException.
     */
    public static int getColumnTypeByName(String columnTypeName)
    {
        if ( "BLOB".equalsIgnoreCase(columnTypeName)) {
            return Types.BLOB;
        } else if ( "CLOB".equalsIgnoreCase(columnTypeName)) {
            return Types.CLOB;
        } else if ( "VARCHAR2".equalsIgnoreCase(columnTypeName)) {
            return Types.VARCHAR;
        } else
        {
            throw new UnsupportedOperationException(columnTypeName + " column type conversion not supported");
        }
    }
}
