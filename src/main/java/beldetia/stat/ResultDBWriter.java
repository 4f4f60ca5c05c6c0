package beldetia.stat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts results into a database table through an SQL insert statement, all records in one
 * transaction.
 */
public class ResultDBWriter extends ResultProcessor {
    private final Connection con;
    private final String insertSQL;
    private PreparedStatement statement;

    public ResultDBWriter(Connection con, String insertSQL) {
        this.con = con;
        this.insertSQL = insertSQL;
    }

    /**
     * A table has no header line: the insert statement is prepared instead, inside a new
     * transaction.
     */
    @Override
    public void writeHeader(String header) {
        try {
            // Auto-commit is turned off, so the records become visible only when close() commits
            // them. writeHeader must come before writeRecord, which needs the statement.
            con.setAutoCommit(false);
            statement = con.prepareStatement(insertSQL);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot prepare result insert: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts the values as the parameters of the statement, in order.
     */
    @Override
    public void writeRecord(Object[] values) {
        try {
            // Value i binds to the (i + 1)th placeholder, because JDBC indices are 1-based. The
            // array must match the placeholders of the statement.
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    // setNull needs the SQL type of the column, so it is taken from the parameter
                    // metadata.
                    statement.setNull(i + 1, statement.getParameterMetaData().getParameterType(i + 1));
                } else {
                    statement.setObject(i + 1, values[i]);
                }
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot insert result: " + e.getMessage(), e);
        }
    }

    /**
     * Commits the transaction of the records inserted.
     */
    @Override
    public void close() {
        // Without writeHeader no transaction was started, so there is nothing to commit.
        if (statement == null) {
            return;
        }
        try {
            con.commit();
            statement.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot commit results: " + e.getMessage(), e);
        }
    }
}
