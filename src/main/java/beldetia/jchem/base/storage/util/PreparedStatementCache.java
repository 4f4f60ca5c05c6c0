package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Cache class for PreparedStatements. The class stores a connection and PreparedStatements associated with SQL strings.
 */
public class PreparedStatementCache {

    /**
     * Map of PreparedStatements with strings as keys.
     */
    private Map<String, PreparedStatement> map = new HashMap<String, PreparedStatement>();

    /**
     * Connection object, which PreparedStatements are created with.
     */
    private Connection connection;

    /**
     * <p>
     *  Replaces the connection associated with the cache.
     *  The current PreparedStatements are closed and removed; the new connection is set even if closing fails.
     * </p>
     * @param connection the connection to associate with this PreparedStatementCache.
     * @throws PersistenceException SRC contains a SQLException: if an error occurred while closing  PreparedStatements.
     */
    public void setConnection(Connection connection) throws PersistenceException {
        // The finally block makes sure the new connection is set even when clear throws; that
        // exception still reaches the caller afterwards.
        try {
            clear();
        } finally {
            this.connection = connection;
        }
    }

    /**
     * Returns a PreparedStatement associate which is associated to the given sql string.
     * @param sql the SQL command of the PreparedStatement.
     * @return PreparedStatement objectt.
     * @throws PersistenceException SRC contains a SQLException: if an error occurred while preparing the statement.
     */
    public PreparedStatement getPreparedStatement(String sql) throws PersistenceException {
        try {
            // Statements are keyed by the exact SQL text, so strings that differ only in
            // whitespace get separate statements.
            PreparedStatement pstmt = map.get(sql);
            if (pstmt == null) {
                // Throws NullPointerException if setConnection was never called. A failed prepare
                // adds nothing to the map.
                pstmt = connection.prepareStatement(sql);
                map.put(sql, pstmt);
            }
            return pstmt;
        } catch (SQLException sqle) {
            throw new PersistenceException(sqle);
        }
    }

    /**
     * Closes and removes the PreparedStatement associated to the given SQL string.
     * @param sql the SQL command of the PreparedStatement.
     * @return boolean value indicating if there was a PreparedStatement associated to the given sql string.
     * @throws PersistenceException SRC contains a SQLException if an error occurred while closing.
     */
    public boolean closeRemove(String sql) throws PersistenceException {
        try {
            // The entry is removed before closing, so a close failure still leaves the statement
            // out of the cache.
            PreparedStatement pstmt = map.remove(sql);
            if (pstmt == null) {
                return false;
            } else {
                pstmt.close();
                return true;
            }
        } catch (SQLException sqle) {
            throw new PersistenceException(sqle);
        }
    }

    /**
     * <p>
     *  Closes the PreparedStatements of the cache and the removes from the hashedmap.
     *  If an error occurrs in a close operation the PreparedStatement cannot be closed,
     *  but the error is continued and an PersistenceException at the end of the method.
     * </p>
     * @throws PersistenceException an error occurs while closing PrepredStatements from the cache
     */
    public void clear() throws PersistenceException {
        // Close failures are collected so that every statement gets a close attempt, not just
        // those before the first failure.
        Map<String,Exception> errors = new HashMap<String,Exception>();
        for (Map.Entry<String, PreparedStatement> entry : map.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                errors.put(entry.getKey(),e);
            }
        }
        // The map is emptied even when some closes failed, so failed statements are dropped rather
        // than retried.
        map.clear();
        if (errors.size()>0) {
            String LS = System.getProperty("line.separator");
            StringBuffer errorMessage = new StringBuffer();
            errorMessage.append("Failed to clean up the following SQLs:").append(LS);
            for (String sql  : errors.keySet()) {
                errorMessage.append(sql+": "+errors.get(sql)).append(LS);
            }
            // A single exception lists every failed SQL with its cause text; the original
            // exceptions are not attached as causes.
            throw new PersistenceException(errorMessage.toString());
        }
    }
}
