/*
 * Interactive command-line tool that prompts for database connection details and three accounts,
 * finds the index owner's indexes of type JC_IDXTYPE, and builds the statements that grant the
 * index user access to one chosen index. The constructor gathers all input and picks the index,
 * the three grant methods then file their SQL into sqlMap under the login that must run it, and
 * listSqls and executeSqls replay that map in a fixed login order. The optional test runs only
 * after execution succeeds: it logs in as the index user and runs a count query through the index.
 */
package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JccIndexDescriptor;
import beldetia.jchem.cartridge.util.connection.ConnectionString;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexUserConfig {

	private static final Logger logger = Logger.getLogger(IndexUserConfig.class.getName());
	/**
	 * Every prompt in this class goes through this object, so swapping it changes how all input is
	 * read.
	 */
	private UserIO cmdLine = new CmdLineUserIO();
	private InstallParameters iparams = new InstallParameters();

	private ConfigurationParameter idxOwner = ConfigurationParameter.create("idx.owner", "The owner of the index",
			"The owner of the index", null, null);
	private ConfigurationParameter idxOwnerPassword = ConfigurationParameter.create("idx.owner.password", true, "The password of the index owner",
			"The password of the index owner", null, null);
	private ConfigurationParameter idxUser = ConfigurationParameter.create("idx.user", "The user of the index", "The user of the index", null, null);
	private String idxName;

	/** a map of login -> list of sqls */
	private Map<String, List<String>> sqlMap = new HashMap<>();

	/**
	 * Parameters are queried in array order, and that order matters: the connection type must
	 * already be answered before the host and port checks can read it, and the owner's password
	 * must be known before getIdxName opens a connection.
	 */
	public IndexUserConfig() throws Exception {
		ConfigurationParameter[] params = new ConfigurationParameter[] { iparams.oracleConnectionType, iparams.oracleHost, iparams.oracleListenerPort,
				iparams.oracleInstanceName, iparams.jccOwnerLogin, iparams.jccOwnerPassword, iparams.basicJccRole, idxOwner,
				idxOwnerPassword, idxUser };
		for (ConfigurationParameter p : params) {
			// For connection types that need no host or port, the prompt is skipped and an empty
			// string is stored instead, so later connection building still finds a value.
			if (p == iparams.oracleHost && !ConnectionString.getConnectionType(iparams.oracleConnectionType.getUserInput()).askForHost()) {
				iparams.oracleHost.setUserInput("");
			} else if (p == iparams.oracleListenerPort && !ConnectionString.getConnectionType(iparams.oracleConnectionType.getUserInput()).askForPort()) {
				iparams.oracleListenerPort.setUserInput("");
			} else {
				cmdLine.queryParameterValue(p);
			}
		}
		// Connects as the index owner, so a wrong owner password fails the constructor here,
		// before any SQL is built.
		getIdxName();
	}

	/**
	 * Filed under the JChem owner login; privman_pkg is left unqualified because the call runs in
	 * that owner's own schema.
	 */
	private void grantDirectPrivilegesToIndexOwner() throws IOException, NumberFormatException, ClassNotFoundException, SQLException {
		String sql = "call privman_pkg.grants_on_jcobjs('" + iparams.jccOwnerLogin.getUserInput() + "', '" + idxOwner.getUserInput() + "')";
		addToMap(iparams.jccOwnerLogin.getUserInput(), sql);
	}

	private void grantBasicJccRoleToIndexUser() throws SQLException, NumberFormatException, ClassNotFoundException {
		String sql = "grant " + iparams.basicJccRole.getUserInput() + " to " + idxUser.getUserInput();
		addToMap(iparams.jccOwnerLogin.getUserInput(), sql);
	}

	/**
	 * Filed under the index owner and qualified with the JChem owner's schema. Answering yes to
	 * search and delete gives a last argument of 1, 0, 0, 1.
	 */
	private void grantIdxPrivilegeToIndexUser() throws SQLException, NumberFormatException, ClassNotFoundException, IOException {
		String privFlags = getPrivFlags();
		String sql = "call " + iparams.jccOwnerLogin.getUserInput() + ".privman_pkg.grants_on_jcidx('" + idxUser.getUserInput() + "', '"
				+ idxOwner.getUserInput() + "', '" + idxName + "', " + privFlags + ")";
		addToMap(idxOwner.getUserInput(), sql);
	}

	/**
	 * The list passed as choices is never empty, since getUserJccIndices throws first, so the
	 * default of its first entry always exists.
	 */
	private void getIdxName() throws IOException, SQLException, NumberFormatException, ClassNotFoundException {
		Connection conn = iparams.createConnection(idxOwner.getUserInput(), idxOwnerPassword.getUserInput());
		try {
			List<String> jccIndices = getUserJccIndices(conn);
			ConfigurationParameter idxNameParam = ConfigurationParameter.create("idx.name", "The name of the index", "The name of the index", jccIndices,
					jccIndices.get(0));
			cmdLine.queryParameterValue(idxNameParam);
			idxName = idxNameParam.getUserInput();
		} finally {
			conn.close();
		}
	}

	/**
	 * Reads only the connected user's own indexes, so the index owner's connection decides which
	 * indexes can be offered.
	 */
	private List<String> getUserJccIndices(Connection conn) throws SQLException {
		List<String> l = new ArrayList<>();
		String sql = "select index_name from user_indexes where ityp_name = 'JC_IDXTYPE'";
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			try {
				while (rs.next()) {
					l.add(rs.getString(1));
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		// An owner with no such index stops the tool with IllegalArgumentException, naming the
		// owner.
		if (l.size() == 0) {
			throw new IllegalArgumentException(idxOwner.getUserInput() + " has no JChem index");
		}
		return l;
	}

	/**
	 * Asks four yes/no questions, each defaulting to no, in the order search, insert, update,
	 * delete, and joins the answers as 1 or 0 separated by ", ".
	 */
	private String getPrivFlags() throws IOException {
		StringBuilder sb = new StringBuilder();
		String[] privTypes = new String[] { "search", "insert", "update", "delete" };
		for (String p : privTypes) {
			boolean give = cmdLine.promptForYesNo(ConfigurationParameter.createYesNo("grant.index.permissions", "Give " + p + " permission to "
					+ idxUser.getUserInput() + " on " + idxName, false));
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(give ? "1" : "0");
		}
		return sb.toString();
	}

	/**
	 * Creates a login's list on first use and appends after that, so each login keeps its
	 * statements in the order main added them.
	 */
	private void addToMap(String login, String sql) {
		List<String> l = sqlMap.get(login);
		if (l == null) {
			l = new ArrayList<>();
			sqlMap.put(login, l);
		}
		l.add(sql);
	}

	/**
	 * Prints in the order of getLoginsToExecuteWith, which is also the order executeSqls runs
	 * them, so the listing matches execution.
	 */
	private void listSqls() {
		String[] logins = getLoginsToExecuteWith();
		for (int idx = 0; idx < logins.length; idx++) {
			List<String> sqls = sqlMap.get(logins[idx]);
			System.out.println("-- ---- SQLs to execute as " + logins[idx] + ":");
			for (String sql : sqls) {
				System.out.println(sql);
			}
		}
	}

	/**
	 * Returns false on a no answer so main skips the test. The login and password arrays are
	 * matched by position.
	 */
	private boolean executeSqls() throws NumberFormatException, ClassNotFoundException, SQLException, IOException {
		ConfigurationParameter wantToExec = ConfigurationParameter.createYesNo("index.user.config.execute.sql", "Do you want to execute the SQL statements",
				true);
		if (cmdLine.promptForYesNo(wantToExec)) {
			String[] logins = getLoginsToExecuteWith();
			String[] passwords = getPasswordsToExecuteWith();
			for (int idx = 0; idx < logins.length; idx++) {
				executeAs(logins[idx], passwords[idx]);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * One Statement runs every SQL for the login; sql holds the statement being tried so the log
	 * names the one that failed. The exception is rethrown, so later statements and the second
	 * login are not run.
	 */
	private void executeAs(String login, String password) throws NumberFormatException, ClassNotFoundException, SQLException {
		List<String> sqls = sqlMap.get(login);
		Connection conn = iparams.createConnection(login, password);
		try {
			String sql = null;
			Statement stmt = conn.createStatement();
			try {
				for (String s : sqls) {
					sql = s;
					stmt.execute(sql);
				}
			} catch (SQLException sqlException) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("Error while executing `" + sql + "` as " + login);
				}
				throw sqlException;
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * The JChem owner goes first, so its grants are done before the index owner's call that uses
	 * the owner's package.
	 */
	private String[] getLoginsToExecuteWith() {
		return new String[] { iparams.jccOwnerLogin.getUserInput(), idxOwner.getUserInput() };
	}

	private String[] getPasswordsToExecuteWith() {
		return new String[] { iparams.jccOwnerPassword.getUserInput(), idxOwnerPassword.getUserInput() };
	}

	/**
	 * Shows the test SQL before asking, and asks for the index user's password only if the test is
	 * accepted.
	 */
	private void test() throws Exception {
		String[] testSqls = getTestSqls();
		System.out.println("");
		System.out.println("The following SQL statements will be used to test the new configuration:");
		for (String sql : testSqls) {
			System.out.println(sql);
		}
		if (cmdLine.promptForYesNo(ConfigurationParameter.createYesNo("do.index.config.test",
				"Do you want to execute the test? (The password of the newly configured index user will be required.)", true))) {
			ConfigurationParameter p = ConfigurationParameter.create("idxUser.pwd", true, "Password of the newly configured index user",
					"Password of the newly configured index user", null, null);
			cmdLine.queryPassword(p);
			execTest(p.getUserInput(), testSqls);
		}
	}

	/**
	 * Connects as the new index user, so a missing grant or wrong password shows up as an
	 * SQLException that main turns into exit status 1.
	 */
	private void execTest(String idxUserPassword, String[] testSqls) throws SQLException, NumberFormatException, ClassNotFoundException {
		Connection conn = iparams.createConnection(idxUser.getUserInput(), idxUserPassword);
		try {
			// Sets the JChem owner schema on this session before the other test statements run.
			setJccOwnerSchema(conn);
			// the first statement takes the password as its bind parameter
			String pwdSql = testSqls[0];
			PreparedStatement pstmt = conn.prepareStatement(pwdSql);
			try {
				pstmt.setString(1, idxUserPassword);
				pstmt.execute();
			} finally {
				pstmt.close();
			}
			Statement stmt = conn.createStatement();
			try {
				// Starts at 1 because slot 0 held the password statement already run above.
				for (int ix = 1; ix < testSqls.length; ix++) {
					String sql = testSqls[ix];
					ResultSet rs = stmt.executeQuery(sql);
					try {
						while (rs.next()) {
							// Each row is read only to make the query fully complete; the count
							// itself is not checked.
							rs.getInt(1);
						}
					} finally {
						rs.close();
					}
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

	private void setJccOwnerSchema(Connection conn) throws SQLException {
		String jccOwner = iparams.jccOwnerLogin.getUserInput();
		Statement stmt = conn.createStatement();
		try {
			String sql = "call " + jccOwner + ".jchem_core_pkg.set_jccowner_schema('" + jccOwner + "')";
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Looks up the index descriptor with the upper-cased owner.index name, then builds a count
	 * over the indexed column of the base table that uses jc_compare with a fixed query structure
	 * and the option string 't:s'.
	 */
	private String[] getTestSqls() throws Exception {
		Connection conn = iparams.createConnection(idxOwner.getUserInput(), idxOwnerPassword.getUserInput());
		try {
			String jccOwner = iparams.jccOwnerLogin.getUserInput();
			DbSession dbSession = new ClientSideSession(conn, jccOwner);
			String idxQName = idxOwner.getUserInput().toUpperCase() + "." + idxName.toUpperCase();
			JccIndexDescriptor idxDesc = JccIndexDescriptor.get(dbSession, idxQName);
			String searchSql = "select count(*) from " + idxDesc.getBaseTableSchema() + "." + idxDesc.getBaseTableName() + " where " + jccOwner + ".jc_compare("
					+ idxDesc.getColName() + ", 'CN1CC[C@@]23[C@H]4OC5=C2C(C[C@@H]1[C@@H]3C=C[C@@H]4O)=CC=C5O', 't:s') = 1";
			// The password call must stay first, because execTest binds the password only to slot
			// 0.
			return new String[] { "call " + jccOwner + ".jchem_core_pkg.use_password(?)", searchSql };
		} finally {
			conn.close();
		}
	}

	/**
	 * The grant methods run after the constructor has set idxName, since the index grant embeds
	 * it.
	 */
	public static void main(String[] args) {
		try {
			IndexUserConfig iuc = new IndexUserConfig();
			iuc.grantDirectPrivilegesToIndexOwner();
			iuc.grantBasicJccRoleToIndexUser();
			iuc.grantIdxPrivilegeToIndexUser();
			System.out.println("");
			iuc.listSqls();
			if (iuc.executeSqls()) {
				System.out.println("");
				System.out.println("Configuration done");
				System.out.println("");
				iuc.test();
				System.out.println("");
				System.out.println("Test successful");
			}
		} catch (Throwable t) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, t.getMessage(), t);
			}
			System.exit(1);
		}
	}

}
