package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Rewrites selected structure-table columns of single rows by cd_id, either in place or into the
 * pre-regeneration temporary table. Column order in ctColumns fixes the parameter order of every
 * statement and the expected order of the values array.
 */
public class CTColumnsUpdater {

    private String tableName;
    private String[] ctColumns;
    private int colCount;
    private int regenMode = 0;
    private ConnectionHandler connectionHandler;
    private int[] fieldTypes = null;

    /**
     * Creates an updater using the given regeneration mode
     *
     * @param connectionHandler
     * @param tableName
     * @param ctColumns
     * @param regenMode
     * @throws java.sql.SQLException
     */

    public CTColumnsUpdater(ConnectionHandler connectionHandler, String tableName, String[] ctColumns, int regenMode)
            throws SQLException {
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
        this.ctColumns = ctColumns;
        this.colCount = ctColumns.length;
        this.regenMode = regenMode;
        // Column SQL types are read once here, so a table lacking any listed column makes
        // construction fail rather than the first update.
        getCTFieldTypes();
    }


    /**
     * Creates an updater directly updating the given columns
     *
     * @param connectionHandler
     * @param tableName
     * @param ctColumns
     * @throws java.sql.SQLException
     */

    public CTColumnsUpdater(ConnectionHandler connectionHandler, String tableName, String[] ctColumns)
            throws SQLException {
        this.connectionHandler = connectionHandler;
        this.tableName = tableName;
        this.ctColumns = ctColumns;
        this.colCount = ctColumns.length;
        getCTFieldTypes();
    }


    /**
     * Updates a row with cd_id = id by replacing the ct columns values with the values of the given data array (which should have the same size as
     * ctColumns). In pre-regeneration mode the values are inserted into the temporary table instead and the row is
     * marked with <code>UpdateHandler.setPreCalculated</code>.
     *
     * @param id
     * @param values
     * @throws java.sql.SQLException
     */

    public synchronized void updateRow(int id, Object[] values) throws SQLException {
        // A new statement is prepared and closed on every call, so no statement is shared between
        // calls; the method is synchronized on the instance.
        PreparedStatement updaterStmt = createUpdateStatement();

        try {
            // null values are bound with the column's SQL type

            for (int x = 0; x < colCount; x++) {
                Object value = values[x];
                if (value == null) {
                    // Typed null binding uses the column's own SQL type read at construction,
                    // since some drivers reject setNull with an unknown type.
                    updaterStmt.setNull(x + 1, fieldTypes[x]);
                } else {
                    updaterStmt.setObject(x + 1, value);
                }
            }

            // cd_id is always the last parameter, after the colCount value parameters, for both
            // the UPDATE and the INSERT form.
            updaterStmt.setInt(colCount + 1, id);

            updaterStmt.execute();
            // Only regeneration mode 1 marks the row as precalculated, and only after the insert
            // has executed without an exception.
            if (regenMode == 1) {
                UpdateHandler.setPreCalculated(connectionHandler, tableName, id, true);
            }
        } finally {
            updaterStmt.close();
        }
    }


    private void getCTFieldTypes() throws SQLException {
        Statement stmt = connectionHandler.getConnection().createStatement();
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            for (int x = 0; x < colCount; x++) {
                if (x > 0)
                    sql.append(",");
                sql.append(ctColumns[x]);
            }
            sql.append(" FROM ");
            sql.append(tableName);
            // No row is expected to match cd_id=0, so the query only yields column metadata
            // without reading data.
            sql.append(" WHERE cd_id=0"); //create empty result set and metadata

            ResultSet rs = stmt.executeQuery(sql.toString());
            try {
                ResultSetMetaData rmd = rs.getMetaData();
                fieldTypes = new int[colCount];
                for (int i = 0; i < colCount; i++) {
                    // Metadata columns are 1-based; fieldTypes[i] holds the type of ctColumns[i].
                    fieldTypes[i] = rmd.getColumnType(i + 1);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns with an UPDATE statement which sets all ct columns
     * (specified in the ctColumns array) of the row with cd_id=?, where ?
     * is the last parameter of the prepared statement. In pre-regeneration
     * mode an INSERT statement into the temporary table is returned instead,
     * with cd_id as the last parameter.
     *
     * @return
     * @throws java.sql.SQLException
     */
    private PreparedStatement createUpdateStatement() throws SQLException {
        try {
            String sql = "";
            if (regenMode == 1) {
                // Example: columns a,b give "INSERT INTO <temp>(a,b,cd_id) VALUES (?,?,?)".
                sql = "INSERT INTO " + PreRegeneration.getTempTableName(tableName) + "(";
                String values = "";
                for (String ctCol : ctColumns) {
                    sql += ctCol + ",";
                    values += "?,";
                }
                sql += "cd_id) VALUES (" + values + "?)";
            } else {
                // Example: columns a,b give "UPDATE t SET a=?, b=? where cd_id = ?".
                sql = "UPDATE " + tableName + " SET ";
                for (int x = 0; x < colCount; x++) {
                    if (x > 0)
                        sql += ", ";
                    sql += ctColumns[x] + "=?";
                }
                sql += " where cd_id = ?";
            }
            return connectionHandler.getConnection().prepareStatement(sql);
        } catch (Throwable tbl) {
            tbl.printStackTrace();
            // Any failure, SQLException included, leaves this method unchecked as a
            // RuntimeException rather than as the declared SQLException.
            throw new RuntimeException(tbl);
        }
    }

}
