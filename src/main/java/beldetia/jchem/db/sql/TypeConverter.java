package beldetia.jchem.db.sql;

import beldetia.jchem.db.DatabaseConstants;
import beldetia.jchem.db.DatabaseOptions;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Translates between the JDBC type codes ({@link Types}) and the column type names of the
 * database a connection talks to, and turns text values into the objects a column takes.
 */
public class TypeConverter {

    private final int dbmsType;
    private final Map<Integer, String> driverTypes = new HashMap<>();

    public TypeConverter(Connection con) throws SQLException {
        dbmsType = DatabaseOptions.getDBMSType(con);
        for (Map.Entry<String, Integer> e : getLocalTypes(con).entrySet()) {
            // putIfAbsent keeps the first name the driver lists for a code, because getLocalTypes
            // keeps the driver's order.
            driverTypes.putIfAbsent(e.getValue(), e.getKey());
        }
    }

    /**
     * The column type name of this database for a JDBC type code: the usual name where the
     * database spells it its own way (PostgreSQL "bytea", Oracle "NUMBER" ...), else the first name
     * the driver lists for the code, else the JDBC name.
     */
    public String getLocalTypeByCode(int sqlType) {
        String known = knownType(dbmsType, sqlType);
        if (known != null) {
            return known;
        }
        String name = driverTypes.get(sqlType);
        // JDBCType.valueOf throws IllegalArgumentException for a code that is not a JDBC type.
        return name != null ? name : JDBCType.valueOf(sqlType).getName();
    }

    private static String knownType(int dbms, int sqlType) {
        switch (dbms) {
            case DatabaseConstants.POSTGRESQL:
                switch (sqlType) {
                    case Types.BLOB: case Types.LONGVARBINARY: case Types.VARBINARY: return "bytea";
                    case Types.CLOB: case Types.LONGVARCHAR: return "text";
                    case Types.VARCHAR: return "varchar";
                    case Types.INTEGER: return "integer";
                    case Types.BIGINT: return "bigint";
                    case Types.DOUBLE: case Types.FLOAT: return "double precision";
                    case Types.REAL: return "real";
                    case Types.BIT: case Types.BOOLEAN: return "boolean";
                    case Types.TIMESTAMP: return "timestamp";
                    default: return null;
                }
            case DatabaseConstants.MYSQL:
                switch (sqlType) {
                    case Types.BLOB: case Types.LONGVARBINARY: return "LONGBLOB";
                    case Types.CLOB: case Types.LONGVARCHAR: return "LONGTEXT";
                    case Types.VARCHAR: return "VARCHAR";
                    case Types.INTEGER: return "INT";
                    case Types.DOUBLE: case Types.FLOAT: return "DOUBLE";
                    case Types.BIT: case Types.BOOLEAN: return "BIT";
                    case Types.TIMESTAMP: return "DATETIME";
                    default: return null;
                }
            case DatabaseConstants.DERBY:
                switch (sqlType) {
                    case Types.BLOB: return "BLOB";
                    case Types.LONGVARBINARY: return "LONG VARCHAR FOR BIT DATA";
                    case Types.CLOB: return "CLOB";
                    case Types.LONGVARCHAR: return "LONG VARCHAR";
                    case Types.VARCHAR: return "VARCHAR";
                    case Types.INTEGER: return "INTEGER";
                    case Types.DOUBLE: case Types.FLOAT: return "DOUBLE";
                    // BIT columns are declared "DEFAULT 0" and compared with 0 and 1
                    case Types.BIT: case Types.BOOLEAN: return "SMALLINT";
                    case Types.TIMESTAMP: return "TIMESTAMP";
                    default: return null;
                }
            case DatabaseConstants.ORACLE:
                switch (sqlType) {
                    case Types.BLOB: case Types.LONGVARBINARY: return "BLOB";
                    case Types.CLOB: case Types.LONGVARCHAR: return "CLOB";
                    case Types.VARCHAR: return "VARCHAR2";
                    // BIT and BOOLEAN become NUMBER here, which matches the 0/1 integers that
                    // convert produces for Oracle.
                    case Types.INTEGER: case Types.BIT: case Types.BOOLEAN: return "NUMBER";
                    case Types.DOUBLE: case Types.FLOAT: return "FLOAT";
                    case Types.TIMESTAMP: return "TIMESTAMP";
                    default: return null;
                }
            default:
                return null;
        }
    }

    /**
     * The column type names the driver of the connection lists, each with its JDBC type code, in
     * the driver's order.
     */
    public static Map<String, Integer> getLocalTypes(Connection con) throws SQLException {
        Map<String, Integer> types = new LinkedHashMap<>();
        DatabaseMetaData md = con.getMetaData();
        try (ResultSet rs = md.getTypeInfo()) {
            while (rs.next()) {
                // A type name listed twice keeps the code it had first.
                types.putIfAbsent(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"));
            }
        }
        return types;
    }

    /**
     * The value of a column of the given JDBC type read from text: a number, a boolean (a number
     * 0/1 on Oracle), a date/time or the text itself; null for null or blank text of a non-text
     * type.
     *
     * @param dbType the DBMS type code ({@link DatabaseConstants})
     * @throws SQLException if the text is not a value of the type
     */
    public static Object convert(int dbType, String value, int sqlType) throws SQLException {
        // Null stays null for every type, text types included.
        if (value == null) {
            return null;
        }
        String v = value.trim();
        try {
            switch (sqlType) {
                case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
                case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                    // Text types get the untrimmed value, so blank text stays blank and is never
                    // turned into null.
                    return value;
                default:
                    break;
            }
            // For non-text types, blank text means no value; for example, "  " for an INTEGER
            // column gives null.
            if (v.isEmpty()) {
                return null;
            }
            switch (sqlType) {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                    // NumberFormatException is an IllegalArgumentException, so bad numbers end up
                    // as the SQLException below. TINYINT and SMALLINT come back as Integer.
                    return Integer.valueOf(v);
                case Types.BIGINT:
                    return Long.valueOf(v);
                case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                    return Double.valueOf(v);
                case Types.NUMERIC: case Types.DECIMAL:
                    return new BigDecimal(v);
                case Types.BIT: case Types.BOOLEAN:
                    // Any other text, including "0", "no" or text that is not a boolean at all, is
                    // false rather than an error.
                    boolean b = v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("y")
                            || v.equalsIgnoreCase("yes");
                    return dbType == DatabaseConstants.ORACLE ? Integer.valueOf(b ? 1 : 0) : Boolean.valueOf(b);
                case Types.DATE:
                    // Text longer than yyyy-mm-dd is parsed as a timestamp, and its milliseconds
                    // go into the Date unchanged.
                    return v.length() > 10 ? new Date(Timestamp.valueOf(v).getTime()) : Date.valueOf(v);
                case Types.TIME:
                    return Time.valueOf(v);
                case Types.TIMESTAMP:
                    // Exactly 10 characters is read as a date, which gives midnight of that day.
                    return v.length() == 10 ? new Timestamp(Date.valueOf(v).getTime()) : Timestamp.valueOf(v);
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    // Binary columns take the UTF-8 bytes of the untrimmed text.
                    return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            throw new SQLException("Value '" + value + "' is not of type " + JDBCType.valueOf(sqlType).getName(), e);
        }
    }
}
