package beldetia.jchem.cartridge.sharedorajcsrv.jctable;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads the value of an automatically calculated Chemical Terms column of an index or JChem
 * table as text, whatever the column's SQL type: numbers in plain decimal notation without
 * trailing zeros (e.g. 2 and 180.16), other values as stored.
 */
public class ColumnTypeHandler {

    private ColumnTypeHandler() {
    }

    /**
     * @param tableName the table holding the column
     * @param jcpropTableName the JChem property table describing the table
     * @param isJchemTable whether the table is a JChem table (not an index table)
     * @param columnName the Chemical Terms column
     * @param rs a result set positioned on a row
     * @param columnIndex the column's index in the result set
     * @return the value, or null for SQL NULL
     */
    public static String getValue(DbSession dbSession, String tableName, String jcpropTableName,
            boolean isJchemTable, String columnName, ResultSet rs, int columnIndex) throws SQLException {
        // The branch depends on the column's SQL type in the result set, not on the Chemical Terms
        // definition.
        switch (rs.getMetaData().getColumnType(columnIndex)) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.REAL:
            BigDecimal d = rs.getBigDecimal(columnIndex);
            // Zero is returned directly as "0" whatever its scale, e.g. 0.000. Otherwise 180.1600
            // gives "180.16", and 1000 gives "1000" rather than "1E+3".
            return d == null ? null
                    : d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        case Types.BOOLEAN:
        case Types.BIT:
            boolean b = rs.getBoolean(columnIndex);
            // getBoolean returns false for NULL, so wasNull tells NULL apart from false.
            return rs.wasNull() ? null : (b ? "1" : "0");
        default:
            // Other types come as the driver's text.
            return rs.getString(columnIndex);
        }
    }
}
