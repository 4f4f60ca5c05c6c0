package beldetia.util;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Static helpers for JDBC connections, table metadata and reading column values.
 */
public class DatabaseTools {

    /**
     * Tests if the connection is alive. Just attempts to execute
     * "select 1".
     *
     * @return true if connection is alive (calling <code>con.isClosed()</code> can return false)
     * otherwise false.
     * @see  java.sql.Connection#isClosed()
     */
    public static boolean isConnectionAlive(Connection con) {
        try {
            String s = "SELECT 1";
            // A statement is used instead of isClosed, since a dropped connection can still report
            // itself as open; any SQLException counts as dead.
            Statement stmt = con.createStatement();

            try {
                stmt.executeQuery(s);
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            System.err.println("Connection is dead.");
            return false;
        }

        return true;
    }

    /**
     * Returns the list of the field names of the specified table.
     * @param ch ConnectionHandler opened on the specified table;
     * @param tableName The name of the table;
     * @param types List. The data type names of the field names will be added to it;
     * @return ArrayList&lt;String&gt;. Containing the field names of the table;
     */
    public static List<String> getFieldNames(ConnectionHandler ch, String tableName, List<String> types)
            throws SQLException {
        // A caller passing null still gets the names, but the types are then discarded.
        if (types == null) {
            types = new ArrayList<String>();
        }
        TableInfo tableFields = TableInfo.getTableInfo(ch, null, tableName);
        Enumeration<FieldInfo> fields = tableFields.elements();
        List<String> tableFieldList = new ArrayList<String>();
        while (fields.hasMoreElements()) {
            FieldInfo fi = fields.nextElement();
            tableFieldList.add(fi.getName());
            // The types list gets the names in the same order as the field list, so index i
            // matches in both.
            types.add(fi.getTypeName());
        }
        return tableFieldList;
    }

    /**
     * Returns an int array containing the {@link java.sql.Types field type identifiers}
     * of the table specified by the ConnectionHandler.
     * @param ch ConnectionHandler opened on the specified table;
     * @param tableName The name of the table;
     * @return int[]. Containing the {@link java.sql.Types field type identifiers} of the table.
     */
    public static int[] getFieldTypes(ConnectionHandler ch, String tableName)
            throws SQLException {
        Connection con = ch.getConnection();
        Statement stmt = con.createStatement();

        try {
            StringBuffer sql = new StringBuffer("SELECT ");
            List<String> fieldList = DatabaseTools.getFieldNames(ch, tableName, new ArrayList<String>());

            for (int x = 0; x < fieldList.size(); x++) {
                if (x != 0) {
                    sql.append(",");
                }
                sql.append(fieldList.get(x));
            }

            // "WHERE 1=2" returns no rows, so only the column metadata is read. The table and
            // field names are joined into the SQL without quoting.
            sql.append(" FROM " + tableName + " WHERE 1=2");

            ResultSet rs = stmt.executeQuery(sql.toString());

            try {
                ResultSetMetaData md = rs.getMetaData();
                int colnum = md.getColumnCount();
                int[] types = new int[colnum];

                for (int x = 0; x < colnum; x++) {
                    // JDBC columns start at 1, so types[0] holds column 1.
                    types[x] = md.getColumnType(x + 1);
                }

                return types;

            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

    }

    public static boolean isTextType(int type) {
        return type == Types.CHAR ||
                type == Types.VARCHAR ||
                type == Types.LONGVARCHAR;
    }

    public static boolean isIntType(int type) {
        return type == Types.TINYINT ||
                type == Types.SMALLINT ||
                type == Types.INTEGER ||
                type == Types.BIGINT;
    }

    public static boolean isRealType(int type) {
        return type == Types.DOUBLE ||
                type == Types.REAL ||
                type == Types.FLOAT ||
                type == Types.DECIMAL ||
                type == Types.NUMERIC;
    }

    /**
     * Reads a byte[] from the specified column of the current row in the given ResultSet.
     * Interprets Blob as binary, String as bytes converted by ByteArrayConverterUtil.
     */
    public static byte[] readBytes(ResultSet rs, int idx) throws SQLException {
        return readBytes(rs, idx, null);
    }

    /**
     * Reads a byte[] from the specified column of the current row in the given ResultSet.
     * Interprets Blob as binary, String as bytes converted by ByteArrayConverterUtil.
     */
    public static byte[] readBytes(ResultSet rs, String columnName) throws SQLException {
        // An index of 0 makes the shared reader look up the column by name.
        return readBytes(rs, 0, columnName);
    }

    private static byte[] readBytes(ResultSet rs, int idx, String columnName) throws SQLException {
        byte[] bytes = null;
        Object result = readBytesOrString(rs, idx, columnName);
        if (result == null) {
            return null;
        } else if (result instanceof String) {
            // Text is turned into bytes by ByteArrayConverterUtil, and readString does the
            // reverse, so the two readers are symmetric.
            bytes = ByteArrayConverterUtil.convertToByteArray((String) result);
        } else {
            bytes = (byte[]) result;
        }
        return bytes;
    }

    /**
     * Reads a String from the specified column of the current row in the given ResultSet.
     * Interprets Blob as binary converted by ByteArrayConverterUtil, String as String, Clob as String.
     */
    public static String readString(ResultSet rs, int idx) throws SQLException {
        // Only the index form is offered here; an index below 1 would make the shared reader look
        // up a null column name.
        if (idx < 1) {
            throw new IllegalArgumentException("Column index must be 1 or higher (\"" + idx + "\")");
        }
        Object result = readBytesOrString(rs, idx, null);
        if (result == null) {
            return null;
        } else if (result instanceof String) {
            return (String) result;
        } else {
            return ByteArrayConverterUtil.convertToString((byte[]) result);
        }
    }

    private static Object readBytesOrString(ResultSet rs, int idx, String columnName) throws SQLException {
        Object o = null;
        // An index above 0 selects by position; otherwise columnName is used.
        if (idx > 0) {
            o = rs.getObject(idx);
        } else {
            o = rs.getObject(columnName);
        }
        if (o == null) {
            return null;
        }
        if (o instanceof Blob) {
            Blob blob = (Blob) o;
            // LOB positions start at 1; the cast to int limits a value to Integer.MAX_VALUE
            // characters or bytes.
            return blob.getBytes(1L, (int) blob.length());
        } else if (o instanceof Clob) {
            Clob clob = (Clob) o;
            return clob.getSubString(1L, (int) clob.length());
        } else if (o instanceof byte[]) {
            return o;
        } else if (o instanceof String) {
            return o;
        } else {
            // Any other value type, for example a number, is an error; the column name is looked
            // up only to build the message.
            String fName = null;
            if (idx > 0) {
                fName = rs.getMetaData().getColumnName(idx);
            } else {
                fName = columnName;
            }
            throw new SQLException("Cannot handle type in field \"" + fName + "\": " + o.getClass().getName());
        }
    }

}
