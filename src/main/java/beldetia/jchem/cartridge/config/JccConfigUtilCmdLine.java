/*
 * Command-line tool that reads a command name as its first argument and either prints the SQL a
 * DBA or the JCC owner has to run or hands off to index-user or server-connection configuration.
 * Most commands first fill an InstallParameters from "--" options via parseCmdLine, then use the
 * shared UserIO to prompt for each needed value still without input. If the database version is
 * still unset, they also prompt for it. The statements are built as plain strings and printed by
 * printSqlList, which adds the semicolons. The static list builders take no user input, so other
 * code can reuse them. Any Throwable raised by a command is logged and ends the process with
 * status 1.
 */
package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.config.io.CmdLineUserIO;
import beldetia.jchem.cartridge.config.io.UserIO;
import beldetia.jchem.cartridge.config.params.ConfigurationParameter;
import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import beldetia.jchem.cartridge.install.InstallUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JccConfigUtil, command line version
 */
public class JccConfigUtilCmdLine {

  /**
   * Only main uses this logger, to report a failed command at SEVERE level.
   */
  private static final Logger logger = Logger.getLogger(JccConfigUtilCmdLine.class.getName());

  /**
   * Every prompt and every printed statement of the instance methods goes through this console
   * UserIO.
   */
  private UserIO userIO = new CmdLineUserIO();

  /**
   * Lists privileges to be granted
   * to the user to be the staging schema
   */
  private void listPrivilegesRequiredForStagingSchemaInterActive() throws Exception {
    UpgradeParameters up = new UpgradeParameters();
    // Starts from no input on the staging schema parameter, so its value comes from the query
    // below rather than from an earlier setting.
    up.stagingSchema.setUserInput(null);
    userIO.queryParameterValue(up.stagingSchema);

    printSqlList(listPrivilegesRequiredForStagingSchema(up));
  }

  /**
   * Lists privileges to be granted to the staging schema
   */
  public static List<String> listPrivilegesRequiredForStagingSchema(UpgradeParameters up) throws Exception {
    List<String> sqlList = new ArrayList<String>();
    // Builds one grant per JChem owner privilege, in array order. The schema name goes through
    // InstallUtil.trimSYSLogin first. With privileges {A, B} and schema S, the result is "grant A
    // to S'" and "grant B to S'", where S' is the trimmed name. No semicolons are added here,
    // because printSqlList appends them.
    String[] privs = InstallParameters.JCHEM_OWNER_PRIVILEGES;
    for (int ix = 0; ix < privs.length; ix++) {
      String priv = privs[ix];
      sqlList.add("grant " + priv + " to " + InstallUtil.trimSYSLogin(up.stagingSchema.getUserInput()));
    }
    return sqlList;
  }

  /**
   * Prints the privileges needed by the installer user (JCC owner).
   * @param args command line arguments, see printUsageAndExit()
   */
  private void printPrivilegesRequiredForJccOwner(String[] args) throws Exception {
    InstallParameters iparams = new InstallParameters();
    // Options from the command line come first, and the loop below prompts only for values they
    // left empty.
    parseCmdLine(args, iparams);

    ConfigurationParameter[] params = new ConfigurationParameter[] {
      iparams.jccOwnerLogin,
      iparams.jchemServerHost,
      iparams.jchemServerPort
    };

    // Read in param values
    for (ConfigurationParameter p : params) {
      if (!p.hasUserInput()) {
        userIO.queryParameterValue(p);
      }
    }

    // A null version means --oracle-version was not given on the command line.
    if (iparams.databaseVersion == null) {
      promptForDbVersion(iparams);
    }

    List<String> sqlList = iparams.stmtsToSetupJccOwnerPrivilegesAsDba();
    printSqlList(sqlList);
  }

  /**
   * Prints the Java permission grants for the DBA, followed by the JCC owner's statements for
   * configuring the target user. The user comes from --user-to-configure or, failing that, from a
   * prompt.
   */
  private void printPrivilegesRequiredForJccUser(String[] args) throws Exception {
    InstallParameters iparams = new InstallParameters();
    parseCmdLine(args, iparams);
    // Read separately because parseCmdLine ignores --user-to-configure.
    String userToConfigure = parseUserToConfigre(args);

    ConfigurationParameter[] params = new ConfigurationParameter[] {
      iparams.jccOwnerLogin,
      // needed for granting java permissions
      iparams.jchemServerHost,
      iparams.jchemServerPort
    };

    // Read in param values
    for (ConfigurationParameter p : params) {
      if (!p.hasUserInput()) {
        userIO.queryParameterValue(p);
      }
    }

    if (iparams.databaseVersion == null) {
      promptForDbVersion(iparams);
    }

    if (userToConfigure == null) {
      userToConfigure = promptForUserToConfigure(iparams);
    }

    // The "--" header lines and the empty line are printed without semicolons, so they act as
    // separators between the DBA part and the owner part.
    List<String> sqlList = new ArrayList<String>();
    sqlList.add("-- To be executed as DBA:");
    // The Java permission grants depend on the JChem server host and port, which is why both were
    // queried above.
    sqlList.addAll(InstallUtil.getJavaPermGrantStmts(
        userToConfigure, iparams.jchemServerHost.getUserInput(), iparams.jchemServerPort.getUserInput()));
    sqlList.add("");
    sqlList.add("-- To be executed as " + iparams.jccOwnerLogin.getUserInput() + ":");

    sqlList.addAll(
      iparams.stmtsToConfigureBasicJccRoleAsJccOwner(userToConfigure));
    printSqlList(sqlList);
  }

  /**
   * Keeps querying until a query succeeds and returns that input at once. An
   * IllegalArgumentException from the query is swallowed and the loop tries again.
   */
  protected String promptForUserToConfigure(InstallParameters iparams) throws IOException {
    ConfigurationParameter jccUser = ConfigurationParameter.create("jcc.user",
        "The Oracle user to be configured for using JChem Cartridge installed in "
          + iparams.jccOwnerLogin.getUserInput(),
        "The target Oracle user",
        null, "zazie");
    while (!jccUser.hasUserInput()) {
      try {
        userIO.queryParameterValue(jccUser);
        return jccUser.getUserInput();
      } catch (IllegalArgumentException e) {
        // retry
      }
    }
    // Reached only when the loop ends without returning, that is, when a failed query still left
    // the parameter reporting input.
    throw new RuntimeException("No user to configure");
  }

  /**
   * Lists the SQL statements to be executed as DBA.
   * @param args command line arguments, see printUsageAndExit()
   */
  private void listDbaSqlsInterActive(String[] args) throws Exception {
    // Like the owner listing, but it also collects the basic JCC role, which the before-install
    // statements create.
    InstallParameters iparams = new InstallParameters();
    parseCmdLine(args, iparams);

    ConfigurationParameter[] params = new ConfigurationParameter[] {
      iparams.jccOwnerLogin,
      iparams.jchemServerHost,
      iparams.jchemServerPort,
      iparams.basicJccRole,
    };

    // Read in param values
    for (ConfigurationParameter p : params) {
      if (!p.hasUserInput()) {
        userIO.queryParameterValue(p);
      }
    }

    if (iparams.databaseVersion == null) {
      promptForDbVersion(iparams);
    }

    // listDbaSqlsBeforeInstall returns a new ArrayList, so the after-install statements can be
    // appended to it directly.
    List<String> dbaSqls = listDbaSqlsBeforeInstall(iparams);
    dbaSqls.addAll(listDbaSqlsAfterInstall(iparams));
    // Printed without cut lines because the script carries its own section banners.
    printSqlList(dbaSqls, false);

  }

  /**
   * Lists the SQL statements to be executed as DBA before install.
   * @param iparams installation parameters
   */
  public static List<String> listDbaSqlsBeforeInstall(InstallParameters iparams) {
    // The basic role name is used both as the role that gets created and as the grantee of the
    // Java permissions.
    String userToConfigure = iparams.basicJccRole.getUserInput();
    List<String> sqlList = new ArrayList<String>();

    sqlList.add("");
    sqlList.add("-- --------------------------------------------------------------------");
    sqlList.add("-- Before installation:");
    sqlList.add("-- --------------------------------------------------------------------");
    sqlList.add("");
    sqlList.add("-- -------------------------- JChem Owner -----------------------------");
    // The password stays as a placeholder for the DBA to fill in before running the statement.
    sqlList.add("create user " + iparams.jccOwnerLogin.getUserInput() + " identified by <password>");
    sqlList.add("--   For simplicity, UNLIMITED TABLESPACE is granted by default, but 100MB should be enough");
    sqlList.add("--   on the tablespace which is made the JChem owner's default tablespace");

    sqlList.addAll(iparams.stmtsToSetupJccOwnerPrivilegesAsDba());
    sqlList.add("");

    sqlList.add("-- -------------- Basic JChem Cartridge user role ---------------------");
    sqlList.add("create role " + userToConfigure);
    sqlList.addAll(InstallUtil.getJavaPermGrantStmts(
        userToConfigure, iparams.jchemServerHost.getUserInput(), iparams.jchemServerPort.getUserInput()));
    // WITH ADMIN OPTION lets the JCC owner grant the role on to other users.
    sqlList.add("grant " + userToConfigure + " to " + iparams.jccOwnerLogin.getUserInput() + " with admin option");

    return sqlList;
  }

  /**
   * Lists the SQL statements to be executed as DBA after install.
   * @param iparams installation parameters
   */
  public static List<String> listDbaSqlsAfterInstall(InstallParameters iparams) {
    List<String> sqlList = new ArrayList<String>();
    sqlList.add("");
    sqlList.add("-- --------------------------------------------------------------------");
    sqlList.add("-- After installation:");
    sqlList.add("-- --------------------------------------------------------------------");
    // For owner "jcc", this yields "call jcc.privman_pkg.public_syns_for_jcobjs('jcc')".
    sqlList.add("call " + iparams.jccOwnerLogin.getUserInput() + ".privman_pkg.public_syns_for_jcobjs(" +
              "'" + iparams.jccOwnerLogin.getUserInput() + "')");
    return sqlList;

  }

  /**
   * Recognises four options, each followed by its value. The ++ix steps over the value, and any
   * other argument, including the command name, is ignored. A repeated option overwrites the
   * earlier value. A recognised option given as the last argument throws
   * ArrayIndexOutOfBoundsException, which main catches.
   */
  public static void parseCmdLine(String[] args, InstallParameters iparams) {
    for (int ix = 0; ix < args.length; ix++) {
      if (args[ix].equals("--jcc-owner")) {
        iparams.jccOwnerLogin.setUserInput(args[++ix]);
      } else if (args[ix].equals("--jchem-server-host")) {
        iparams.jchemServerHost.setUserInput(args[++ix]);
      } else if (args[ix].equals("--jchem-server-port")) {
        iparams.jchemServerPort.setUserInput(args[++ix]);
      } else if (args[ix].equals("--oracle-version")) {
        iparams.databaseVersion = InstallParameters.parseDbVersion(args[++ix]);
      }
    }
  }

  /**
   * Returns the value after the first --user-to-configure, or null if that option is absent.
   */
  public static String parseUserToConfigre(String[] args) {
    for (int ix = 0; ix < args.length; ix++) {
      if (args[ix].equals("--user-to-configure")) {
        return args[++ix];
      }
    }
    return null;
  }

  private void printSqlList(List<String> sqlList, boolean withCutLines) {
    printSqlList(userIO, sqlList, withCutLines);
  }

  /**
   * The short form always prints with CUT HERE lines around the statements.
   */
  private void printSqlList(List<String> sqlList) {
    printSqlList(sqlList, true);
  }

  /**
   * Prints a list of SQLs to be executed by the user.
   */
  public static void printSqlList(UserIO userIO, List<String> sqlList, boolean withCutLines) {
    userIO.displayMessage(UserIO.MessageType.INFO, "");
    if (withCutLines) {
      userIO.displayMessage(UserIO.MessageType.INFO, "-------------------------- CUT HERE ----------------------------");
    }
    // Adds a semicolon to every statement except empty lines and "--" comments. For example,
    // "create role r" is printed as "create role r;", while "-- After installation:" is printed
    // unchanged.
    for (String cmd : sqlList) {
      userIO.displayMessage(UserIO.MessageType.INFO,
          cmd + ((cmd.length() == 0 || cmd.startsWith("--")) ? "" : ";"));
    }
    if (withCutLines) {
      userIO.displayMessage(UserIO.MessageType.INFO, "-------------------------- CUT HERE ----------------------------");
    }
    userIO.displayMessage(UserIO.MessageType.INFO, "");
  }

  /**
   * Loops until a version parses. An IllegalArgumentException from the query or from
   * parseDbVersion clears the input, so hasUserInput turns false again and the prompt repeats. A
   * successful parse stores the version and breaks out of the loop.
   */
  private void promptForDbVersion(InstallParameters iparams) throws IOException {
    ConfigurationParameter pDbVer = ConfigurationParameter.create(
        "oracle.version",
        "Target Oracle version specified as <major-version>.<minor-version>",
        "Target Oracle version",
        null, "11.2");
    while (!pDbVer.hasUserInput()) {
      try {
        userIO.queryParameterValue(pDbVer);
        iparams.databaseVersion = InstallParameters.parseDbVersion(pDbVer.getUserInput());
        break;
      } catch (IllegalArgumentException e) {
      // retry
        pDbVer.setUserInput(null);
      }
    }
  }

  private static final void printUsageAndExit() {
    System.err.println("");
    System.err.println("Arguments: command [options]");
    System.err.println("");
    System.err.println("   where command may be list-sqls-for-jcc-owner-privs, list-sqls-for-jcc-user-privs, " +
      "list-sqls-for-creating-pub-syns, list-sqls-for-dropping-pub-syns, " +
      "list-dba-sqls, list-sqls-for-staging-schema, config-index-user, config-server-connection");
    System.err.println("");

    // Exits with status 1, so the caller's code after this call does not run.
    System.exit(1);
  }

  /**
   * For commands and arguments, see printUsageAndExit()
   */
  public static final void main(String[] args) {
    try {
      if (args.length == 0) {
        // Because printUsageAndExit exits the process, args[0] is never read when the array is
        // empty.
        printUsageAndExit();
      }
      JccConfigUtilCmdLine cmd = new JccConfigUtilCmdLine();


      if (args[0].equals("list-sqls-for-jcc-owner-privs")) {
        cmd.printPrivilegesRequiredForJccOwner(args);
      } else if (args[0].equals("list-sqls-for-jcc-user-privs")) {
        cmd.printPrivilegesRequiredForJccUser(args);
      } else if (args[0].equals("list-sqls-for-creating-pub-syns")) {
        // These two commands only print a template call, with placeholders, to stderr. They do not
        // prompt.
        System.err.println("call " +
          "<jcc-owner-schema>.privman_pkg.public_syns_for_jcobjs('<jcc-owner-schema>')");
      } else if (args[0].equals("list-sqls-for-dropping-pub-syns")) {
        System.err.println("call " +
          "<jcc-owner-schema>.privman_pkg.drop_public_syns_for_jcobjs('<jcc-owner-schema>')");
      } else if (args[0].equals("list-dba-sqls")) {
        cmd.listDbaSqlsInterActive(args);
      } else if (args[0].equals("list-sqls-for-staging-schema")) {
        cmd.listPrivilegesRequiredForStagingSchemaInterActive();
      } else if(args[0].equals("config-index-user")) {
        // The index-user configuration is started with null arguments, so any options given here
        // are not passed on.
        IndexUserConfig.main(null);
      } else if(args[0].equals("config-server-connection")) {
        new ServerConnectionConfig(new CmdLineUserIO())
          .configure();
      } else {
        printUsageAndExit();
      }
    } catch (Throwable throwable) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE,
                   throwable.getMessage(),
                   throwable);
      }
      System.exit(1);
    }
  }

}
