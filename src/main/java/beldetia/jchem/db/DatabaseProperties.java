package beldetia.jchem.db;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages a JChem property table: reads, writes and deletes general and
 * table specific properties.
 * The property table name is given by the {@link ConnectionHandler} passed
 * to the constructor.
 */
public class DatabaseProperties implements TableTypeConstants {

    private static final Logger logger = Logger.getLogger(DatabaseProperties.class.getName());

    /**
     * The default name of the JChem property table:
     * {@value}
     */
    public static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";
    
    /** The table column containing property names: {@value}.*/
    public static final String NAME_COLUMN = "prop_name";
    /** The table column containing property values: {@value}.*/
    public static final String VALUE_COLUMN = "prop_value";
    /** The table column containing long property values: {@value}.*/
    public static final String VALUE_COLUMN_EXT = "prop_value_ext";
    /** The length of the {@value #NAME_COLUMN} column: {@value}.*/
    static final int COLUMN_LENGTH = 200;

    /** Shared prefix of the molecular descriptor properties. */
    public static final String MD_PROPERTY_PREFIX = "MD";

    /** Property name to set read-only qualification of the database.
     * Possible values are: <ul>
     * <li> {@code true} : the content of the database is considered to be read-only.</li>
     * <li> {@code false} (default): the contents of the database are not read-only.</li>
     * </ul>
     */
    public static final String PROP_READONLY_DATABASE_NAME = "database.isreadonly";

    Connection con;
    private String propertyTableName = null;
    int dbmsType;
    private PreparedStatement readerPreparedStatement;
    private boolean usePreparedStatement = false;
    boolean indexTable = false;

    /**
     * Constructs a new DatabaseProperties object for the given connection.
     * The {@code ConnectionHandler} should contain the JDBC connection
     * and the name of the table meant to contain the JChem properties.
     * The property table is not necessarily existing at this point, but
     * most methods throw exceptions if it doesn't.
     * @param conh The connection handler to propagate to DatabaseProperties
     * @throws SQLException
     * @deprecated
     * Use {@link #DatabaseProperties(ConnectionHandler, boolean)}.
     */
    @Deprecated
    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        this(conh, false);
    }
    /**
     * Constructs a new DatabaseProperties object for the given connection.
     * The {@code ConnectionHandler} should contain the JDBC connection
     * and the name of the table meant to contain the JChem properties.
     * The property table is not necessarily existing at this point, but
     * most methods throw exceptions if it doesn't.
     * @param conh The connection handler to propagate to DatabaseProperties
     * @param indexTable <ul>
     * <li> {@code indexTable=true} : The propery manages table properties with prefix <tt>"idxtable."</tt>, and
     * not the JChem Tables with prefix <tt>"table."</tt>.</li>
     * <li> {@code indexTable=false} : The propery manages JChem Table properties with prefix <tt>"table."</tt>.</li>
     * </ul>
     * @throws SQLException
     */
    public DatabaseProperties(ConnectionHandler conh, boolean indexTable) throws SQLException {
        con = conh.getConnection();
        propertyTableName = conh.getPropertyTable();
        this.indexTable = indexTable;
        dbmsType = DatabaseOptions.getDBMSType(con);
    }

    /**
     * Returns the name of the property table.
     * @return the name of the property table
     */
    public String getPropertyTableName() {
        return propertyTableName;
    }

    /**
     * Sets the Connection and the property table name.
     * @param ch A ConnectionHandler contains a Connection object and a
     * String table name
     */
    void setConnectionHandler( ConnectionHandler ch ) {
        con = ch.getConnection();
        propertyTableName = ch.getPropertyTable();
    }

    /**
     * Built lazily and cached for the connection current at first use. A later
     * setConnectionHandler does not rebuild it, so it keeps the old connection and table name.
     */
    private PreparedStatement getReaderPreparedStatement() throws SQLException {
        if (readerPreparedStatement == null) {
            String sql =
                "SELECT " + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT +
                " FROM " + propertyTableName +
                " WHERE " + NAME_COLUMN + " = ?";
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(String.format("sql=%s", sql));
            }
            readerPreparedStatement = con.prepareStatement(sql);            
        }

        return readerPreparedStatement;
    }

    /**
     * The name is embedded as a quoted literal with single quotes doubled, so a name such as "a'b"
     * becomes 'a''b'.
     */
    private String getReaderSQL(String name) {
        String sql =
            "SELECT " + VALUE_COLUMN + " , " + VALUE_COLUMN_EXT +
            " FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN + " = '" + name.replace("'", "''") + "'";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        return sql;
    }

    /**
     * Returns the specified JChem property.
     * @param name Property name as String
     * @return The property value
     * @throws SQLException
     */
    public String getProperty(String name) throws SQLException {
        return getProperty(name, new boolean[1]);
    }

    private boolean propertyExists(String name) throws SQLException {
        boolean[] exists = new boolean[1];
        getProperty(name, exists);

        return exists[0];
    }

    /**
     * exists[0] is set to true only when a row with this name is found. The returned value is null
     * when there is no row or both value columns are NULL.
     */
    private String getProperty(String name, boolean[] exists) throws SQLException {
        String value = null;
        Statement stmt = null;

        try {
            ResultSet rs = null;

            try {                
                if (usePreparedStatement) {
                    PreparedStatement pstmt = getReaderPreparedStatement();
                    stmt = pstmt;
                    pstmt.setString(1, name);
                    rs = pstmt.executeQuery();
                } else {
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(getReaderSQL(name));
                }

                // The flag records that a row exists even when its plain value is NULL, so a
                // property stored only in the extended column still counts as present.
                exists[0] = false;
                if (rs.next()) {
                    exists[0] = true;
                    value = rs.getString(1);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
            // A NULL plain value means either a long value stored in the extended column or no row
            // at all; both cases fall through to the extended lookup, which also returns null when
            // no row matches.
            if (value == null) {
                value = getExtendedProperty(name);
            }
        } finally {
            // The reused prepared statement stays open across calls and is released only by
            // close(); per-call plain statements are closed here.
            if (stmt != null && !usePreparedStatement) {
                stmt.close();
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("[%s]: returning %s", name, value));
        }
        return value;
    } // getProperty

    /**
     * Reads only the binary extended column and converts its bytes back to text. Returns null when
     * there is no row or the column is NULL.
     */
    private String getExtendedProperty(String name) throws SQLException {
        String value = null;
        String sql =
            "SELECT " + VALUE_COLUMN_EXT +
            " FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN + " = ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();

            try {
                if (rs.next()) {
                    byte[] data = DatabaseTools.readBytes(rs, 1);

                    if (data != null) {
                        value = ByteArrayConverterUtil.convertToString(data);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return value;
    }

    /**
     * Returns the specified integer property. This is a convenient wrapper of
     * the {@link DatabaseProperties#getProperty(String) getProperty} method
     * that returns an integer property. Returns {@link Integer#MIN_VALUE}
     * if no such property exists.
     * @param name Property name as String
     * @return The property value
     * @throws SQLException
     */
    public int getIntProperty(String name) throws SQLException {
        String s = getProperty(name);

        if (s != null) {

            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // The original parse exception is replaced by one naming the property, so the
                // offending text is not kept.
                throw new NumberFormatException("ERROR: Cannot parse integer property \"" + name +
                "\" in property table");
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Adds a value to the property table according to the given arguments. A
     * property added this way can be retrieved using the
     * {@link #getProperty(String) getProperty} method.
     * <br><br>
     * <strong>Note:</strong> Setting a property value to {@code null} deletes it.
     * @param name Property name
     * @param value Property value
     * @throws SQLException
     */
    public void addProperty(String name, String value) throws SQLException {
        // A null value never creates a row: null means "delete" throughout this class.
        if (value == null) {
            // Null values does not mean to add null values in database, but to delete from tables
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        // A value longer than the VARCHAR(200) column goes into the extended binary column and the
        // plain value column is left NULL. A value of exactly 200 characters still fits the plain
        // column.
        if (value.length() > COLUMN_LENGTH) {
            extended = true;
        }
        String sql =
            "INSERT INTO " + propertyTableName + " (" + NAME_COLUMN +
            ", " + VALUE_COLUMN;
        if (extended) {
            sql += ", " + VALUE_COLUMN_EXT + ") VALUES (?,?,?)";
        } else {
            sql += " ) VALUES (?,?)";
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        // Inserting a name that already exists breaks the primary key on the name column and
        // throws SQLException. setProperty checks for existence first.
        PreparedStatement pstmt = con.prepareStatement(sql);

        try {
            pstmt.setString(1, name);
            if (extended) {
                pstmt.setNull(2, Types.VARCHAR);
                if (dbmsType == DatabaseOptions.POSTGRESQL) {
                    pstmt.setBytes(3, ByteArrayConverterUtil.convertToByteArray(value));
                } else {
                    // The stream length is value.length(), the character count, not the byte array
                    // length; the two agree only when the converter yields one byte per character.
                    pstmt.setBinaryStream(
                            3,
                            new ByteArrayInputStream(ByteArrayConverterUtil.convertToByteArray(value)),
                            value.length()
                    );
                }
            } else {
                pstmt.setString(2, value);
            }
            pstmt.execute();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Updates a property value in the property table. {@code name} is the unique
     * name of a property in the database. {@code value} is the new value of the
     * property. If value is null (i.e. {@code value == null} ) property is deleted.
     * @param name Property name
     * @param value New property value
     * @throws SQLException
     */
    public void updateProperty(String name, String value) throws SQLException {
        if (value == null) {
            // Null values does not mean to add null values in database, but to delete from tables
            deleteProperty(name);
            return;
        }
        boolean extended = false;
        if (value.length() > COLUMN_LENGTH) {
            extended = true;
        }
        String sql =
            "UPDATE " + propertyTableName +
            " SET " + VALUE_COLUMN + "=? ";
        if (extended) {
            sql += ", " + VALUE_COLUMN_EXT + "=?";
        }

        sql += " WHERE " + NAME_COLUMN + " = ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        PreparedStatement pstmt = con.prepareStatement(sql);

        try {
            // In extended mode the plain column is set to NULL so that getProperty falls through
            // to the binary column. In plain mode the extended column is left as it was.
            if (extended) {
                pstmt.setString(1, null);
                pstmt.setBytes(2, ByteArrayConverterUtil.convertToByteArray(value));
                pstmt.setString(3, name);
            } else {
                pstmt.setString(1, value);
                // Parameter order follows the SQL text, so the name is the last placeholder in
                // both forms: 2 for a plain update, 3 for an extended one.
                pstmt.setString(2, name);
            }
            // Updates no row when the name is absent; use setProperty to insert or update.
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    /**
     * Sets the value of a property. If the property already exists, then the
     * value of that property is replaced, otherwise a new property is added to the
     * property table. The property value can be obtained by {@link #getProperty}.
     * @param name Property name
     * @param value Property value
     * @throws SQLException
     */
    public void setProperty(String name, String value) throws SQLException {
        // Check-then-write is two separate statements, so concurrent writers of the same name can
        // both see "absent" and one insert will fail on the primary key.
        if (value == null) {
            deleteProperty(name);
        } else if (!propertyExists(name)) {
            addProperty(name, value);
        } else {
            updateProperty(name, value);
        }
    }

    /**
     * Sets the duplicate filtering option for the specified table.
     * @param tableName the table name
     * @param value The value of the duplicate filtering option (true or false) for the table
     * <tt>table</tt>
     * @throws SQLException
     */
    public void setDuplicateFilteringOption( String tableName, boolean value ) throws SQLException {

        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "duplicateFiltering", propertyValue);
    }

    public void setAbsoluteStereoOption( String tableName, boolean value ) throws SQLException {

        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "absoluteStereo", propertyValue);
    }

    public void setTautomerDuplicateFilteringOption( String tableName, boolean value ) throws SQLException {

        String propertyValue = String.valueOf(value);
        setTableProperty(tableName, "tautomerDuplicateFiltering", propertyValue);
    }

    public void setStandardizerConfigOption( String tableName, String value ) throws SQLException {

        setTableProperty(tableName, "standardizerConfig", value);
    }

    /**
     * Sets a property of the specified table. A property added this way can be
     * retrieved by {@link #getTableProperty getTableProperty}.
     * @param tableName Name of the table to which the property should be added
     * @param propName Property name
     * @param propValue Property value
     * @throws SQLException
     */
    public void setTableProperty( String tableName, String propName, String propValue ) throws SQLException {
        setProperty(tablePrefix(tableName) + "." + propName, propValue);
    }

    /**
     * Returns the specified property of a given table.
     * @param tableName Name of a table
     * @param propName Property name
     * @throws SQLException
     * @return a String containing the specified property
     */
    public String getTableProperty( String tableName, String propName ) throws SQLException {

        return getProperty(tablePrefix(tableName) + "." + propName);
    }

    public int getTableIntProperty( String tableName, String propName )
            throws IllegalArgumentException, NumberFormatException, SQLException {

        String strValue = getProperty(tablePrefix(tableName) + "." + propName);
        // Unlike getIntProperty, a missing property is an error here rather than a sentinel.
        if (strValue == null) {
            throw new IllegalArgumentException(
                String.format("Property \"%s\" is not found for table \"%s\".", propName, tableName));
        }

        try {
            return Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            throw new NumberFormatException(String.format( "Integer property \"%s\" of table \"%s\" cannot be parsed.", propName, tableName));
        }
    }

    /**
     * Deletes the specified property of a given table.
     * @param tableName Name of a table
     * @param propName Property name
     * @throws SQLException
     */
    public void deleteTableProperty( String tableName, String propName ) throws SQLException {

        deleteProperty(tablePrefix(tableName) + "." + propName);
    }

    /**
     * Deletes all properties of the specified table.
     * @param tableName Name of a table
     * @throws SQLException
     */
    public void deleteTableProperties( String tableName ) throws SQLException {

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        String sql =
            "DELETE FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN +
            " LIKE ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            // The leading % also matches "idxtable." names and any other name containing
            // "table.<name>.", regardless of this object's indexTable mode.
            stmt.setString(1, "%table." + tableNameWithSchema + ".%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }

        sql =
            "DELETE FROM " + propertyTableName + " WHERE " + NAME_COLUMN + " LIKE ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        stmt = con.prepareStatement(sql);

        try {
            // This deletes the "update.<table>." entries that belong to the same table.
            stmt.setString(1, "update." + tableNameWithSchema + ".%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    public void setMDTableProperty(
        String tableName,
        String descrName,
        String propName,
        String propValue) throws SQLException {

        setProperty(
            tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "." + descrName + "." + propName,
            propValue);
    }

    public String getMDTableProperty(
        String tableName,
        String descrName,
        String propName) throws SQLException {

        return getProperty(
            tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "." + descrName + "." + propName);
    }

    public void deleteMDTableProperty(
        String tableName,
        String descrName,
        String propName) throws SQLException {

        deleteProperty(
            tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "." + descrName + "." + propName);
    }

    /**
     * Increments a numeric (long type) property.
     * Adds 1 to the value of the given property in the properties
     * table. If the property cannot be found, then a new property is added.
     * @param name name of property
     * @return the new value of the property
     * @throws SQLException
     */
    public long incrementProperty(String name) throws SQLException {
        // A missing property starts at 1. Reading and writing are separate statements, so
        // concurrent increments can be lost or fail on insert. A non-numeric stored value throws
        // NumberFormatException.
        long value = 0;
        String s = getProperty(name);

        if (s == null) {
            addProperty(name, "1");
            value = 1;
        } else {
            value = Long.parseLong(s) + 1;
            updateProperty(name, Long.toString(value));
        }
        return value;
    }

    /**
     * Removes a property from the properties table.
     * @param name name of property
     * @throws SQLException
     */
    public void deleteProperty(String name) throws SQLException {
        String sql =
            "DELETE FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN + " = ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, name);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    private static String createCreateStatement(ConnectionHandler conh, boolean constraintNeeded, int mySqlTableType)
                throws SQLException {

        TypeConverter tc = new TypeConverter(conh.getConnection());
        String propertyTableName = conh.getPropertyTable();
        int dbmsType = DatabaseOptions.getDBMSType(conh.getConnection());
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        // This DBMS type needs an explicit size on the binary type, giving for example "BLOB(1M)".
        if(dbmsType == DatabaseOptions.DB2) {
            typeName += "(1M)";
        }

        // Both name and plain value are VARCHAR(COLUMN_LENGTH). The name is the primary key, which
        // is what gives the one-row-per-name rule the rest of the class relies on.
        String sql = "CREATE TABLE " + propertyTableName + "(\n" +
                "\t" + NAME_COLUMN + " " + tc.getLocalTypeByCode(Types.VARCHAR) +
                "(" + COLUMN_LENGTH + ") NOT NULL " +
                (constraintNeeded ? "CONSTRAINT Constraint_" + propertyTableName + "_PK " : "") + "PRIMARY KEY,\n" +
                "\t" + VALUE_COLUMN + " " + tc.getLocalTypeByCode(Types.VARCHAR) + "(" + COLUMN_LENGTH + "), " +
                VALUE_COLUMN_EXT + " " + typeName;

        sql+=")";

        // MySQL storage engine: 0 = none given, 1 = InnoDB, 2 = MyISAM
        if ((dbmsType == DatabaseOptions.MYSQL) && (mySqlTableType != MYSQL_DEFAULT_TABLE_TYPE)) {
            sql+=" ENGINE=";
            switch(mySqlTableType) {
                case MYSQL_FORCE_INNO_DB: sql+="INNODB;"; break;
                case MYSQL_FORCE_MYISAM: sql+="MyISAM;"; break;
                default:
                    throw new IllegalStateException("MySQL table type " + mySqlTableType + " is not supported");
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        return sql;
    }

    /**
     * Returns {@code true} if the property table for the given table connection is already
     * created and available, otherwise {@code false}.
     * @param conh connection handler wrapping a {@code Connection} to a pre-existing table
     * @return returns {@code true} if the property table for the given table connection is already
     * created and available, otherwise {@code false}
     */
    public static boolean propertyTableExists( ConnectionHandler conh ) {
        try {
            return TableUtil.isTableExists(conh.getConnection(), conh.getPropertyTable());
        } catch (SQLException e) {
            logger.throwing("DatabaseProperties", "propertyTableExists", e);
            return false;
        }
    }

    /**
     * Creates a property table for a connection. Property table
     * name is given by {@link ConnectionHandler}.
     * @param conh connection handler wrapping a {@code Connection} to a pre-existing table
     * @throws SQLException
     */
    public static void createPropertyTable( ConnectionHandler conh )  throws SQLException {

        createPropertyTable(conh, 0);
    }

    /**
     * Table creation comes first, then the options are saved into it, then the cache registration
     * table is created. The later steps write to the property table, so this order is required.
     */
    public static void createPropertyTable( ConnectionHandler conh, int mySqlTableType )  throws SQLException {

        Connection con = conh.getConnection();

        DatabaseOptions dbOptions = new DatabaseOptions(conh);

        boolean constraintNeeded = dbOptions.constraintNeededForPrimaryKey;

        String sql = createCreateStatement(conh, constraintNeeded, mySqlTableType);

        Statement stmt = con.createStatement();

        try {
            stmt.executeUpdate(sql);
        }
        catch(SQLException e1) {
            System.err.println("Error executing statement:\n" + sql);
            e1.fillInStackTrace();
            throw e1;
        }
        finally {
            stmt.close();
        }

        dbOptions.save(conh);

        TableInfo.createCacheRegistrationTableWithProperty(conh);
    }

    /**
     * Returns a vector containing the names of the structure tables in the
     * database.
     * @throws SQLException
     * @return vector containing the structure tables
     */

    public Vector<String> getStructureTableNames() throws SQLException {
        Vector<String> names = new Vector<String>();
        // The mode decides whether "table." or "idxtable." names are listed. The numberOfBits
        // fingerprint property marks a structure table.
        String start = indexTable ? "idxtable." : "table.";
        String end = ".fingerprint.numberOfBits";

        String sql =
            "SELECT " + NAME_COLUMN +
            " FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN +
            " LIKE " + "'" + start + "%" +
            end + "'";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        Statement stmt = con.createStatement();

        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    // trim() handles padded values from fixed-width columns before the prefix and
                    // suffix are cut off. For example, "table.S.T.fingerprint.numberOfBits" yields
                    // "S.T".
                    nameColumn=nameColumn.trim();
                    String name = nameColumn.substring(start.length(), nameColumn.length() - end.length());
                    names.addElement(name);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("Structure tables: %s", names));
        }

        return names;
    }

    /**
     * Returns an array containing the molecular indices properties names of a given table.
     * If there are no descriptors defined for the table, then the result is
     * a zero length String array.
     * @param tableName name of table
     * @throws SQLException
     * @return String array containing the names of the available molecular descriptors
     */
    public String[] getMolecularDescriptors( String tableName ) throws SQLException {

        String propsPrefix = tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + ".";
        String postFix = ".Type";
        return getNames(propsPrefix, postFix);
    }

    /**
     * Returns {@code false} if and only if there isn't any MD property defined.
     * @return true if any MD property is defined, otherwise false.
     * @throws SQLException
     */
    public boolean isMolecularDescriptorDefined() throws SQLException {

        // This matches MD descriptors of both "table." and "idxtable." tables, whatever the mode
        // of this object.
        String prop = "%table.%" + "." + MD_PROPERTY_PREFIX + ".%.Type";
        String sql = "SELECT " + NAME_COLUMN +
        " FROM " + propertyTableName +
        " WHERE " + NAME_COLUMN +
        " LIKE " + "'" + prop + "'";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        Statement stmt = con.createStatement();

        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                    return true;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return false;
    }

    private void jchemTablesOnly() {
        if (indexTable) {
            throw new UnsupportedOperationException("This operation doesn't support JChem Cartridge index tables.");
        }
    }

    public String[] getMDConfigs(String tableName, String descriptorName) throws SQLException {
        String propsPrefix = tablePrefix(tableName) + ".MD." + descriptorName + ".CONF.";
        String sql = "SELECT " + NAME_COLUMN +
        " FROM " + propertyTableName +
        " WHERE " + NAME_COLUMN +
        " LIKE ?" + " ORDER BY " + NAME_COLUMN;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        List<String> mdConfigs = new Vector<String>();

        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, propsPrefix + "%");
            ResultSet rs = stmt.executeQuery();

            try {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    // Only the prefix is removed, so the names keep whatever follows "CONF." and
                    // come back sorted by full property name.
                    String name = nameColumn.substring(propsPrefix.length());
                    mdConfigs.add(name);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        String[] configs = new String[mdConfigs.size()];

        for (int i=0; i<configs.length; i++) {
            configs[i] = mdConfigs.get(i);
        }

        return configs;
    }

    /**
     * The schema-qualified name from TableInfo keeps keys the same whether or not the caller gave
     * a schema.
     */
    String tablePrefix(String tableName) throws SQLException {
        return (indexTable ? "idxtable." : "table.") + TableInfo.getTableNameWithSchema(con, tableName);
    }

    /**
     * Returns the properties of a specified molecular descriptor as a java.util.Properties.
     * If there are no properties defined for the descriptor,
     * then the result is an empty Properties object.
     * @param tableName name of the table
     * @param descriptorID name of the molecular descriptor
     * @return the properties of the descriptor
     * @throws SQLException
     */
    public Properties getMdProperties(
        String tableName, String descriptorID) throws SQLException {

        String prefix = tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "." + descriptorID + ".";
        String sql =
            "SELECT *  FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN +
            " LIKE ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, prefix + "%");
            ResultSet rs = stmt.executeQuery();

            try {
                Properties props = new Properties();

                while (rs.next()) {
                    String name = rs.getString(NAME_COLUMN);
                    String value = rs.getString(VALUE_COLUMN);

                    // Column 3 is the extended binary column when SELECT * returns the columns in
                    // creation order. Rows where both columns are NULL are skipped, and the keys
                    // keep their full prefixed names.
                    if (value == null) {
                        value = DatabaseTools.readString(rs, 3);
                    }
                    if (value != null) {
                        props.setProperty(name, value);
                    }
                }

                return props;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns the names of the available molecular indices of the table.
     * If there are no indices defined for the table, then the result is
     * a zero length String array.
     * @param tableName name of table
     * @throws SQLException
     * @return String array containing the names of the available molecular indices
     */
    public String[] getMolecularDescriptorNames(String tableName)
    throws SQLException {

        return new MDTableHandler(
            new ConnectionHandler(con, propertyTableName),
            tableName, indexTable)
            .getMolecularDescriptors();
    }

    /**
     * Deletes the properties of the given molecular descriptor.
     * The method does not throw an exception in case of a non-existing descriptor.
     * @param tableName name of the table
     * @param descriptorID name of molecular descriptor to be removed
     * @throws SQLException
     */
    void deleteMDProperties(String tableName, String descriptorID) throws SQLException {
        String prefix = tablePrefix(tableName) + "." + MD_PROPERTY_PREFIX + "." + descriptorID + ".";
        String sql = "DELETE  FROM " + propertyTableName +
        " WHERE " + NAME_COLUMN +
        " LIKE ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, prefix + "%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    String[] getSynthesisNames() throws SQLException {
        jchemTablesOnly();

        String propsPrefix = "synthesis.";
        String postFix = ".Settings";
        return getNames(propsPrefix, postFix);
    }

    private String[] getNames(String propsPrefix, String postFix) throws SQLException {
        String sql =
            "SELECT " + NAME_COLUMN +
            " FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN +
            " LIKE ?";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        List<String> namesList = new ArrayList<String>();

        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, propsPrefix + "%" + postFix);
            ResultSet rs = stmt.executeQuery();

            try {
                while (rs.next()) {
                    String nameColumn = rs.getString(1);
                    // For example, prefix "synthesis." with postfix ".Settings" turns
                    // "synthesis.X.Settings" into "X". In LIKE, "_" and "%" inside the prefix act
                    // as wildcards.
                    String name = nameColumn.substring(propsPrefix.length(), nameColumn.length() - postFix.length());
                    namesList.add(name);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        String[] names = new String[namesList.size()];

        for (int i=0; i<names.length; i++) {
            names[i] = namesList.get(i);
        }

        return names;
    }


    void deleteSynthesisProperties(String synthesisName)  throws SQLException {
        String prefix = "synthesis." + synthesisName + ".";
        String sql = "DELETE FROM " + propertyTableName +
        " WHERE " + NAME_COLUMN +
        " LIKE ?" ;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, prefix + "%");
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    public boolean isUsePreparedStatement() {
        return usePreparedStatement;
    }

    /**
     * Enable or disable the use of a reused {@link PreparedStatement} when querying properties.
     */
    public void setUsePreparedStatement(boolean usePreparedStatement) {
        this.usePreparedStatement = usePreparedStatement;
    }

    public String[] getChemTermColumns(String tableName) throws SQLException {
        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        String propsPrefix = CTColumnPropUtil.getChemTermColumnPropNamePfx(tableNameWithSchema, indexTable);
        String sql =
            "SELECT " + NAME_COLUMN + " FROM " + propertyTableName +
            " WHERE " + NAME_COLUMN + " LIKE ?";

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        List<String> ctColNames = new Vector<String>();
        PreparedStatement stmt = con.prepareStatement(sql);

        try {
            stmt.setString(1, propsPrefix + "%");
            ResultSet rs = stmt.executeQuery();

            try {
                while (rs.next()) {
                    String propName = rs.getString(1);

                    // The column name is the text after the last dot, upper-cased, so lookups by
                    // column do not depend on case.
                    int lastDotPos = propName.lastIndexOf('.');
                    String colName = propName.substring(lastDotPos + 1);
                    ctColNames.add(colName.toUpperCase());
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return ctColNames.toArray(new String[ctColNames.size()]);
    }

    public boolean isChemTermColumnDefined() throws SQLException {
        String prop = "%table.%.chemTermColumn.%";
        String sql = "SELECT " + NAME_COLUMN +
        " FROM " + propertyTableName +
        " WHERE " + NAME_COLUMN +
        " LIKE " + "'" + prop + "'";

        Statement stmt = con.createStatement();

        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                    return true;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return false;
    }

    public void setChemTermForColumn(
        String tableName, String columnName,
        String expression) throws SQLException {

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        String name = CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema, indexTable, columnName);
        String value = expression;
        setProperty(name, value);
    }

    public String getChemTermForColumn(
        String tableName, String columnName) throws SQLException {

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        return getProperty(CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema, indexTable, columnName));
    }

    public void deleteChemTermForColumn(
        String tableName, String columnName) throws SQLException {

        String tableNameWithSchema = TableInfo.getTableNameWithSchema(con, tableName);
        deleteProperty(CTColumnPropUtil.getChemTermColumnPropName(tableNameWithSchema, indexTable, columnName));
    }

    /**
     * Get the table type. Returns 2 if the table type property is not set.
     * @param tableName name of the table
     * @return the table type
     * @throws SQLException
     */
    public int getTableType(String tableName) throws SQLException {
        // When the property is absent, table type 2 is the default.
        int mode =
            getIntProperty(tablePrefix(tableName) + "." + "tableType");
        if (mode == Integer.MIN_VALUE) {
            mode = 2;
        }
        return mode;
    }

    public String setCacheRegistrationTableName() throws SQLException {
        // An unqualified property table name is first qualified with its schema, so "P" may become
        // "SCHEMA.P_CR".
        String tableName = propertyTableName.indexOf('.') == -1 ?
                TableInfo.getTableNameWithSchema(con, propertyTableName) : propertyTableName;
        String cacheRegTableName = tableName + "_CR";
        setProperty("cache.registration_table", cacheRegTableName);

        return cacheRegTableName;
    }

    public String getCacheRegistrationTableName() throws SQLException {
        return getProperty("cache.registration_table");
    }

    public boolean isTautomerDuplicateFilteringEnabled(String tableName) throws SQLException {
        int tableType = getTableType(tableName);
        // Table types 4 and 3 never use tautomer duplicate filtering, whatever the property says.
        if(tableType == TABLE_TYPE_QUERY_STRUCTURES || tableType == TABLE_TYPE_MARKUSH_LIBRARIES) {
            return false;
        }
        String prop = getProperty(tablePrefix(tableName) + "." + "tautomerDuplicateFiltering");

        if(prop!=null && prop.trim().equalsIgnoreCase("true")) return true;
        return false;
    }

    /**
     * @param tableName name of the table
     * @return {@code false} only if the property is set to a value other than {@code true}
     * @throws SQLException
     */
    @Deprecated
    public boolean isGenericTautomerProtectsChirality(String tableName) throws SQLException {
        String prop = getProperty(
            tablePrefix(tableName) + "." + "genericTautomerProtectsChirality");
        // Defaults to true when the property is absent; only an explicit non-"true" value turns it
        // off.
        if(prop!=null && !prop.trim().equalsIgnoreCase("true")) return false;
        return true;
    }

    /**
     * @param tableName name of the table
     * @return {@code true} only if the property is set to {@code true}
     * @throws SQLException
     */
    @Deprecated
    public boolean isSetSwitchOffAllProtectionsForTDF(String tableName) throws SQLException {
        String prop = getProperty(
            tablePrefix(tableName) + "." + "switchOffAllProtections");

        if(prop!=null && prop.trim().equalsIgnoreCase("true")) return true;
        return false;
    }

    public boolean isDatabaseReadonly() throws SQLException {
        String prop = getProperty(PROP_READONLY_DATABASE_NAME);
        // Any value other than "false", ignoring case and surrounding space, counts as read-only,
        // including an empty or misspelled value.
        if (prop != null && !prop.trim().equalsIgnoreCase("false")) return true;
        
        return false;
    }
    
    /** Closes the reused reader PreparedStatement, if it was created. */
    public void close() throws SQLException {
        if(readerPreparedStatement != null) readerPreparedStatement.close();
    }

    public String[] getFingerprintParams(String tableName) throws SQLException {
        String[] fpParams = new String[3];
        String prefix = tablePrefix(tableName) + ".";

        fpParams[0] = getProperty( prefix + "fingerprint.numberOfBits");
        fpParams[1] = getProperty( prefix + "fingerprint.numberOfOnes");
        fpParams[2] = getProperty( prefix + "fingerprint.numberOfEdges");

        return fpParams;
    }

    public Map<String, String> getTableProperties(String tableName) throws SQLException {
        Map<String, String> tableProps = new HashMap<String, String>();
        String prefix = tablePrefix(tableName) + ".";

        String sql = "SELECT " + NAME_COLUMN + ", " + VALUE_COLUMN +
            " FROM " + propertyTableName + " WHERE " + NAME_COLUMN + " LIKE ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }

        PreparedStatement stmt = con.prepareStatement(sql);
        try {
            stmt.setString(1, prefix + "%");
            ResultSet rs = stmt.executeQuery();
            try {
                while(rs.next()) {
                    // Only the plain value column is read, so long properties stored in the
                    // extended column appear here as null values.
                    tableProps.put(rs.getString(1).substring(prefix.length()), rs.getString(2));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return tableProps;
    }

    public boolean isDuplicateFilteringOption(String tableName) throws SQLException {
        String prop = getProperty(
            tablePrefix(tableName) + "." + "duplicateFiltering");

        // This is an exact, case-sensitive comparison with no trimming, unlike the other boolean
        // readers in this class.
        if(prop!=null && prop.equals("true")) return true;
        return false;
    }

    /**
     * Returns all properties
     * @return the names and values of all properties as text
     * @throws SQLException
     */
    public StringBuilder getAllProperties() throws SQLException {
        StringBuilder sb = new StringBuilder("\n===============Content of JChem property table ======================\n");
        String sql = "SELECT " + NAME_COLUMN + " FROM " + propertyTableName + " ORDER BY " + NAME_COLUMN;

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("sql=%s", sql));
        }
        Statement stmt = con.createStatement();

        try {
            ResultSet rs = stmt.executeQuery(sql);

            try {
                while (rs.next()) {
                    String propertyName = rs.getString(1);
                    // Issues one extra query per row through getProperty, so long values are
                    // included too.
                    sb.append(propertyName).append("\n\t").append(getProperty(propertyName)).append("\n");
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        return sb;
    }

    public static String getCacheRegistrationTableName(ConnectionHandler conh) throws SQLException {
        // The temporary instance is not closed. It creates no reused statement unless
        // prepared-statement mode is switched on.
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        String cacheRegisterTableName = dp.getCacheRegistrationTableName();

        return cacheRegisterTableName;
    }

    public String getTableNameWithSchema(String tableName) throws SQLException {
        return TableInfo.getTableNameWithSchema(con, tableName);
    }

    public int getDbmsType() {
        return dbmsType;
    }

    public CacheUpdaterType getCacheUpdaterType(String tableName) throws SQLException {
        String cacheUpdaterString = getTableProperty(tableName, "cacheUpdaterType");

        if(cacheUpdaterString == null || cacheUpdaterString.trim().length() == 0) {
            return CacheUpdaterType.getDefaultType();
        }
        // Surrounding blanks are trimmed. An unknown name throws IllegalArgumentException from
        // valueOf.
        return CacheUpdaterType.valueOf(cacheUpdaterString.trim());
    }

    public void setCacheUpdaterType(String tableName, CacheUpdaterType cacheUpdaterType) throws SQLException {
        setTableProperty(tableName, "cacheUpdaterType", cacheUpdaterType.name());
    }
}
