/*
 * Wraps a PreparedStatement so that each execute or executeQuery is followed by a commit when the
 * wrapper is committable. The create factory sets that flag from the ConnectionHandler: commits
 * happen only when the connection has auto-commit off and the handler reports it committable.
 * Callers set parameters with setString before executing and must call close to release the
 * statement.
 */
package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CommitablePreparedStatement {

    private final Connection con;
    private final boolean commitable;
    private final PreparedStatement pstmt;

    /**
     * A failure to prepare the SQL is rethrown as an unchecked IllegalArgumentException, with the
     * SQLException kept as its cause.
     */
    public CommitablePreparedStatement(Connection con, boolean commitable, String sql) {
        this.con = con;
        this.commitable = commitable;
        try {
            this.pstmt = con.prepareStatement(sql);
        } catch (SQLException ex) {
            throw new IllegalArgumentException("PreparedStatement cannot be created using connection.",ex);
        }
    }
    
    public static CommitablePreparedStatement create(ConnectionHandler connh, String sql) {
        try {
            // With auto-commit on, the driver commits each statement itself, so the flag is false
            // and no explicit commit is issued.
            return new CommitablePreparedStatement(
                    connh.getConnection(),
                    !connh.getConnection().getAutoCommit() && connh.isCommitable(),
                    sql);
        } catch(SQLException se) {
            throw new IllegalArgumentException("Autocommit state cannot be determined.",se);
        }
    }
    
    public boolean execute() throws SQLException {
        boolean ret = pstmt.execute();
        if(commitable) {
            con.commit();
        }
        return ret;
    }
    
    public ResultSet executeQuery() throws SQLException {
        // The commit runs straight after the query returns, before the caller reads any row of the
        // returned set.
        ResultSet ret = pstmt.executeQuery();
        if(commitable) {
            con.commit();
        }
        return ret;
    }
    
    public void setString(int i, String s) throws SQLException {
        pstmt.setString(i, s);
    }
    
    public void close() throws SQLException {
        pstmt.close();
    }
}
