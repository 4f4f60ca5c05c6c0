package beldetia.jchem.db;

import beldetia.descriptors.MDDBWriter;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDWriterException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.storage.util.PersistenceUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 *   This class supports all the basic operations of handling the descriptor tables in the database.
 * If a method has a descriptorName parameter it means name of the molecular descriptor.
 */
public class MDTableHandler {

    final public static String MD_PROPERTY_TYPE = "Type";
    final public static String MD_PROPERTY_SETTINGS = "Settings";
    final public static String MD_PROPERTY_COMMENT = "Comment";
    final public static String MD_PROPERTY_UPDATE = "UpdateOnInsert";
    final public static String MD_PROPERTY_CONF_PREFIX = "CONF";

    private final ConnectionHandler conh;
    private final String strucTableName;
    private final DatabaseProperties dbProp;

    /**
     * Constructor.
     * @param conh ConnectionHandler to communicate with the database.
     * @param strucTableName Name of the structure table.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public MDTableHandler(ConnectionHandler conh, String strucTableName) throws SQLException {
        this(conh, strucTableName, false);
    }

    /**
     * Constructor.
     * @param conh ConnectionHandler to communicate with the database.
     * @param strucTableName Name of the structure table.
     * @param indexTable Only indexed structure tables accepted if <code>true</code>.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public MDTableHandler(ConnectionHandler conh, String strucTableName, boolean indexTable) throws SQLException {
        this.conh = conh;
        // All later queries and property keys use the schema-qualified name.
        this.strucTableName = TableInfo.getTableNameWithSchema(
                conh.getConnection(), strucTableName);
        dbProp = new DatabaseProperties(conh, indexTable);
        Vector<String> tableNames = dbProp.getStructureTableNames();
        Vector<String> tableNamesWithUpperCase = new Vector<String>();
        for (String string : tableNames) {
            tableNamesWithUpperCase.add(string.toUpperCase());
        }
        // Case-insensitive check that the table is registered; an unregistered table fails
        // construction.
        if (!tableNamesWithUpperCase.contains(this.strucTableName.toUpperCase())) {
            throw new SQLException("Error: Table \"" + this.strucTableName + "\" is not " +
                    "defined " +
                    "in property table \"" + conh.getPropertyTable() + "\".");
        }

    }

    /**
     * Returns the name of the Molecular Descriptor table by a given name of
     * structure table and name of Molecular Descriptor.
     * @param strucTableName Name of the structure table.
     * @param descriptorName Name of the Molecular Descriptor.
     * @return Name of the Molecular Descriptor table.
     */
    static public String getMDTableName(String strucTableName, String descriptorName) {
        return PersistenceUtil.getMdTableName(strucTableName, descriptorName);
    }
    
    /**
     * Creates a descriptor table. The table is not regenerated. Insert the rows afterwards
     * using <code>MDDBWriter</code>.
     * It sets the following properties:
     * "MD."<descriptor_name>."Type", descType,
     * "MD."<descriptor_name>."Settings", descSettings,
     * "MD."<descriptor_name>."Comment", descComment
     * 
     * @param descriptorName Name of the descriptor.
     * @param descType Type of the descriptor.
     * @param descSettings Settings of the descriptor.
     * @param descComment Comment of the descriptor.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void createMDTable(String descriptorName, String descType, String descSettings, 
            String descComment) throws SQLException {
        createMDTable(descriptorName, descType, descSettings, descComment, false);
    }

    /**
     * Creates a descriptor table. The table is not regenerated. Insert the rows afterwards
     * using <code>MDDBWriter</code>.
     * It sets the following properties:
     * "MD."<descriptor_name>."Type", descType,
     * "MD."<descriptor_name>."Settings", descSettings,
     * "MD."<descriptor_name>."Comment", descComment,
     * "MD."<descriptor_name>."UpdateOnInsert", updateOnInsert
     * @param descriptorName Name of the descriptor.
     * @param descType Type of the descriptor.
     * @param descSettings Settings of the descriptor.
     * @param descComment Comment of the descriptor.
     * @param updateOnInsert <code>true</code> if all the other descriptor tables related to the
     * structure table need to be updated if a new structure inserted.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void createMDTable(String descriptorName, String descType, String descSettings, 
            String descComment, boolean updateOnInsert) throws SQLException {
        String tableName = getMDTableName(strucTableName, descriptorName);
        DatabaseOptions dbOptions = new DatabaseOptions(conh);
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        // Table name limit budget: for a structure table name of 10 characters the descriptor name
        // may be at most 16.
        int maxOracleDescNameLength = 26 - TableInfo.getTableNameWithoutSchema(strucTableName).length();
        // The length limit applies only to dbmsType 1 and 10; other databases accept any length
        // here.
        if (!((dbmsType == DatabaseOptions.ORACLE || dbmsType == DatabaseOptions.COMPOSITE) &&
                (descriptorName.length() > maxOracleDescNameLength))) {
            String size = "";
            // Type 10 is refused before any SQL is built, whatever the name length.
            if(dbmsType==DatabaseOptions.COMPOSITE) {
                throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
            }
            if (dbmsType == DatabaseOptions.DB2) {
                size = "(1M)";
            }
            TypeConverter tc = new TypeConverter(conh.getConnection());
            String idType = tc.getLocalTypeByCode(Types.INTEGER);
            boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;
            String sql = "CREATE ";
            if (dbmsType == DatabaseOptions.HSQLDB) {
                sql += "CACHED ";
            }
            sql += " TABLE "+tableName+" ( CD_ID "+idType+" NOT NULL ";
            if (constraintNeeded) {
                sql += "CONSTRAINT Costraint_"+tableName+"_PK ";
            }
            sql += "PRIMARY KEY";
            // With the foreign key and ON DELETE CASCADE, deleting a structure row also removes
            // its descriptor row.
            if (DatabaseOptions.usesForeignKey(dbmsType)) {
                sql += " REFERENCES " + strucTableName + "(cd_id)"+" ON DELETE CASCADE";
                if (dbmsType == DatabaseOptions.ORACLE) {
                    // Deferring the check lets descriptor and structure rows be written in either
                    // order within a transaction.
                    sql += " INITIALLY DEFERRED DEFERRABLE";
                }
            }

            sql += ", MD_DATA ";
            // Type 1 stores MD_DATA as BLOB; the others use a long binary type, with a 1M size for
            // type 6.
            if (dbmsType == DatabaseOptions.ORACLE) {
                sql += tc.getLocalTypeByCode(Types.BLOB);
            } else {
                sql += tc.getLocalTypeByCode(Types.LONGVARBINARY) + size;
            }

            sql += " NOT NULL)";

            Statement stmt = conh.getConnection().createStatement();
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
            // Properties are written after the table exists; if any fails, the table and its
            // properties are dropped and the original error is rethrown.
            try {
                dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_SETTINGS,
                        descSettings);
                dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_TYPE,
                        descType);
                dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_COMMENT,
                        descComment);
                dbProp.setMDTableProperty(strucTableName, descriptorName, MD_PROPERTY_UPDATE,
                        Boolean.toString(updateOnInsert));
            } catch (SQLException e) {
                try {
                    this.deleteMDTable(descriptorName);
                } catch(Exception e2) {}
                throw e;
            }
        } else {
            throw new IllegalArgumentException("Descriptor name is too long. " +
                    "The maximum allowed length is " + maxOracleDescNameLength + ".");
        }
    }

    
    
    /**
     * Deletes a descriptor table and all its properties.
     * @param descriptorName Name of the descriptor to be deleted.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public void deleteMDTable(String descriptorName) throws SQLException {
        int dbmsType = DatabaseOptions.getDBMSType(conh);
        if(dbmsType==DatabaseOptions.COMPOSITE) {
            throw new IllegalArgumentException("JChem does not support the table creation for Composite databases");
        }        
        // Properties are removed before the DROP, so a failing DROP leaves a table with no
        // properties.
        dbProp.deleteMDProperties(strucTableName, descriptorName);
        String tableName = getMDTableName(strucTableName, descriptorName);
        String sql = "DROP TABLE "+tableName;
        Statement stmt = conh.getConnection().createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    /**
     * Checks whether the descriptor is valid. It compares the maximum ID value of the structure
     * table and the descriptor table and returns <code>true</code> if they are equal.
     * If the descriptor table has greater ID value, then it throws SQLException, 
     * since it should not occur at a valid database. If every descriptor table pass this check,
     * and there are no any row-by-row foreign keys in any descriptor tables, and the descriptor
     * tables contain the same number of rows as the structure table, then the same rows of the
     * descriptor table belong to the same row of the structure table. Thus the order of the
     * descriptor table rows are the same as the order of structure table.
     * @param descriptorName Name of the molecular descriptor.
     * @return <code>true</code> if the descriptor version equals to structure version,
     * otherwise returns <code>false</code>.
     * @throws SQLException if some SQL or binding error occurs.
     * @see MDTableHandler#isMDTableValidByAllIDs
     * @see MDTableHandler#incRegenerateDescriptorTable
     */
    public boolean isMDTableValid(String descriptorName) throws SQLException {
        // -1 stays if a query returns no row; MAX over an empty table reads as 0 via getInt, so
        // two empty tables count as valid.
        int strucMax = -1;
        int mdMax = -1;
        String mdTableName = null;
        Statement stmt = conh.getConnection().createStatement();
        try {
            String sql = "SELECT MAX(cd_id) FROM " + strucTableName;
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                    strucMax = rs.getInt(1);
                }
                mdTableName = getMDTableName(strucTableName, descriptorName);
                sql = "SELECT MAX(cd_id) FROM " + mdTableName;
                Statement stmtMdMax = conh.getConnection().createStatement();
                try {
                    ResultSet rsMdMax = stmtMdMax.executeQuery(sql);
                    try {
                        if (rsMdMax.next()) {
                            mdMax = rsMdMax.getInt(1);
                        }
                    } finally {
                        rsMdMax.close();
                    }
                } finally {
                    stmtMdMax.close();
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        if (strucMax==mdMax) {
            return true;
        } else if (strucMax < mdMax) {
            throw new SQLException("Molecular Descriptor table " + mdTableName + " contains some " +
                    "rows without pair in structure table " + strucTableName);
        } else { // strucTableMaxID > mdMaxID
            return false;
        }
    }

    /**
     * Checks the IDs one by one whether each descriptor table row has a pair in the structure
     * table or not. More precise than <code>isMDTableValid(String descriptorName)</code>,
     * but slower. If the table is invalid throws a SQLException.
     * @param descriptorName Name of the molecular descriptor.
     * @return <code>true</code> if the descriptor version equals to structure version,
     * otherwise returns <code>false</code>.
     * @throws SQLException if some SQL or binding error occurs.
     * @see MDTableHandler#isMDTableValid
     * @see MDTableHandler#incRegenerateDescriptorTable
     */
    public boolean isMDTableValidByAllIDs(String descriptorName) throws SQLException {
        Statement stmt = conh.getConnection().createStatement();
        try {
            String sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
            // Structure ids are read in ascending order; the matching loop below depends on that
            // order to stop early.
            List<Integer> strucIDs = new LinkedList<Integer>();
            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    strucIDs.add(id);
                }
            } finally {
                rs.close();
            }
            
            String tableName = getMDTableName(strucTableName, descriptorName);
            sql = "SELECT cd_id FROM " + tableName;
            rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    boolean found = false;
                    int mdid = rs.getInt(1);
                    // Matched ids are removed so each structure id pairs with at most one
                    // descriptor row; a larger id ends the search early.
                    for (int x=0; x<strucIDs.size(); x++) {
                        int id = strucIDs.get(x);
                        if (id == mdid) {
                            found = true;
                            strucIDs.remove(x);
                            break;
                        } else if (id > mdid) {
                            break;
                        }
                    }
                    if(!found) {
                        throw new SQLException("Molecular Descriptor table " + tableName + " contains some " +
                                "rows without pair in structure table " + strucTableName);
                    }
                }
            } finally {
                rs.close();
            }
            // Any structure id left unmatched means descriptor rows are missing, so the table is
            // reported not current.
            if (strucIDs.size() <= 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Generates the missing descriptor table rows for those structures which have no pair
     * in the descriptor table.
     * The descriptor must be defined in the database.
     * @param descriptorName Name of the molecular descriptor.
     * @throws SQLException if some SQL or binding error occurs.
     * @see MDTableHandler#isMDTableValid
     * @see MDTableHandler#isMDTableValidByAllIDs
     */
    public void incRegenerateDescriptorTable(String descriptorName) throws SQLException {
        MDDBWriter writer = new MDDBWriter();
        writer.setConnectionHandler(conh);
        writer.setStructureTable(strucTableName);
        String[] mdNames = new String[1];
        mdNames[0] = descriptorName;
        writer.setMDNames(mdNames);
        // Only ids with no descriptor row are generated; existing rows are left unchanged.
        List<java.lang.Integer> idList = getMissingMDRows(strucTableName, descriptorName);
        String sql = "SELECT cd_structure FROM " + strucTableName + " WHERE cd_id=?";    
        PreparedStatement pstmt = conh.getConnection().prepareStatement(sql);
        try {
            for (int x = 0; x < idList.size(); x++) {
                int id = idList.get(x);
                pstmt.setInt(1, id);
                byte[] data = null;
                ResultSet rs = pstmt.executeQuery();
                try {
                    if (rs.next()) {
                        data = DatabaseTools.readBytes(rs, 1);
                    } else {
                        rs.close();
                        // A structure deleted since the id list was built is skipped.
                        continue;
                    }
                } finally {
                    rs.close();
                }
                
                Molecule mol = null;
                try {
                    mol = MolImporter.importMol(data);
                } catch (MolFormatException e) {
                    // On a format error mol stays null and is still passed to the writer for this
                    // id.
                    e.printStackTrace();
                }
                
                writer.put(mol, id);
            }
            // Closing the writer flushes the written rows; it is skipped when an SQLException
            // escapes the loop.
            writer.close();
        } catch (MDWriterException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            pstmt.close();
        }
    }

    /**
     * Returns the names of all the defined descriptors for this structure table.
     * @return The names of all the defined descriptors.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public String[] getMolecularDescriptors() throws SQLException {
        return dbProp.getMolecularDescriptors(strucTableName);
    }
    

    /**
     * Returns the keys of the configuration files defined for this combination
     * of structure table and molecular descriptor.
     * 
     * @param descriptorName name of the molecular descriptor
     * @return keys of the configuration files defined for this combination of
     *         structure table and molecular descriptor
     * @throws SQLException if some SQL or binding error occurs.
     * @see #getMDConfig
     * @see #setMDConfig
     * @see #deleteMDConfig
     */
    public String[] getMDConfigs(String descriptorName) throws SQLException {
        return dbProp.getMDConfigs(strucTableName, descriptorName);
    }

    /**
     * Returns the indicated configuration file stored in the database.
     * 
     * @param descriptorName name of the molecular descriptor
     * @param fileKey key of the configuration file
     * @return string of the configuration file
     * @throws SQLException if some SQL or binding error occurs.
     * @see #setMDConfig
     * @see #getMDConfigs
     * @see #deleteMDConfig
     */
    public String getMDConfig(String descriptorName, String fileKey) throws SQLException {
        // Configuration entries share the property store under the key prefix "CONF." plus the
        // file key.
        return dbProp.getMDTableProperty(this.strucTableName, descriptorName, MD_PROPERTY_CONF_PREFIX+"."+fileKey);
    }

    /**
     * Inserts a configuration file into the database.
     * 
     * @param descriptorName name of the molecular descriptor
     * @param fileKey key of the configuration file
     * @param config configuration file content
     * @throws SQLException if some SQL or binding error occurs.
     * @see #getMDConfig
     * @see #getMDConfigs
     * @see #deleteMDConfig
     */
    public void setMDConfig(String descriptorName, String fileKey, String config)
            throws SQLException {
        dbProp.setMDTableProperty(this.strucTableName, descriptorName, MD_PROPERTY_CONF_PREFIX+"."+fileKey, config);
    }

    /**
     * Deletes the indicated configuration file from the database.
     * 
     * @param descriptorName name of the molecular descriptor
     * @param fileKey key of the configuration file to delete
     * @throws SQLException if some SQL or binding error occurs.
     * @see #getMDConfig
     * @see #getMDConfigs
     * @see #setMDConfig
     */
    public void deleteMDConfig(String descriptorName, String fileKey) throws SQLException {
        dbProp.deleteMDTableProperty(this.strucTableName, descriptorName, MD_PROPERTY_CONF_PREFIX+"."+fileKey);
    }


    /**
     * Returns the settings of a descriptor.
     * @param descriptorName Name of the molecular descriptor.
     * @return The settings of the descriptor from the database properties table.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public String getMDSettings(String descriptorName) throws SQLException {
        return dbProp.getMDTableProperty(this.strucTableName, descriptorName, MD_PROPERTY_SETTINGS);
    }



    /**
     * Returns the type of the descriptor.
     * @param descriptorName Name of the molecular descriptor.
     * @return The type of the descriptor.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public String getMDType(String descriptorName) throws SQLException {
        return dbProp.getMDTableProperty(this.strucTableName, descriptorName, MD_PROPERTY_TYPE);
    }

    /**
     * Returns the comment of the descriptor.
     * @param descriptorName Name of the molecular descriptor.
     * @return The comment of the descriptor.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public String getMDComment(String descriptorName) throws SQLException {
        return dbProp.getMDTableProperty(this.strucTableName, descriptorName, MD_PROPERTY_COMMENT);
    }


    /**
     * Returns whether the descriptor table is regenerated every time when a molecule inserted into
     * the structure table.
     * @param descriptorName Name of the molecular descriptor.
     * @return <code>true</code> if update on insert is set,  <code>false</code> if it is not set.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public boolean getMDUpdateOnInsert(String descriptorName) throws SQLException {
        String prop = dbProp.getMDTableProperty(this.strucTableName, descriptorName, MD_PROPERTY_UPDATE);
        // A missing property reads as false.
        return "true".equalsIgnoreCase(prop);
    }

    /**
     * Returns those ID-s which are in the structure table but do not exist in the descriptor table.
     * @param strucTableName Name of the structure table.
     * @param descriptorName Name of the molecular descriptor.
     * @return List of the missing IDs.
     * @throws SQLException if some SQL or binding error occurs.
     */
    private List<java.lang.Integer> getMissingMDRows(String strucTableName,
            String descriptorName) throws SQLException {
        LinkedList<Integer> strucIDs = new LinkedList<Integer>();
        // compare the strucIDs and mdIDs by order if it is possible
        String mdTableName = getMDTableName(strucTableName, descriptorName);
        Connection con = conh.getConnection();
        Statement stmt = con.createStatement();
        try {
            // Without subselect support the difference is computed in memory by an ordered scan.
            boolean subSelect = DatabaseOptions.isSubselectSupported(con);
            String sql = null;
            if(subSelect) {
                sql = "SELECT cd_id FROM " + strucTableName + " WHERE " +
                "cd_id NOT IN (SELECT cd_id from " + mdTableName + ")";
            } else {
                sql = "SELECT cd_id FROM " + strucTableName + " ORDER BY cd_id";
            }
            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    strucIDs.add(id);
                }
            } finally {
                rs.close();
            }
            if(subSelect) {
                return strucIDs;
            }
            // compare the strucIDs and mdIDs by order
            sql = "SELECT cd_id FROM " + mdTableName;
            rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    int mdid = rs.getInt(1);
                    for (int x = 0; x < strucIDs.size(); x++) {
                        int id = strucIDs.get(x);
                        // Works only because strucIDs is sorted; a descriptor id not in the list
                        // leaves it unchanged.
                        if (id == mdid) { // delete the id-s from list if exists md
                            strucIDs.remove(x);
                            break;
                        } else if (id > mdid) {
                            break;
                        } // else continue: id < mdid
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return strucIDs;
    }

    /**
     * Creates MDSet with the specified MolecularDescriptors in an order.
     * @param mdNames Array of the defined MolecularDescriptor names.
     * @return An MDSet with specified order.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public MDSet createMDSet(String[] mdNames) throws SQLException {
        int descriptorCount = mdNames.length;
        MDSet mdSet = new MDSet(descriptorCount);
        // Descriptors keep the position given in mdNames.
        for (int x = 0; x < descriptorCount; x++) {
            MolecularDescriptor descriptor = this.createMD(mdNames[x]);
            mdSet.setDescriptor(x, descriptor);
        }
        return mdSet;
    }

    /**
     * Crates a MolecularDescriptor by the data stored in the database.
     * @param mdName Name of the molecular descriptor.
     * @return The initialized MolecularDescriptor.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public MolecularDescriptor createMD(String mdName) throws SQLException {
        String type = getMDType(mdName);
        // A null type means the descriptor has no properties for this table.
        if (type == null) {
            throw new IllegalArgumentException("The descriptor \"" + mdName + "\" is not defined for "
                    + "table: \"" + strucTableName + "\"");
        }
        String settings = getMDSettings(mdName);
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
        descriptor.setParameters(settings);
        return descriptor;
    }
    
    /**
     * Returns the names of the MD descriptor tables.
     * @return Names of the MD tables.
     * @throws SQLException if some SQL or binding error occurs.
     */
    public String[] getMDTables() throws SQLException {
        String[] descriptors = getMolecularDescriptors();
        String[] mdTables = new String[descriptors.length];
        for (int x=0; x<descriptors.length; x++) {
            mdTables[x] = getMDTableName(strucTableName, descriptors[x]);
        }
        return mdTables;
    }
}
