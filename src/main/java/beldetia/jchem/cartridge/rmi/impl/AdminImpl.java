/*
 * Implements the remote administration service and also serves as the command-line launcher and
 * client for it. With the start command, startServer reads configuration, sets the structure cache
 * id, loads license files, configures distributed search, adds a shutdown hook and registers the
 * remote directory. When not embedded, it then blocks on the shared appDeath monitor until
 * shutdown or the hook notifies it. Any other command makes main connect to a running server,
 * prompt for a password and call execute remotely, which checks the caller's host and the password
 * before dispatching. The remaining remote methods report memory, tasks, licenses and properties,
 * and load or unload structure caches through the connection manager.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.server.task.TimeWatchedTask;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.servlets.search.distributed.JccConnectionHandlerFactory;
import beldetia.jchem.cartridge.servlets.search.distributed.SearchCloud;
import beldetia.jchem.cartridge.sharedorajcsrv.AdminProperties;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.WrongPassword;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.LicenseInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TaskInfo;
import beldetia.jchem.cartridge.util.Environment;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.LoggingConfigurator;
import beldetia.jchem.cartridge.util.MaskingCmdLinePasswdReader;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.distributed.DistributedNodeCache;
import beldetia.jchem.db.distributed.DistributedNodeFactory;
import beldetia.jchem.db.distributed.DistributedNodeRmiFactory;
import beldetia.jchem.db.distributed.DistributedNodeSameJvmFactory;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.distributed.SearchDistributionException;
import beldetia.jchem.db.distributed.SearchNode;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.license.License;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseProcessingException;
import beldetia.license.LicenseProvider;
import beldetia.util.ConnectionHandler;
import beldetia.util.StringConverter;
import beldetia.util.StringUtil;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.File;
import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AdminImpl implements Admin {

	/**
	 * Chooses whether startServer returns right after registering (true) or waits on appDeath
	 * (false); main sets it to false and startEmbeddedServer sets it to true.
	 */
	private static boolean embedded = true;
	/**
	 * Assigned by startServer, loadLicenses or mainNoSysExit; instance methods call it without a
	 * null check, so one of those must have run first.
	 */
	private static Logger logger;
	/**
	 * Cleared by the --no-pwprompt argument; when false, getAdminPassword returns null, which
	 * execute accepts only if no admin password is configured.
	 */
	private static boolean promptForPassword = true;
	/**
	 * Host and port of the remote server, built in mainNoSysExit from jchem.server.host and
	 * jchem.server.port and used to locate the remote directory.
	 */
	private static RmiServerDesc rmiServerDesc;
	/**
	 * Monitor that the non-embedded startServer waits on; both shutdown() and the JVM shutdown
	 * hook call notifyAll on it to release that wait.
	 */
	private static Object appDeath = new Object();

	/**
	 * Read only by changeCache, which does nothing while it is null; no code in this class assigns
	 * it.
	 */
	public static List<String> cachedValues;

	/**
	 * Puts this JVM's memory info first, followed by the node entries when distribution uses RMI;
	 * if gathering node info throws, the failure is logged at INFO and only the local entry is
	 * returned.
	 */
	@Override
	public GlobalMemoryInfo[] getGlobalMemoryInfo() {
		List<GlobalMemoryInfo> gmi = new ArrayList<GlobalMemoryInfo>();
		gmi.add(Environment.getInstance().getGlobalMemoryInfo());
		try {
			if (AdminProperties.isDistributedWithRmi()) {
				List<GlobalMemoryInfo> nodeMemoryInfo = SearchCloud.getGlobalMemoryInfo(); 
				gmi.addAll(nodeMemoryInfo);
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Memory info was not available on nodes: " + e.getMessage());
			}
		}
		GlobalMemoryInfo[] gmiArray = new GlobalMemoryInfo[gmi.size()];
		gmi.toArray(gmiArray);
		return gmiArray;
	}

	/**
	 * Any Throwable, errors included, goes to RmiExceptionHandler.handleError, whose return value
	 * is cast to the array type and returned.
	 */
	@Override
	public TaskInfo[] getTaskInfos(String userId) throws Exception {

		try {

			return TimeWatchedTask.getTaskInfos(userId);

		} catch (Throwable e) {

			return (TaskInfo[])RmiExceptionHandler.handleError(logger, e);
		}

	}

	/**
	 * If TimeWatchedTask throws, handleError is called and 0 is returned, provided handleError
	 * itself returns normally.
	 */
	@Override
	public int killTask(String userId, Long taskId) throws Exception {
		try {
			return TimeWatchedTask.killTask(userId, taskId);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return 0;
		}

	}


	/**
	 * returns a thread dump
	 */
	public String threadDump() throws java.rmi.RemoteException{
		// For each live thread from Thread.getAllStackTraces, writes its toString line, one
		// tab-indented "at" line per frame and a blank line; with RMI distribution, the nodes'
		// dump from SearchCloud is appended.
		StringBuilder sb = new StringBuilder();
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		for (Thread t: stacks.keySet()) {
			sb.append(t.toString()).append('\n');
			for (StackTraceElement ste: t.getStackTrace()) {
				sb.append("\tat ").append(ste.toString()).append('\n');
			}
			sb.append('\n');
		}
		if (AdminProperties.isDistributedWithRmi()) {
			sb.append(SearchCloud.getThreadDump()).append('\n');
		}
		return sb.toString();       
	}


	/**
	 * Registers every non-directory entry of the license directory with LicenseHandler, in the
	 * order File.list gives them. The directory comes from license.dir, otherwise the relative
	 * path licenses. If that path does not exist, nothing is registered and the method returns; if
	 * it exists but is not a directory, IllegalArgumentException is thrown.
	 */
	public static void loadLicenses() throws IOException, LicenseProcessingException {

		// Created here so the method also works when called before startServer or mainNoSysExit
		// has assigned the logger.
		if (logger == null) {
			logger = Logger.getLogger(AdminImpl.class.getName());
		}
		String licDirName = JccConfig.getInstance().getProperty("license.dir");

		if (licDirName == null) {
			licDirName = "licenses";

			if (logger.isLoggable(Level.FINE)) {
				logger.fine("No JCart property specified: license.dir. Trying in " + licDirName + "...");
			}
		}

		File f = new File(licDirName);
		if (!f.exists()) {

			if (logger.isLoggable(Level.INFO)) {
				logger.info("Directory " + licDirName + " does not exist. Leaving it to LicenseHandler " + 
						"to check the default location for licenses.");
			}

			return;
		}

		if (!f.isDirectory()) {
			throw new IllegalArgumentException(licDirName + " is not a directory.");
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Looking in " + f.getCanonicalPath() + " for license files...");
		}

		String[] licFiles = f.list();

		for (int i=0; i<licFiles.length; i++) {
			String licFileName = licFiles[i];
			// The path is built from licDirName, so a relative directory resolves against the
			// working directory; getAbsolutePath then hands LicenseHandler a full path.
			File licFile = new File(licDirName + File.separator + licFileName);
			if (licFile.isDirectory()) {
				logger.warning(licFile.getAbsolutePath() + " is a directory");
				continue;
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Processing file " + licFile.getAbsolutePath());
			}

			LicenseHandler.getInstance().setLicenseFile(licFile.getAbsolutePath());
		}

		// An empty directory is only logged and throws nothing, so startup continues.
		if (licFiles.length == 0) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("No license files found in " + f.getCanonicalPath() + ". Leaving it to LicenseHandler " + 
					"to check the default location for licenses.");
			}
		}
	}


	/**
	 * Both the host check and the password check run before any command. A WrongPassword is logged
	 * with the client host and rethrown so the client can retry. Every other Throwable, including
	 * the RemoteException for an unknown command, goes to handleError.
	 */
	public void execute(char[] password, String command) throws java.rmi.RemoteException, WrongPassword {

		String clientHost = null;
		try {
			// getClientHost throws ServerNotActiveException when not inside a remote call, so a
			// direct local call ends in the Throwable branch.
			clientHost = UnicastRemoteObject.getClientHost();
			checkRemoteAdminAllowed();

			checkAdminPassword(password);

			if (command.equals("stop")) {
				shutdown();
			} else if (command.equals("reload")) {
				reload();
			} else if (command.equals("reinit-connection-caches")) {
				JccConfig.getInstance().load();
				JccConnectionManager.getInstance().reinitializeAll();
			} else if (command.equals("purge-connection-caches")) {
				JccConfig.getInstance().load();
				JccConnectionManager.getInstance().purgeCaches();
			} else if (command.startsWith("setpassword")) {
				// The new password is whatever follows the literal prefix, with no separator: the
				// command "setpasswordabc" sets "abc". processArgs builds the command this way.
				String newpassword = command.substring("setpassword".length());
				setNewPassword(newpassword);
			} else if (command.startsWith("list")) {
				list(command);
			} else {
				throw new java.rmi.RemoteException("Unknown command: " + command);
			}
		} catch (WrongPassword wp) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Wrong password from " + clientHost);
			}
			throw wp;
		} catch (Throwable throwable) {
			System.err.println("throwable" + throwable.getClass().getName());
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}


	private void list(String command) {
		if (command.equals("list result timers")) {
			TimeWatchedTask.listActiveTasks();
		} else {

			throw new IllegalArgumentException("Unknown list command: '" + command);

		}
	}


	/**
	 * Allows the call when remote.admin.allowed is true in any case. Otherwise it asks
	 * RmiExceptionHandler.isLocalClient and throws RemoteException for a non-local caller, showing
	 * the host that was placed in the one-element array.
	 */
	private void checkRemoteAdminAllowed() throws IOException, ServerNotActiveException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("BEGIN");
		}

		boolean remoteAdminAllowed = false;
		String remoteAdminAllowedStr = JccConfig.getInstance().getProperty("remote.admin.allowed");
		if (remoteAdminAllowedStr != null) {

			remoteAdminAllowed = parseBoolean(remoteAdminAllowedStr);

		}


		String clientHost[] = new String[1];

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("About to call islocalclient...");
		}

		if (!remoteAdminAllowed && !RmiExceptionHandler.isLocalClient(clientHost)) {
			String message = "AdminImpl: called from " + clientHost[0] + ". Only calls from the loopback address are accepted";

			System.err.println(message);

			if (logger.isLoggable(Level.INFO)) {
				logger.info(message);
			}
			throw new java.rmi.RemoteException(message);
		}
	}


	/**
	 * Only the text true, in any letter case, yields true; null and all other text yield false.
	 */
	private boolean parseBoolean(String name) {
		return (name == null ? false : name.equalsIgnoreCase("true"));
	}

	/**
	 * An unset or empty admin.password disables the check, so any password, null included, passes.
	 * Otherwise the stored value is passed through StringConverter.megfejt and compared character
	 * by character. A null or empty input, a different length or any differing character throws
	 * WrongPassword.
	 */
	private void checkAdminPassword(char[] password) throws IOException, WrongPassword {
		String adminPassword = JccConfig.getInstance().getProperty("admin.password");

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("adminPassword set: " + (adminPassword != null && adminPassword.length() != 0));
		}

		if (adminPassword == null || adminPassword.length() == 0) {
			return;
		}

		if (password == null || password.length == 0) {
			throw new WrongPassword();
		}

		String admPwd = StringConverter.megfejt(adminPassword);

		char[] adminPwd = admPwd.toCharArray();

		// Lengths are checked first so the loop can index password up to adminPwd.length.
		if (adminPwd.length != password.length) {
			throw new WrongPassword();
		}

		for (int i=0; i<adminPwd.length; i++) {
			char c = adminPwd[i];
			if (c != password[i]) {
				throw new WrongPassword();
			}
		}

	}


	/**
	 * Starting embedded RMI server available in the same JVM
	 */
	public static void startEmbeddedServer(String propsFileName) throws IOException, LicenseProcessingException, AlreadyBoundException, InterruptedException, SQLException {
		// Sets the flag explicitly because main may have cleared it earlier in the same JVM.
		embedded = true;
		startServer(propsFileName);
	}


	/**
	 * Starting RMI server
	 */    
	public static void startServer(String propsFileName) throws IOException, LicenseProcessingException, AlreadyBoundException, InterruptedException, SQLException {

		// A null name keeps the properties file JccConfig already uses, as with the start command,
		// where processArgs may already have set it from --config-file.
		if (propsFileName != null) {
			JccConfig.getInstance().setPropsFileName(propsFileName);
		}

		logger = Logger.getLogger(AdminImpl.class.getName());

		String serverHostname = JccConfig.getInstance().getProperty("jchem.server.host");

		// Setting java.rmi.server.hostname before objects are exported makes their RMI stubs give
		// clients this host name.
		if (serverHostname != null) { 
			System.setProperty("java.rmi.server.hostname", serverHostname);
		}

		// setStructureCacheId throws when structure.cache.id is missing, which happens before
		// licenses are loaded or distribution is set up. The hook is added before the wait it
		// releases.
		setStructureCacheId();

		loadLicenses();

		setupDistributedParameters();

		addShutdownHook();

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Maximum memory: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MB");
		}

		if (embedded) {
			// In embedded mode, an existing directory instance is disposed before
			// createRegisterInstance registers a new one.
			DirectoryImpl.disposeInstance();
		}
		/*
		 * sets up the RMI server; when not embedded, blocks until shutdown
		 */
		DirectoryImpl.createRegisterInstance();
		if (!embedded) {
			// The caller blocks here until shutdown() or the shutdown hook notifies appDeath;
			// running work units are then stopped and connection caches purged.
			synchronized(appDeath) {
				appDeath.wait();
			}
			WorkUnitManager.getInstance().shutdownNow();
			JccConnectionManager.getInstance().purgeCaches();
		}
	}

	/**
	 * Does nothing unless distribution is enabled. distributed.nodes.use.connection (default true)
	 * controls searching, the cache-load flag defaults to the search flag, and indexing on nodes
	 * uses a connection if either flag is true. For example, search false with cache load unset
	 * makes all three false. With RMI, the factory reads the node list from SearchCloud each time
	 * it calls the Callable; otherwise it creates distributed.cache.count nodes in this JVM, or
	 * three when that property is unset.
	 */
	private static void setupDistributedParameters() throws IOException, SearchDistributionException {
		if (AdminProperties.isDistributedEnabled()) {
			DistributedParameters.INSTANCE.setDistributed(true);

			boolean nodesUseConnectionForSearch =
				JccConfig.getInstance().getBoolean("distributed.nodes.use.connection", true);

			boolean nodesUseConnectionForCacheLoad = JccConfig.getInstance().getBoolean(
				"distributed.nodes.use.connection.cacheload", nodesUseConnectionForSearch);

			DistributedParameters.INSTANCE.setLoadCacheUsesConnectionOnNodes(nodesUseConnectionForCacheLoad);
			DistributedParameters.INSTANCE.setSearchUseConnection(nodesUseConnectionForSearch);

			DistributedParameters.INSTANCE.setIndexingOnNodes(true);
			DistributedParameters.INSTANCE.setIndexingUseConnection(
				nodesUseConnectionForCacheLoad || nodesUseConnectionForSearch);

			DistributedNodeFactory distributedNodeFactory;

			if (AdminProperties.isDistributedWithRmi()) {
				// The node list is refreshed before the factory that reads it is created.
				SearchCloud.refreshNodeList();

				Callable<List<? extends SearchNode>> nodeListLoader = new Callable<List<? extends SearchNode>>(){
					public List<? extends SearchNode> call() throws Exception {
						return SearchCloud.getSearchNodes();
					}
				};

				distributedNodeFactory = new DistributedNodeRmiFactory(nodeListLoader);

			} else {

				String nodeCountString = JccConfig.getInstance().getProperty("distributed.cache.count");

				int nodeCount;

				if (nodeCountString == null) {
					nodeCount = 3;
				} else {
					// Non-numeric text makes Integer.valueOf throw NumberFormatException, which
					// aborts startup.
					nodeCount = Integer.valueOf(nodeCountString);
				}

				distributedNodeFactory = new DistributedNodeSameJvmFactory(nodeCount);
			}

			DistributedNodeCache.INSTANCE.setDistributedNodeFactory(distributedNodeFactory);
			DistributedNodeCache.INSTANCE.setConnectionHandlerFactory(new JccConnectionHandlerFactory());
		}
	}


	/**
	 * Requires structure.cache.id and throws RuntimeException without it; the value becomes the
	 * permanent cache id, and row ids are marked as needed.
	 */
	private static void setStructureCacheId() throws IOException {

		String structureCacheId = JccConfig.getInstance().getProperty("structure.cache.id");
		if (structureCacheId == null) {
			throw new RuntimeException("Missing parameter: structure.cache.id");
		}

		CacheRegistrationUtil.setPermanentCacheID(structureCacheId);
		CacheRegistrationUtil.setRowIdNeeded(true);

		if (logger.isLoggable(Level.INFO)) {
			logger.info("Cache id set to " + structureCacheId);
		}
	}


	/**
	 * The hook only notifies appDeath; the purge and work-unit shutdown after the wait run on the
	 * thread that was blocked in startServer.
	 */
	private static void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				if (logger.isLoggable(Level.INFO)) {
					logger.info("\nShutting down...");
				}

				synchronized (AdminImpl.appDeath) {
					AdminImpl.appDeath.notifyAll();
				}
			}
		});
	}


	/**
	 * Releases the wait in the non-embedded startServer without stopping the JVM itself; once
	 * startServer returns, main exits the process. In embedded mode nothing waits on the monitor.
	 */
	private void shutdown() {
		System.err.println("AdminImpl: shutdown called...");
		logger.info("shutdown called");

		// ha ez el'dobja a main threadet, akkor kilep 
		synchronized(appDeath) {
			appDeath.notifyAll();
		}
	}


	/**
	 * Configuration is reloaded before loadLicenses so that a changed license.dir takes effect;
	 * the logging configuration is reread in between.
	 */
	public void reload() throws Exception {
		System.err.println("AdminImpl: reload called...");

		if (logger.isLoggable(Level.INFO)) {
			logger.info("reload called");
		}

		JccConfig.getInstance().load();

		LogManager.getLogManager().readConfiguration();

		loadLicenses();
	}


	/**
	 * Stores the StringUtil.encrypt form under admin.password and writes the properties file, so
	 * checkAdminPassword uses the new password from the next call on.
	 */
	private void setNewPassword(String newpassword) throws IOException {
		String encryptedPwd = StringUtil.encrypt(newpassword);

		JccConfig.getInstance().setProperty("admin.password", encryptedPwd);

		JccConfig.getInstance().store();
	}


	/**
	 * Options change state, and every other argument overwrites the command, so the last one wins:
	 * "--no-pwprompt stop reload" gives reload. setpassword reads the new password from standard
	 * input and appends it directly to the word. --config-file consumes the following argument, so
	 * it must not be last.
	 */
	private static String processArgs(String[] args) throws IOException {
		String command = null;

		for (int ix=0; ix<args.length; ix++) {
			if (args[ix].equals("--no-pwprompt")) {
				promptForPassword = false;
			} else if (args[ix].equals("--config-file")) {
				ix++;
				JccConfig.getInstance().setPropsFileName(args[ix]);
			} else if (args[ix].equals("setpassword")) {
				char[] newPassword = MaskingCmdLinePasswdReader.getPassword(System.in, "New password: ");

				command = args[ix] + new String(newPassword);

			} else {
				command = args[ix];
			}
		}

		// Thrown when no command word was given, including for an empty argument array.
		if (command == null) {
			throw new IllegalArgumentException("Missing command");
		}


		return command;
	}


	/**
	 * Looks up the object bound as AdminServer in the remote directory; any failure is logged at
	 * FINE and rethrown wrapped, with srvDesc in the message.
	 */
	private static Admin getAdminServer(RmiServerDesc srvDesc) throws Exception {
		try {
			Directory directory = new RmiDirectory(rmiServerDesc).locate();
			return (Admin)directory.get("AdminServer");

		} catch(Exception exception) {

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Error", exception);
			}

			throw new Exception("Unable to connect to JChem Server at " + srvDesc, exception);
		}

	}


	/**
	 * With prompting off, returns null, which checkAdminPassword accepts only when the server has
	 * no admin password.
	 */
	private static char[] getAdminPassword() throws IOException {

		if (promptForPassword) {

			return MaskingCmdLinePasswdReader.getPassword(System.in, "Password: ");

		} else {

			return null;

		}
	}


	  /**
	   * Arguments are parsed first so that --config-file takes effect before logging and
	   * properties are read. start runs the server in this process, and thread-dump fetches the
	   * dump remotely without a password. Every other command goes through execute with up to
	   * three password attempts, returning 0 on success and 1 after three wrong passwords.
	   */
	  public static int mainNoSysExit(String[] args) throws Exception {

		      String command = AdminImpl.processArgs(args);

		      new LoggingConfigurator();

		      logger = Logger.getLogger(AdminImpl.class.getName());

		      String serverHost = JccConfig.getInstance().getProperty("jchem.server.host");

		      if (serverHost == null) {
		        serverHost = "localhost";

		        if (logger.isLoggable(Level.WARNING)) {
		          logger.warning("jchem.server.host is not set -- assuming localhost");
		        }
		      }


		      String serverPortStr = JccConfig.getInstance().getProperty("jchem.server.port");
		      // jchem.server.port has no default; if it is missing, parseInt receives null and
		      // throws NumberFormatException.
		      int serverPort = Integer.parseInt(serverPortStr);

		      String connectString = serverHost + ":" + serverPort;
		      rmiServerDesc = new RmiServerDesc(connectString);

		      if (command.equals("start")) {
		        startServer(null);
		        return 0;
		      } 

		      if (command.equals("thread-dump")) {
		        System.err.println(AdminImpl.getAdminServer(rmiServerDesc).threadDump());
		        return 0;
		      }

		      boolean passwdOk = false;
		      int ix = 0;

		      // Each attempt reconnects and prompts again, and only WrongPassword is retried;
		      // other exceptions go up to main. Three wrong entries leave ix at 3 and passwdOk
		      // false, so the method returns 1.
		      while (ix < 3) {

		        if (logger.isLoggable(Level.INFO)) {
		          logger.info("Connecting to " + connectString);
		        }

		        Admin admin = AdminImpl.getAdminServer(rmiServerDesc);
		        char[] password = AdminImpl.getAdminPassword();

		        try {
		          admin.execute(password, command);
		          passwdOk = true;

		          break;
		        } catch (WrongPassword wp) {
		          System.err.println("Wrong password");
		          ++ix;
		          continue;
		        }
		      }

		      return passwdOk ? 0 : 1;
	  }


	/**
	 * Marks the run as non-embedded so a start command blocks, turns any Throwable into exit code
	 * 1, and ends with System.exit.
	 */
	public static void main(String[] args) {

		int exitCode = 0;
		try {

			LicenseHandler.getInstance().setGlobalLicenseEnvironment("JChemOracleCartridgeLicenseEnvironment");

			embedded = false;

			exitCode = mainNoSysExit(args);
			
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			exitCode = 1;
			if (logger != null && logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, throwable.getMessage(), throwable);
			}
		}
		
		System.err.println("Exiting with exit code " + exitCode + "...");
		System.exit(exitCode);
	}

	/**
	 * Failures go to handleError; null is returned if handleError returns normally.
	 */
	@Override
	public String getMyCacheId() throws RemoteException {
		try {
			return new CacheIdManagement().getMyCacheId();
		} catch(Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return null;
		}
	}

	/**
	 * Copies the list from CacheIdManagement into an array; on failure, handleError is called and
	 * null is returned if it returns.
	 */
	@Override
	public String[] getAllJccCacheIds(UserInfo userInfo, String jccOwner) throws RemoteException {
		try {
			ArrayList<String> cacheIds = new CacheIdManagement().getAllJccCacheIds(userInfo, jccOwner);
			String[] ret = new String[cacheIds.size()];
			cacheIds.toArray(ret);
			return ret;
		} catch(Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return null;
		}
	}

	/**
	 * Failures are passed to handleError instead of being thrown directly.
	 */
	@Override
	public void registerCacheIds(UserInfo userInfo, String jccOwner, String jchemPropertiesTableName) throws RemoteException {
		try {
			new CacheIdManagement().registerCacheIdsForJcb(userInfo, jccOwner, jchemPropertiesTableName);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	/**
	 * Answers only a fixed set of names; any other name throws IllegalArgumentException. The
	 * boolean flags default to true, and distributed.in.same.jvm uses its own default. The two
	 * resultset names return String.valueOf of the raw property, so an unset one comes back as the
	 * text null. search.node.list.file returns whether that property is set, not its value. On an
	 * IOException, handleError is called and null is returned.
	 */
	@Override
	public String getProperty(String propertyName) throws RemoteException {
		String result = null;
		boolean unpublished = false;
		try {
			if (propertyName.equals("markush.screening.enabled")) {
				result = String.valueOf(JccConfig.getInstance().getBoolean("markush.screening.enabled", true));
			} else if (propertyName.equals("beldetia.jchem.cartridge.indexingIsAsynch")) {
				result = String.valueOf(JccConfig.getInstance().getBoolean("beldetia.jchem.cartridge.indexingIsAsynch", true));
			} else if (propertyName.equals("serverSideJspLogEnabled")) {
				result = String.valueOf(JccConfig.getInstance().getBoolean("serverSideJspLogEnabled", true));
			} else if (propertyName.equals("beldetia.jchem.cartridge.resultset.cdid2rowidconverter")) {
				result = String.valueOf(JccConfig.getInstance().getProperty("beldetia.jchem.cartridge.resultset.cdid2rowidconverter"));
			} else if (propertyName.equals("beldetia.jchem.cartridge.resultset.maxFetchSize")) {
				result = String.valueOf(JccConfig.getInstance().getProperty("beldetia.jchem.cartridge.resultset.maxFetchSize"));
			} else if (propertyName.equals("distributed.in.same.jvm")) {
				result = String.valueOf(isDistributedInSameJvm());
			} else if (propertyName.equals("search.node.list.file")) {
				result = String.valueOf(isDistributedWithRmi());
			} else {
				unpublished = true;
			}
		} catch(IOException e) {
			RmiExceptionHandler.handleError(logger, e);
			return result;
		}
		if (unpublished) {
			throw new IllegalArgumentException("Property not published: " + propertyName);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Returning " + result + " for " + propertyName);
		}
		return result;
	}


	/**
	 * Reads distributed.in.same.jvm with default false; a configuration read error is logged at
	 * WARNING and also yields false.
	 */
	public static boolean isDistributedInSameJvm() {
		try {
			return JccConfig.getInstance().getBoolean("distributed.in.same.jvm", false);
		} catch (IOException ioe) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Error at getting distributed flag: " + ioe.getMessage());
			}
			return false;
		}
	}


	/**
	 * RMI distribution is indicated only by search.node.list.file being present; a read error
	 * yields false.
	 */
	public static boolean isDistributedWithRmi() {
		try {
			return JccConfig.getInstance().getProperty("search.node.list.file") != null;
		} catch (IOException ioe) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Error at getting distributed with rmi flag: " + ioe.getMessage());
			}
			return false;
		}
	}


	/**
	 * Turns each available license into a map of its field names to values plus a Restrictions
	 * entry, adding one map per license in collection order.
	 */
	@Override 
	public LicenseInfo getLicenses() throws RemoteException {

		LicenseInfo     lInfo             = new LicenseInfo();
		Collection<License>     licenses          = LicenseProvider.getAvailableLicenses();
		List<Map<String, String>> licenseMap =  new ArrayList<Map<String, String>>();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(Integer.toString(licenseMap.size()));
		}

		for (License licenseRow: licenses) {

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(licenseRow.toString());
			}

			Map<String, String>   licenseMapRow   =  new  HashMap<String, String>();
			Set<String>	  fieldNames	  =  licenseRow.getFieldNames();

			for (String fieldName: fieldNames) {
				licenseMapRow.put(fieldName, licenseRow.getFieldValue(fieldName));
			}

			licenseMapRow.put("Restrictions", licenseRow.getRestrictions());
			licenseMap.add(licenseMapRow);
		}
		lInfo.licenseMapList = licenseMap;
		return lInfo;
	}

	/**
	 * Only events 1 and 3 have an effect: 1 appends cdStructure, and 3 removes its first equal
	 * entry. tableName and cdId are not used.
	 */
	@Override
	public void changeCache(String tableName, long cdId, String cdStructure, long event) throws RemoteException {
		if (cachedValues != null) {
			if (event == 1) {
				cachedValues.add(cdStructure);
			}
			if (event == 3) {
				cachedValues.remove(cdStructure);
			}
		}
	}

	/**
	 * Borrows a connection for the table, loads and commits, and returns the handler through
	 * closeFix in all cases. In distributed mode, the load is a getDistributedNodes call for the
	 * table. Otherwise, when isJchemTable is true, the table is loaded by its own name; any other
	 * table is loaded through its index table with base schema.table and the indexed column. Load
	 * errors are handled in the inner catch, and errors from getting the connection in the outer
	 * one.
	 */
	@Override
	public void loadCache(TableOpInfo tableOpInfo, boolean haltOnError, boolean pinCache) throws RemoteException {
		try {
			ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(tableOpInfo, getClass().getSimpleName());
			try {
				if (AdminProperties.isDistributedEnabled()) {
					DistributedNodeCache.INSTANCE.getDistributedNodes(tableOpInfo.getDistributedTableInfo(), tableOpInfo.getSessionInfo(), tableOpInfo.getJcpropTableName());
				} else {
					if (tableOpInfo.isJchemTable()) {
						CacheManager.INSTANCE.loadCache(ch, tableOpInfo.getTableQName(), haltOnError, pinCache);
					} else {
						CacheManager.INSTANCE.loadCache(ch, tableOpInfo.getIndexTableQName(), tableOpInfo.getBaseSchemaName() + "." + tableOpInfo.getBaseTableName(), tableOpInfo.getIndexedColumn(), haltOnError, pinCache);
					}
				}
				ch.getConnection().commit();
			} catch (Exception e) {
				RmiExceptionHandler.handleError(logger, e);
			} finally {
				JccConnectionManager.getInstance().closeFix(ch);
			}
		} catch (Exception e) {
			RmiExceptionHandler.handleError(logger, e);
		}
	}

	/**
	 * Uses the same borrow, commit and closeFix pattern as loadCache around the static
	 * unLoadCache.
	 */
	@Override
	public void unLoadCache(TableOpInfo tableOpInfo) throws RemoteException {
		try {
			ConnectionHandler ch = JccConnectionManager.getInstance().getConnectionHandler(tableOpInfo, getClass().getSimpleName());
			try {
				unLoadCache(ch, tableOpInfo);
				ch.getConnection().commit();
			} catch (Exception e) {
				RmiExceptionHandler.handleError(logger, e);
			} finally {
				JccConnectionManager.getInstance().closeFix(ch);
			}
		} catch (Exception e) {
			RmiExceptionHandler.handleError(logger, e);
		}
	}

	/**
	 * In distributed mode, removes the table's distributed nodes. Otherwise it unloads by index
	 * table name, with the third argument true when isJchemTable is false.
	 */
	public static void unLoadCache(ConnectionHandler ch, TableOpInfo tableOpInfo) throws Exception {
		if (AdminProperties.isDistributedEnabled()) {
			DistributedNodeCache.INSTANCE.deleteDistributedNodes(tableOpInfo.getDistributedTableInfo());
		} else {
				CacheManager.INSTANCE.unloadCache(ch, tableOpInfo.getIndexTableQName(), ! tableOpInfo.isJchemTable(), false);
		}
	}


	/**
	 * Unlike most remote methods here, exceptions from TimeWatchedTask go straight to the caller.
	 */
	@Override
	public int removeZombies(String userId) throws Exception {
		return TimeWatchedTask.removeZombies(userId);
	}

	/**
	 * Passes both config strings to SearchCloud; failures go to handleError.
	 */
	@Override
	public void changeNode(String oldNodeConfig, String newNodeConfig) throws RemoteException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("changeNode called, old config:" + oldNodeConfig + ", new config: " + newNodeConfig);
		}
		try {
			SearchCloud.changeNodeConfig(oldNodeConfig, newNodeConfig);
		} catch (Exception e) {
			RmiExceptionHandler.handleError(logger, e);
		}
	}

	/**
	 * Restarts changed nodes, using the current node list from SearchCloud; failures go to
	 * handleError.
	 */
	@Override
	public void restartNewNodes(UserInfo userInfo) throws RemoteException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("restartNewNodes called");
		}
		try {
			DistributedNodeCache.INSTANCE.restartChangedNodes(userInfo, SearchCloud.getSearchNodes());
		} catch (Exception e) {
			RmiExceptionHandler.handleError(logger, e);
		}
	}

}
