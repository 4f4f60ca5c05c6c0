package beldetia.jchem.cartridge.sharedorajcsrv.errorhandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes the errors of indexing into an index error table (INSERT_DATE, INDEX_NAME, RID,
 * MESSAGE). Messages longer than the column are cut.
 */
public class ErrorTableSupport {
    /**
     * Limits in characters. Longer values are cut to these lengths before the insert.
     */
    private static final int MAX_MESSAGE = 4000;
    private static final int MAX_INDEX_NAME = 70;

    private ErrorTableSupport() {
    }

    /**
     * @param indexQName schema and name of the index
     * @param rowid the row whose structure failed
     */
    public static void insertErrorLog(Connection connection, String indexQName, String rowid,
            String errorMessage, String errorTableName) throws SQLException {
        String sql = "insert into " + errorTableName
                + " (insert_date, index_name, rid, message) values (sysdate, ?, chartorowid(?), ?)";
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            ps.setString(1, cut(indexQName, MAX_INDEX_NAME));
            ps.setString(2, rowid);
            ps.setString(3, cut(errorMessage, MAX_MESSAGE));
            ps.executeUpdate();
        } finally {
            // The statement is closed even when the insert fails. Nothing is committed here.
            ps.close();
        }
    }

    private static String cut(String s, int max) {
        // Null passes through. E.g. a 4500 character message keeps its first 4000 characters.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }
}
