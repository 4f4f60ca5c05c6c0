/*
 * Reads the values of a fixed list of columns from a structure table, one cd_id at a time, through
 * a single prepared statement that is built on first use and reused by later reads. The statement
 * selects the columns in array order, so each returned list lines up with that array, and a cd_id
 * with no row gives an empty list. close releases the statement if one was prepared; the
 * connection passed in is never closed here.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the late calculated CT values with SQL queries.
 */
public class SqlAutocalcCtValueFilter implements AutocalcCtValueFilter {
    private static Logger logger = Logger.getLogger(SqlAutocalcCtValueFilter.class.getName());

    /**
     * Supplied by the caller and used only to prepare the statement; this class does not close it.
     */
    private Connection connection;

    private String structureTable;

    private String[] substitutedCtColumns;

    private PreparedStatement _rowReaderPreparedStatement = null;

    /**
     * @param connection database connection
     * @param structureTable table with the data
     * @param substitutedCtColumns columns which are late calculated and should be read
     */
    public SqlAutocalcCtValueFilter(Connection connection, String structureTable, String[] substitutedCtColumns) {
        this.connection = connection;
        this.structureTable = structureTable;
        this.substitutedCtColumns = substitutedCtColumns;
    }

    /**
     * @return String containing the sql query
     */
    private String getRowReaderSQL() {
        // For columns {"a","b"} and table "t" this builds "SELECT a,b FROM t WHERE cd_id=?", with
        // a comma only before the second and later columns.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        if (substitutedCtColumns != null) {
            for (int x = 0; x < substitutedCtColumns.length; x++) {
                if (x > 0) {
                    sql.append(",");
                }
                sql.append(substitutedCtColumns[x]);
            }
        }
        sql.append(" FROM ");
        sql.append(structureTable);
        sql.append(" WHERE cd_id=?");
        String rowReaderSQL = sql.toString();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("rowReaderSQL at init: " + rowReaderSQL);
        }

        return rowReaderSQL;
    }

    /**
     * @return prepared statement for the late calculated columns
     * @throws SQLException if the statement cannot be prepared
     */
    private PreparedStatement getReaderPstmt() throws SQLException {
        // Prepared once and cached, so the SQL text is fixed by the constructor arguments.
        if (_rowReaderPreparedStatement == null) {
            _rowReaderPreparedStatement = connection.prepareStatement(getRowReaderSQL());
        }

        return _rowReaderPreparedStatement;
    }


    @Override
    public List<Object> getCtValues(int cdId) throws PersistenceException {
        try {
            List<Object> l = new ArrayList<Object>();

            PreparedStatement pstmt = getReaderPstmt();

            // The cd_id placeholder is the statement's only parameter, so its index is always 1.
            pstmt.setInt(1, cdId);
            ResultSet rs = pstmt.executeQuery();

            try {
                // Only the first matching row is read; when no row matches, the list stays empty.
                boolean found = rs.next();
                if (found) {
                    for (int x = 0; x < substitutedCtColumns.length; x++) {
                        // JDBC result columns are 1-based, so array position x maps to column x +
                        // 1.
                        l.add(rs.getObject(x + 1));
                    }
                }
                return l;
            } finally {
                // The result set is closed even when reading fails, while the statement stays open
                // for the next call.
                rs.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void close() throws PersistenceException {
        try {
            // the statement is only prepared on the first read
            if (_rowReaderPreparedStatement != null) {
                _rowReaderPreparedStatement.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
