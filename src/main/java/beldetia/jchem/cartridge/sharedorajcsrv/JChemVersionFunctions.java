/*
 * Returns the JChem version string, fetched once and then cached in a static field. Off the server
 * side, or with no session, it calls a version class by reflection. On the server side it selects
 * a function from the session's JCC owner schema.
 */
package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class JChemVersionFunctions {
    public static JCartLogger logger  = JCartLogger
                                              .getLogger(JChemVersionFunctions.class);
    private static String     JCHEM_VERSION;

    public static final String getJChemVersion(DbSession session)
            throws SQLException {

        // The cache ignores the session, so whichever source the first call uses serves every
        // later call.
        if (JCHEM_VERSION == null) {
            if (session == null || !session.isOnServerSide()) {
                try {
                    Class<?> clazz = Class
                            .forName("beldetia.jchem.version.VersionInfo");
                    JCHEM_VERSION = (String)clazz.getMethod("getVersion",
                            (Class[])null).invoke(null, (Object[])null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Oracle's single-row dual table makes the function call return one row.
                String sql = "select " + session.getJccOwner()
                        + ".jchem_core_pkg.getJChemVersion() "
                        + "from dual";
                if (logger.isDebugEnabled()) {
                    logger.debug("getJChemVersion executing " + sql + "...");
                }
                Statement stmt = session.getConnection().createStatement();
                try {
                    ResultSet rs = stmt.executeQuery(sql);
                    // The result set and the statement close in nested finally blocks, inner
                    // first, even when reading fails.
                    try {
                        rs.next();
                        JCHEM_VERSION = rs.getString(1);
                        if (logger.isDebugEnabled()) {
                            logger.debug("getJChemVersion found"
                                    + JCHEM_VERSION);
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    stmt.close();
                }
            }
        }

        return JCHEM_VERSION;
    }
}
