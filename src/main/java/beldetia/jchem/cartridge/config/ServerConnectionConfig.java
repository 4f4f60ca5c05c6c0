/*
 * Reconfigures how the cartridge reaches Oracle and the JChem server. configure loads the current
 * values from the properties file, shows them, and asks for new ones. It then writes them through
 * JccConfig, which must happen before any grants are built, because the grants use the new host
 * and port. Next it prints the Java permission grants for the JCC owner and, if one is named, the
 * basic role, and can run them as DBA after confirmation. For the owner only, it can also update
 * the RMI locator row in JC_IDX_PROPERTY and then test the setup with an embedded server. All
 * steps share the single InstallParameters held in the parameters field.
 */
package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.io.UserIO.MessageType;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.install.InstallUtil;
import beldetia.jchem.cartridge.install.InstallationException;
import beldetia.jchem.cartridge.install.InstallationStatus;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.license.LicenseProcessingException;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConnectionConfig {
  private static final Logger logger = Logger.getLogger(ServerConnectionConfig.class.getName());

  private InstallParameters parameters;
  /**
   * Holds the six connection parameters that are shown, re-prompted and written to JccConfig, in
   * this order.
   */
  private ConfigurationParameter[] connectionConfiguration;
  /**
   * Replaced by the constructor's argument.
   */
  private UserIO userIO = new CmdLineUserIO();
  /**
   * A single yes/no parameter, reused for every "proceed" confirmation.
   */
  private ConfigurationParameter confirmGoAhead;

  public ServerConnectionConfig(UserIO userIO) throws Exception {
    this.confirmGoAhead = ConfigurationParameter.createYesNo("confirm.go.ahead", "Do you want to proceed", true);
    this.userIO = userIO;
    init();
  }

  private void init() throws Exception {
    parameters = new InstallParameters();
    // The entries are the same objects as the fields of parameters, so the values loaded and
    // entered here are the ones later read by getRmiLocator and the grant builders.
    connectionConfiguration = new ConfigurationParameter[]{
      parameters.oracleConnectionType,
      parameters.oracleHost,
      parameters.oracleListenerPort,
      parameters.oracleInstanceName,
      parameters.jchemServerHost,
      parameters.jchemServerPort};
  }

  public void configure() throws Exception {

    getCurrentConnectionParameters();
    printServerConnectionParameters();
    getNewServerConnectionParameters();
    fixJccServerConfig();
    // Passing the owner's password parameter turns on the RMI locator update and the test. The
    // role call passes null, so it only handles the grants.
    fixSQLs(parameters.jccOwnerLogin, parameters.jccOwnerPassword);
    if (getJccBasicRole()) {
      fixSQLs(parameters.basicJccRole, null);
    }

  }

  private boolean getJccBasicRole() throws IOException {
    msg(
        "Please, enter the name of the \"basic JCC role\", ("+ this.parameters.basicJccRole.getDefaultValue() + " by default"+")."+
        "Give !, there is no such role or you want to skip adjusting the role's privileges.");
    userIO.queryParameterValue(this.parameters.basicJccRole);
    // Entering "!" skips the second round of grants, the one for the role.
    return !this.parameters.basicJccRole.getUserInput().equals("!");
  }

  private void fixJccServerConfig() throws IOException {
    JccConfig jccConfig = JccConfig.getInstance();
    for (ConfigurationParameter p : connectionConfiguration) {
      String name = p.getName();
      String value = p.getUserInput();
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("Setting '" + name + "' to '" + value + "'");
      }
      // Each property key is the parameter's own name.
      jccConfig.setProperty(name, value);
    }
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("storing new values to " + jccConfig.getServerConfigFileName());
    }
    jccConfig.store();
  }

  private void fixSQLs(ConfigurationParameter user, ConfigurationParameter password) throws Exception {
    userIO.queryParameterValue(user);
    List<String> javaPermGrantStmts = InstallUtil.getJavaPermGrantStmts(
        user.getUserInput(), parameters.jchemServerHost.getUserInput(), parameters.jchemServerPort.getUserInput());
    msg("The following SQLs need to be executed (as DBA):");
    JccConfigUtilCmdLine.printSqlList(userIO, javaPermGrantStmts, true);
    // DBA credentials are asked for, and the grants executed, only after the user confirms.
    if (userIO.promptForYesNo(confirmGoAhead)) {
      userIO.queryParameterValue(parameters.dbaLogin);
      userIO.queryParameterValue(parameters.dbaPassword);
      Schema dba = createDBASchema();
      // The finally block disconnects the DBA session even when a statement fails.
      try {
        dba.executeSqls(javaPermGrantStmts);
      } finally {
        dba.disconnect();
      }
    }

    if (password != null) {
      String updateRMILocatorStmt = getRmiLocatorStmt();
      if (executeSqlAsJccOwnerMaybe(updateRMILocatorStmt)) {
        if (prepareTest()) {
          doTest();
        } else {
          msg("Skipping test");
        }
      }
    }
  }

  /**
   * Returns true only if the user confirmed and the UPDATE ran and was committed. If it fails, the
   * exception propagates after the session is disconnected.
   */
  private boolean executeSqlAsJccOwnerMaybe(String updateRMILocatorStmt) throws IOException, SQLException {
    msg("The following SQLs need to be executed as " + parameters.jccOwnerLogin.getUserInput() + ":");
    msg(updateRMILocatorStmt);
    userIO.queryParameterValue(confirmGoAhead);
    if (confirmGoAhead.isConfirmed()) {
      this.userIO.queryParameterValue(parameters.jccOwnerPassword);
      Schema s = createJccOwnerSchema();
      try {
        s.executeSql(updateRMILocatorStmt);
        s.getConnection().commit();
        return true;
      } finally {
        s.disconnect();
      }
    }

    return false;
  }

  private String getRmiLocatorStmt() {
    // If the locator prints as X, the statement is "UPDATE JC_IDX_PROPERTY SET prop_value = 'X'
    // where prop_name = 'rmi.server.1'".
    return "UPDATE JC_IDX_PROPERTY" +
      " SET prop_value = '" + parameters.getRmiLocator().toString() + "'" +
      " where prop_name = '" + "rmi.server" + ".1" + "'";
  }

  /**
   * Does not prompt by itself. It checks the owner password already entered in
   * executeSqlAsJccOwnerMaybe, where "!" means skip the test.
   */
  private boolean prepareTest() throws IOException {
    msg("Please, enter the JCC owner password, so the new configuration can be tested." +
        "Give ! as the password, if you want to skip testing");

    return !this.parameters.jccOwnerPassword.getUserInput().equals("!");
  }

  /**
   * Starts an embedded JChem server, connects as the owner, passes the password to jchem_core_pkg,
   * and checks that the environment string contains "JChem". If it does not, an
   * InstallationException with status UNKNOWN is thrown. The nested finally blocks close the
   * result set, the statement and the session, then stop the server, in that order.
   */
  private void doTest() throws IOException, LicenseProcessingException, AlreadyBoundException, InterruptedException, SQLException, InstallationException {
    String testSQL = "select jchem_core_pkg.getenvironment from dual";
    EmbeddedJccServer server = new EmbeddedJccServer();
    server.start();
    try {
      final Schema jccOwner = createJccOwnerSchema();
      try {
        final String ownerPassword = jccOwner.getPassword();
        // quotes are doubled to keep the password inside the SQL string literal
        jccOwner.executeSql("call jchem_core_pkg.use_password('"
            + (ownerPassword == null ? null : ownerPassword.replace("'", "''")) + "')");
        final Statement stmt = jccOwner.getConnection().createStatement();
        try {
          final ResultSet rs = stmt.executeQuery(testSQL);
          try {
            rs.next();
            if(!rs.getString(1).contains("JChem")) {
              throw new InstallationException(InstallationStatus.UNKNOWN);
            } else {
              msg("TEST OK!");
            }
          } finally {
            rs.close();
          }
        } finally {
          stmt.close();
        }
      } finally {
        jccOwner.disconnect();
      }
    } finally {
      server.stop();
    }

  }

  private Schema createDBASchema() {
    return InstallUtil.createSchema(parameters, parameters.dbaLogin, parameters.dbaPassword, true);
  }

  private Schema createJccOwnerSchema() {
    return InstallUtil.createSchema(parameters, parameters.jccOwnerLogin, parameters.jccOwnerPassword, false);
  }

  private void getNewServerConnectionParameters() throws IOException {
    userIO.displayMessage(MessageType.INFO, "Please, specify the new server connection configuration:");
    for (ConfigurationParameter p : connectionConfiguration) {
      this.userIO.queryParameterValue(p);
    }
  }

  private void printServerConnectionParameters() {
    userIO.displayMessage(MessageType.INFO, "Current server connection configuration:");
    for (ConfigurationParameter p : connectionConfiguration) {
      printParam(p);
    }
  }

  private void printParam(ConfigurationParameter configurationParameter) {
    userIO.displayMessage(MessageType.INFO, configurationParameter.getPromptMessage() + ": " + configurationParameter.getUserInput());
  }

  private void getCurrentConnectionParameters() throws Exception {
    // Fills the parameters' user inputs from the properties file named by JccConfig, so the
    // current values appear before the new prompts.
    parameters.loadUiFromFiles(JccConfig.getPropsFileName());
  }

  /**
   * These helpers send their output through getUserIO, so a subclass overriding it changes where
   * warnings, errors and messages go.
   */
  protected void warn(String w) {
    getUserIO().displayMessage(MessageType.WARNING, w);
  }

  protected void err(String w) {
    getUserIO().displayMessage(MessageType.ERROR, w);
  }

  protected void msg(String w) {
    getUserIO().displayMessage(MessageType.INFO, w);
  }

  protected UserIO getUserIO() {
    return userIO;
  }
}
