/*
 * Turns the rows of one SQL query into reactants, one per row, for the set producer in this
 * document. The constructor prepares the statement and runs it at once through restart, so the
 * first nextReactant call already reads from an open result set. restart can later rerun the same
 * statement to enumerate the rows again. Column 1 holds the structure and an optional column 2 the
 * reactant id. The producer owns the connection, the statement and the result set, and cleanup
 * releases all three.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.interop.reactor.Reactant;
import beldetia.jchem.interop.reactor.ReactantProducer;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlReactantProducer implements ReactantProducer {

    private static final Log log = LogFactory.getLog(SqlReactantProducer.class);

    private Connection conn;

    private PreparedStatement ps;

    private ResultSet rs;

    private boolean hasReactantIdCol;

    public SqlReactantProducer(Connection conn, String sql) throws Exception {
        this.conn = conn;
        ps = conn.prepareStatement(sql);
        restart();
    }

    public Reactant nextReactant() throws Exception {
        if (rs == null) {
            return null;
        }
        // Once the rows run out, the result set is closed and dropped, so every later call returns
        // null until restart runs the query again.
        if (!rs.next()) {
            rs.close();
            rs = null;
            return null;
        }

        InputData struct = JCartBasicSqlFunctions.readInputData(rs, 1);
        Reactant reactant = Reactant.createReactant(struct.getAsByteArray());
        if (hasReactantIdCol) {
            reactant.setReactantId(DatabaseTools.readString(rs, 2));
        }
        return reactant;
    }

    public void restart() throws Exception {
        if (rs != null) {
            rs.close();
            rs = null;
        }

        rs = ps.executeQuery();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        // Any query with two or more columns is taken to carry the reactant id in column 2;
        // further columns are never read.
        hasReactantIdCol = rsMetaData.getColumnCount() > 1;
    }

    public void cleanup() {
        if (log.isDebugEnabled()) {
            log.debug("Starting cleanup on " + this);
        }
        Throwable error = null;
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (Throwable tbl) {
            if (error == null) {
                error = tbl;
            }
        }
        try {
            if (ps != null) {
                ps.close();
                ps = null;
            }
        } catch (Throwable tbl) {
            if (error == null) {
                error = tbl;
            }
        }
        try {
            if (conn != null) {
                JccConnectionManager.getInstance().closeFix(conn);
                conn = null;
                if (log.isDebugEnabled()) {
                    log.debug("Connection closed");
                }
            }
        } catch (Throwable tbl) {
            if (error == null) {
                error = tbl;
            }
        }
        // Each close step still runs after an earlier one fails, and only the first failure is
        // rethrown, wrapped in a RuntimeException.
        if (error != null) {
            throw new RuntimeException(error);
        }
    }

}
