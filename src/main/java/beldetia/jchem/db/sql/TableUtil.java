/*
 * Checks a table with plain SQL statements. isTableEmpty looks at the highest cd_id. isTableExists
 * treats a query that runs without error as proof that the table exists. Both methods close their
 * statement and leave the connection open.
 */
package beldetia.jchem.db.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TableUtil {

    public static boolean isTableEmpty(Connection con, String tableName) throws SQLException {
        boolean isEmpty = true;
        Statement stmt = con.createStatement();
        // The table name is inserted as given, so it must already be a valid table reference. The
        // table is "empty" when it has no rows, or when its largest cd_id is null, zero or
        // negative.
        String sql = "SELECT MAX(cd_id) FROM " + tableName;
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                boolean hasRow = rs.next();
                if (hasRow) {
                    // One-column always
                    Object obj = rs.getObject(1);
                    if (obj != null) {
                        try {
                            // The value is parsed from its text, so any numeric column type works:
                            // "42" gives 42, and the table counts as non-empty.
                            int n = Integer.parseInt(obj.toString());
                            if (n > 0) {
                                isEmpty = false;
                            }
                        } catch (NumberFormatException ex) {
                            // This could happen if cd_id is double precision
                            float f = Float.valueOf(obj.toString());
                            if (f > 0) {
                                isEmpty = false;
                            }
                        }
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return isEmpty;
    }
    
    
    public static boolean isTableExists(Connection con, String tableName) throws SQLException {
        // The condition 1 = 2 matches no rows, so the query only tests that the table can be
        // queried.
        String sql = "SELECT * FROM " + tableName + " WHERE 1 = 2";
        Statement stmt = con.createStatement();
        try {
            stmt.executeQuery(sql);
        } catch (SQLException ex) {
            // Any SQLException, including one unrelated to the table, is reported as the table not
            // existing.
            return false;
        } finally {
            stmt.close();
        }
        return true;
    }
    
}
