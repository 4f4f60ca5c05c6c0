/*
 * Wraps one reusable Statement that runs SQL strings and commits the connection after each
 * execute, executeQuery or executeUpdate when it is committable. create sets that flag only when
 * the handler's connection has auto-commit off and the handler reports it committable; the same
 * Statement serves every call until close.
 */
package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CommitableStatement {
    
    private final Connection con;
    private final boolean commitable;
    private final Statement stmt;
    
    /**
     * A failure to create the Statement becomes an IllegalArgumentException, with the SQLException
     * as its cause.
     */
    public CommitableStatement(Connection con, boolean commitable) {
        this.con = con;
        this.commitable = commitable;
        try {
            this.stmt = con.createStatement();
        } catch (SQLException ex) {
            throw new IllegalArgumentException("Statement cannot be created using connection.",ex);
        }
    }
    
    public static CommitableStatement create(ConnectionHandler connh) {
        try {
            return new CommitableStatement(
                    connh.getConnection(),
                    !connh.getConnection().getAutoCommit() && connh.isCommitable());
        } catch(SQLException se) {
            throw new IllegalArgumentException("Autocommit state cannot be determined.",se);
        }
    }
    
    public boolean execute(String sql) throws SQLException {
        boolean ret = stmt.execute(sql);
        if(commitable) {
            con.commit();
        }
        return ret;
    }
    
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet ret = stmt.executeQuery(sql);
        if(commitable) {
            con.commit();
        }
        return ret;
    }
    
    /**
     * Returns the driver's row count; the commit runs only if executeUpdate returns without
     * throwing, so a failed statement leaves the transaction uncommitted.
     */
    public int executeUpdate(String sql) throws SQLException {
        int ret = stmt.executeUpdate(sql);
        if(commitable) {
            con.commit();
        }
        return ret;
    }
    
    public void close() throws SQLException {
        stmt.close();
    }
}
