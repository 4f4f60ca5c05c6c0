/*
 * Runs an SQL query on the connection from the filtering parameters and appends the first column
 * of each row to a caller-supplied collector, as ints or as byte arrays. Both methods set a fetch
 * size of 2000 rows and check a shared stop flag between rows. They close the result set and the
 * statement they create, but they leave the connection open.
 */
package beldetia.jchem.db.sql;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.DatabaseOptions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class QueryResultCollector {
	public static void collectSQLQueryIntResults(IntVector resultCollector, String sqlExpression,
                                                 AtomicBoolean isStopRequested,
                                                 FilteringDBParams filteringDBParams) throws SQLException {
		Statement stmt = filteringDBParams.connectionHandler.getConnection().createStatement();
		try {
            // This is only a fetch-size hint of 2000 rows per round trip. The DBMS type comes from
            // the parameters' own field.
            DatabaseOptions.setFetchSize(stmt, 2000, filteringDBParams.rdbmsType);

            ResultSet rs = stmt.executeQuery(sqlExpression);
            try {
                // rs.next() runs before the stop flag is checked, so at most one more row is
                // fetched and then dropped. Once stop is set, the collector keeps only the rows
                // added so far.
                while (rs.next() && !isStopRequested.get()) {
                    resultCollector.add(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
	}

    public static void collectSQLQueryByteArrayResults(List<byte[]> resultCollector, String sqlExpression,
                                                       AtomicBoolean isStopRequested,
                                                       FilteringDBParams filteringDBParams) throws SQLException {
        Statement stmt = filteringDBParams.connectionHandler.getConnection().createStatement();
        try {
            // Here the DBMS type is looked up from the connection handler rather than read from
            // the parameters.
            DatabaseOptions.setFetchSize(stmt, 2000, DatabaseOptions.getDBMSType(filteringDBParams.connectionHandler));

            ResultSet rs = stmt.executeQuery(sqlExpression);
            try {
                while (rs.next() && !isStopRequested.get()) {
                    resultCollector.add(rs.getBytes(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }
}
