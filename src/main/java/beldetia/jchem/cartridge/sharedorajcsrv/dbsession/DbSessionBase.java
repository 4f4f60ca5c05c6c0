/*
 * Provides shared behaviour for cartridge database sessions: it lazily queries the real user, the
 * Oracle session id and the cartridge owner schema on first request, caches them, and builds user
 * and session info from them. Subclasses must supply getConnection, since the base version throws,
 * and every query here depends on it. Several interface methods throw
 * UnsupportedOperationException unless overridden. Static helpers log role and synonym diagnostics
 * and locate the server-resident session by reflection, caching it in the shared instance field
 * that isOracleResident tests.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogger;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DbSessionBase implements DbSession {

   public static JCartLogger logger = JCartLogger.getLogger(DbSessionBase.class);

   /**
    * Cached result of getOracleSessionId; null until the first query has stored it.
    */
   private String id;
   /**
    * Cached result of getRealUser; once non-null it is never queried again for this object.
    */
   private String realUser;
   /**
    * Stored uppercased when passed to the constructor; when null, getJccOwner fetches it from the
    * database and keeps it as returned.
    */
   private String cartOwnerSchema;
   /**
    * Set only through setUserInfo; while null, getUserInfo builds a fresh UserInfo on each call.
    */
   private UserInfo userInfo;
   /**
    * Shared by all subclasses and filled by getJspSessionInstance; its non-null state is what
    * isOracleResident reports.
    */
   protected static DbSession instance;


   protected DbSessionBase() {}

   /**
    * A null owner leaves the schema unset so that getJccOwner looks it up later; otherwise "jchem"
    * is stored as "JCHEM".
    */
   protected DbSessionBase(String withJccOwner) {
      if (withJccOwner == null)
         cartOwnerSchema = null;
	  else
         cartOwnerSchema = withJccOwner.toUpperCase();
   }

   @Override
   public String getRealUser() throws SQLException {
      // The query runs only while realUser is null, so a null value read from the database would
      // cause the query to repeat on later calls.
      if (realUser==null) {
         String sql = "select user from dual";
         Statement stmt = getConnection().createStatement();
         try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
               // The return of next() is not checked because a select from dual yields one row.
               rs.next();
               realUser = rs.getString(1);
            } finally {
               rs.close();
            }
         } finally {
            // Nested finally blocks close the result set first and the statement last, releasing
            // both even if reading fails.
            stmt.close();
         }
      }
      return realUser;
   }

   public void close(PreparedStatement ps) throws SQLException {
      // A null statement is accepted so callers can pass one that was never prepared.
      if (ps==null) return;
	  ps.close();
   }

   @Override
   public String getOracleSessionId() throws SQLException {
      if ( id==null) {
         String sql = "SELECT userenv('SESSIONID') FROM dual";
         // Goes through prepareStatement rather than the connection directly, so a subclass
         // override of that method applies to this query.
         PreparedStatement ps = prepareStatement(sql);
         try {
            ResultSet rs = ps.executeQuery();
            try {
               rs.next();
               id = rs.getString(1);
            } finally {
               rs.close();
            }
         } finally {
			ps.close();
         }
         ps=null;
      }
      return id;
   }

    /** Get the needed cartridge owner name. It can be the schema of a user or an owner.
     */
   @Override
    public String getJccOwner() {
		// Queried only when no owner was given to the constructor and no earlier lookup has stored
		// one.
		if (cartOwnerSchema==null) {
            String sql = "select jchem_core_pkg.get_cartowner_schema() from dual";
            try {
               PreparedStatement ps = prepareStatement(sql);
               try {
                  ResultSet rs = ps.executeQuery();
                  try {
                	 rs.next();
                     cartOwnerSchema = rs.getString(1);
                  } finally {
                     rs.close();
                  }
               } finally {
                  ps.close();
               }
            } catch (SQLException sqlException) {
               // On failure the stack trace is printed, then the user identities, the failing SQL
               // and the role and synonym details are logged before rethrowing.
               sqlException.printStackTrace();
               try {
                  String[] identities = getUserIdentities(getConnection());
                  // identities[0] is the real user and identities[1] the impersonated user, in the
                  // order getUserIdentities returns them.
                  if (logger.isErrorEnabled()) logger.error("["+identities[0]+":"+identities[1]+"]: Failing sql: "+sql);
                  printRoleAttributes(getConnection());
                  // Rethrown only to reach the catch below, which wraps it, along with any
                  // exception from the diagnostics, in a RuntimeException, since getJccOwner
                  // declares no checked exception.
                  throw sqlException;
               } catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }
         }
         return cartOwnerSchema;
    }

    /**
     * Logs the current user, the role privileges on and the synonyms of JCHEM_CORE_PKG.
     *
     * @param conn
     * @throws SQLException
	 */
	public static void printRoleAttributes(Connection conn) throws SQLException {
		String sql = "select user from dual";
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			try {
				rs.next();
				if (logger.isInfoEnabled()) logger.info("user="+rs.getString(1));
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}

		// Only the first matching row is logged, even if several roles hold privileges on the
		// package.
		sql = "select role, owner, table_name, privilege from role_tab_privs where table_name = 'JCHEM_CORE_PKG'";
		stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			try {
				if (rs.next()) {
					String role = rs.getString("role");
					String owner = rs.getString("owner");
					String tableName = rs.getString("table_name");
					String privilege = rs.getString("privilege");
					if (logger.isInfoEnabled())
						logger.info("role=" + role + ", owner=" + owner
                                           + ", table_name="+tableName+", privilege="+ privilege);
				} else {
					if (logger.isInfoEnabled()) logger.info("No privilege on any JCHEM_CORE_PKG");
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}

		// Matched case-insensitively on synonym_name; again only the first synonym found is
		// logged.
		sql = "select owner, synonym_name, table_owner, table_name from all_synonyms"
									 + " where upper(synonym_name) = 'JCHEM_CORE_PKG'";
		stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			try {
				if (rs.next()) {
					String owner = rs.getString("owner");
					String synName = rs.getString("synonym_name");
					String tableOwner = rs.getString("table_owner");
					String tableName = rs.getString("table_name");
					if (logger.isInfoEnabled()) logger.info("owner=" + owner + ", synonym_name=" + synName
							+ ", table_owner=" + tableOwner + ", table_name=" + tableName);
				} else {
                    if (logger.isInfoEnabled()) logger.info("No synonym for any JCHEM_CORE_PKG");
                }
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}

    /**
     * Throws unless a subclass overrides it; prepareStatement and every instance query in this
     * class need a working connection.
     */
    public Connection getConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PreparedStatement prepareStatement(String stmt) throws SQLException {
        // Prepares a new statement on each call; nothing is cached at this level.
        return getConnection().prepareStatement(stmt);
    }

	@Override
	public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException {
		// Like invalidate and getJccSessionId below, this is unsupported here and throws unless a
		// subclass overrides it.
		throw new UnsupportedOperationException();
    }

    @Override
    public void invalidate(String stmt) {
            throw new UnsupportedOperationException();
    }

    @Override
    public String getJccSessionId() throws SQLException {
        throw new UnsupportedOperationException();
    }

	@Override
    public String getImpersonatedUser() throws SQLException {
       // Not cached, unlike getRealUser, so each call reads the connection metadata afresh.
       return getConnection().getMetaData().getUserName();
    }

	@Override
	public UserInfo getUserInfo() throws SQLException {
		// Without explicit user info, a new UserInfo with the real user name and a null password
		// is built on every call and never stored.
		if (userInfo == null)
			return new UserInfo(getRealUser(), null);
		return userInfo;
	}

	@Override
	public SessionInfo getSessionInfo() throws SQLException {
		UserInfo userInfo = getUserInfo();
		// Pairs the cached session id with the name and password from getUserInfo, so the password
		// is null unless setUserInfo was called.
		return new SessionInfo(getOracleSessionId(), userInfo.getUserName(), userInfo.getPassword());
	}

	@Override
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

    /**
     *
     * @param conn An open conn or pooled conn
     * @return realUser, impersonatedUser
     * @throws SQLException
     */
    protected static String[] getUserIdentities(Connection conn) throws SQLException {
        String realUser, impersonatedUser;
        String sql = "select user from dual";
        // Uses the connection passed in rather than getConnection, so static callers can use it.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ResultSet rs = ps.executeQuery();
            try {
                rs.next();
                realUser = rs.getString(1);
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        // Read from connection metadata, as getImpersonatedUser does.
        impersonatedUser = conn.getMetaData().getUserName();

        // Element 0 holds the real user and element 1 the impersonated user.
        return new String[]{realUser, impersonatedUser};
    }

    /**
     * Looks up the default sqlj connection via reflection, without a compile dependency on sqlj.runtime.
     * @return the default connection, or null if it cannot be obtained
     */
    public static Connection getJspConnectionReflect(){
        try {
            // Loaded by name so the code needs no sqlj classes at compile time; each listed
            // reflection failure yields null instead of an exception.
            Class<?> c = Class.forName("sqlj.runtime.RuntimeContext");
            // getRuntime is static, hence the null target; its result is the receiver for
            // getDefaultConnection.
            Object runtime = c.getMethod("getRuntime", (Class[])null).invoke(null, (Object[])null); // static method
            return (Connection)c.getMethod("getDefaultConnection", (Class[])null).invoke(runtime, (Object[])null);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static DbSession getJspSessionInstance() {
        // cache the result
        if (instance == null) {
            try {
                // Any failure, such as this class being absent, is logged at debug level and
                // leaves instance null.
                Class<?> c = Class.forName( "beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession" );
                instance = (DbSession) c.getMethod("instance", (Class[])null).invoke(null, (Object[])null); // static method
            } catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug(e.getClass().getName() + ": "+e.getMessage());
            }
        }
        return instance;
    }

    public static boolean isOracleResident() {
        // Within this class only getJspSessionInstance assigns instance, so this turns true once
        // that lookup has succeeded.
        return instance!=null;
    }

}
