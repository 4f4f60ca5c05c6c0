package beldetia.jchem.cartridge.sharedorajcsrv.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.Debug;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A database session used by the cartridge.
 */
public interface DbSession extends Debug {

    /**
     * May throw UnsupportedOperationException in implementations that have no direct connection.
     */
    Connection getConnection();

    void close() throws SQLException;

    String getOracleSessionId() throws SQLException;

    String getJccSessionId() throws SQLException;

    /**
     * The db identity of the user as it has logged in, not the currently used effective user.
     * @throws SQLException
     */
    String getRealUser() throws SQLException;

    /**
     * It can differ from {@link #getRealUser()} if it has been impersonated.
     * @throws SQLException
     */
    String getImpersonatedUser() throws SQLException;

    String getJccOwner() throws SQLException;

    /**
     * May return a user info with no password when none has been set.
     */
    UserInfo getUserInfo() throws SQLException;

    SessionInfo getSessionInfo() throws SQLException;

    /**
     * Sets the user info of the session.
     * @param userInfo
     */
    void setUserInfo(UserInfo userInfo);

    PreparedStatement prepareStatement(String stmt) throws SQLException;

    /**
     * Prepares a statement without caching it; may be unsupported in some implementations.
     */
    PreparedStatement prepareStatementNoCache(String stmt) throws SQLException;

    /**
     * Drops a cached prepared statement for this SQL text; may be unsupported in some
     * implementations.
     */
    void invalidate(String stmt);

    /**
     * Tells whether this session runs inside the database server.
     */
    boolean isOnServerSide();

}
