/*
 * Builds a command line for a separate server JVM that runs AdminImpl with one control command
 * such as "start", then launches it through RuntimeUtils. JVM options, heap size, system
 * properties and extra classpath entries come from the shared JccConfig properties, with
 * environment variables and this JVM's properties as fallbacks. serverControl assembles and runs
 * the command. For "start" it keeps the child handle in serverProcezz, and for any other command
 * it waits for the child to finish. main resolves the working directory and command from its
 * arguments, then blocks in waitForServerProcezz until a started server exits.
 */
package beldetia.jchem.cartridge.server;

import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.RuntimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Bootstrapper {

    private static final Logger logger = Logger.getLogger(Bootstrapper.class.getName());
    private static final Bootstrapper instance = new Bootstrapper();

    /**
     * Handle of a server started by a "start" command; null when none is running, so a second
     * "start" is refused while it is set.
     */
    private volatile RuntimeUtils.Procezz serverProcezz;

    /**
     * Blocks until the started server exits, then clears the handle so a later "start" is allowed;
     * returns at once when nothing was started.
     */
    private void waitForServerProcezz() throws InterruptedException {
        if (serverProcezz == null) return;
        int exitCode = serverProcezz.waitFor();
        serverProcezz = null;
        if (exitCode != 0 && logger.isLoggable(Level.SEVERE))
            logger.severe("Server process exited with code: " + exitCode);
    }

    /**
     * Kills a running server and forgets its handle; synchronized so that two concurrent calls
     * cannot both destroy the same process.
     */
    public synchronized void destroy() {
        if (serverProcezz != null) {
            serverProcezz.destroy();
            serverProcezz = null;
        }
    }

    private static String getServerProperty(String key) throws IOException {
        return JccConfig.getInstance().getProperty(key);
    }

    private static String getLogConfigClassName() {
        return "beldetia.jchem.cartridge.util.LoggingConfigurator";
    }

    /**
     * Setting java.util.logging.config.class before readConfiguration makes LogManager instantiate
     * that class to configure logging; the child JVM gets the same setting on its command line.
     */
    private static void initLogConfig() throws SecurityException, IOException {
        System.setProperty("java.util.logging.config.class", getLogConfigClassName());
        LogManager.getLogManager().readConfiguration();
    }

    /**
     * A null work directory makes the three-argument overload use user.dir.
     */
    public void serverControl(String jchemHome, String command) throws IOException, InterruptedException {
        serverControl(new File(jchemHome), null, command);
    }

    /**
     * A null workDir falls back to user.dir; a null jchemHome falls back to the
     * beldetia.jchem.home property, then to the parent of workDir.
     */
    public void serverControl(File jchemHome, File workDir, String command)
            throws IOException, InterruptedException {
        if (logger.isLoggable(Level.FINE))
            logger.fine("server control command: " + command
                    + ", jchemHome: " + jchemHome + ", current working directory: " + workDir);
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "debug stack", new Exception());
        // Home resolution example: with no argument and no beldetia.jchem.home, a work directory
        // of /opt/jchem/cartridge gives /opt/jchem, so the jar is expected at
        // /opt/jchem/lib/jchem.jar.
        if (workDir == null)
            workDir = new File(System.getProperty("user.dir"));
        if (jchemHome == null) {
            String jchemHomeStr = System.getProperty("beldetia.jchem.home");
            if (jchemHomeStr != null)
                jchemHome = new File(jchemHomeStr);
        }
        if (jchemHome == null) {
            //Try to figure out jchem home from server working directory
            jchemHome = workDir.getParentFile();
        }
        // Must run before any options are read, because it deletes keys from the shared config;
        // the deletions stay in that singleton for later calls too.
        removeIgnoredProperties(command);
        ArrayList<String> argList = new ArrayList<String>();
        // Java home is tried in order: config key java.home, then the JAVA_HOME environment
        // variable, then this JVM's java.home; an empty string counts as missing.
        String javaHome = getServerProperty("java.home");
        if (javaHome == null || javaHome.length() == 0) {
            javaHome = RuntimeUtils.getEnvVar("JAVA_HOME");
        }
        if (javaHome == null || javaHome.length() == 0) {
            javaHome = System.getProperty("java.home");
        }
        if (javaHome == null || javaHome.length() == 0) {
            throw new RuntimeException("Java home could not be determined");
        }
        String javaExeBaseName = "java";
        // On Windows the server is started with javaw.exe, but java.exe is first run with -server
        // -version to check that a server VM exists.
        if (RuntimeUtils.isWindows()) {
            javaExeBaseName = "javaw.exe";
            testServerMode(javaHome + File.separator + "bin" + File.separator + "java.exe");
        }
        argList.add(javaHome + File.separator + "bin" + File.separator + javaExeBaseName);
        argList.add("-server");
        if (RuntimeUtils.isWindows()) {
            // -Xrs reduces the child JVM's use of operating system signals.
            argList.add("-Xrs");
        }
        String javaHeapSize = getServerProperty("jcserver.maxmem");
        if (javaHeapSize == null || javaHeapSize.length() == 0)
            javaHeapSize = RuntimeUtils.getEnvVar("JAVA_HEAP_SIZE");
        // One value sets both initial and maximum heap, e.g. "512m" adds -Xms512m and -Xmx512m;
        // with no value neither flag is added.
        if (javaHeapSize != null && javaHeapSize.length() != 0) {
            argList.add("-Xms" + javaHeapSize);
            argList.add("-Xmx" + javaHeapSize);
        }
        addXXOptions(argList);
        addMiscOptions(argList);
        // The config file path is passed to the child in canonical form, so a relative path
        // resolves against this process's directory, not the child's.
        String serverConfigFilePath = System.getProperty("beldetia.jchem.cartridge.config.file");
        File serverConfigFile = null;
        if (serverConfigFilePath == null) {
            File confDir = new File(workDir, "conf");
            serverConfigFile = new File(confDir, "jcart.properties");
        } else {
            serverConfigFile = new File(serverConfigFilePath);
        }
        argList.add("-Dbeldetia.jchem.cartridge.config.file=" + serverConfigFile.getCanonicalPath());
        argList.add("-Djava.util.logging.config.class=" + getLogConfigClassName());
        argList.add("-Djava.awt.headless=true");
        addMiscSysProps(argList);
        argList.add("-classpath");
        argList.add(createClasspath(jchemHome));
        argList.add("beldetia.jchem.cartridge.rmi.impl.AdminImpl");
        argList.add("--no-pwprompt");
        argList.add(command);
        String[] cmdarray = new String[argList.size()];
        argList.toArray(cmdarray);
        // The running-server check comes after the argument list is built, so a second "start"
        // still throws only after all config lookups and the jar check succeeded.
        final boolean startCommand = command.equals("start");
        if (startCommand && serverProcezz != null)
            throw new IllegalArgumentException("Server process already running.");
        if (logger.isLoggable(Level.FINE))
            logger.fine(command + "-ing server process...");
        final RuntimeUtils.Procezz pz = RuntimeUtils.startProcess(cmdarray, workDir, System.out, System.err);
        // "start" leaves the child running and keeps its handle; any other command blocks until
        // its child finishes.
        if (startCommand)
            serverProcezz = pz;
        else
            pz.waitFor();
        if (logger.isLoggable(Level.INFO))
            logger.info("Server process " + command + "-ed.");
    }

    /**
     * Runs the given executable with -server -version and treats a nonzero exit as the absence of
     * a server VM.
     */
    private void testServerMode(String javaExecutable) throws IOException, InterruptedException {
        ArrayList<String> argList = new ArrayList<String>();
        argList.add(javaExecutable);
        argList.add("-server");
        argList.add("-version");
        String[] cmdarray = new String[argList.size()];
        argList.toArray(cmdarray);
        final RuntimeUtils.Procezz pz = RuntimeUtils.startProcess(cmdarray, null, System.out, System.err);
        if (pz.waitFor() != 0)
            throw new IllegalArgumentException("No server mode for " + argList.get(0));
    }

    /**
     * Config entries named "ignore.properties.for.<command>" list comma-separated keys to drop for
     * that command; e.g. "ignore.properties.for.stop=jcserver.maxmem" keeps the heap flags off a
     * stop run.
     */
    private void removeIgnoredProperties(String command) throws IOException {
        final String IGNORE_PROP = "ignore.properties.for.";
        List<String> propsToRemove = new ArrayList<String>();
        for (Iterator<Map.Entry<Object, Object>> i =
                     JccConfig.getInstance().entrySet().iterator(); i.hasNext();) {
            Map.Entry<Object, Object> entry = i.next();
            String key = (String) entry.getKey();
            if (key.startsWith(IGNORE_PROP)) {
                String icmd = key.substring(IGNORE_PROP.length());
                if (icmd.equals(command)) {
                    StringTokenizer stok = new StringTokenizer((String) entry.getValue(), ",");
                    while (stok.hasMoreTokens())
                        propsToRemove.add(stok.nextToken());
                }
            }
        }
        // Keys are collected first and removed afterwards so the config is not modified while its
        // entry set is being iterated.
        for (String propName : propsToRemove) {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Removing property for " + command + ": " + propName);
            JccConfig.getInstance().remove(propName);
        }
    }

    /**
     * Each "sysprop.<name>=<value>" key becomes "-D<name>=<value>", e.g. "sysprop.foo=bar" gives
     * -Dfoo=bar, even when the value is empty.
     */
    private static void addMiscSysProps(ArrayList<String> argList) throws IOException {
        final String sysPropPrefix = "sysprop.";
        Properties serverProps = JccConfig.getInstance();
        for (Enumeration<?> e = serverProps.propertyNames(); e.hasMoreElements();) {
            String pname = (String) e.nextElement();
            if (pname.startsWith(sysPropPrefix)) {
                argList.add("-D" + pname.substring(sysPropPrefix.length())
                        + "=" + serverProps.getProperty(pname));
            }
        }
    }

    /**
     * Each "xx.opt.<name>" key becomes "-XX:<name>", with "=<value>" only when the value is not
     * blank; e.g. "xx.opt.+UseG1GC" with an empty value gives -XX:+UseG1GC.
     */
    private static void addXXOptions(ArrayList<String> argList) throws IOException {
        final String xxOptPrefix = "xx.opt.";
        Properties serverProps = JccConfig.getInstance();
        for (Enumeration<?> e = serverProps.propertyNames(); e.hasMoreElements();) {
            String pname = (String) e.nextElement();
            if (pname.startsWith(xxOptPrefix)) {
                String optString = "-XX:" + pname.substring(xxOptPrefix.length());
                String pvalue = serverProps.getProperty(pname);
                if (pvalue != null && pvalue.trim().length() > 0)
                    optString += "=" + pvalue;
                argList.add(optString);
            }
        }
    }

    /**
     * The suffix after "misc.opt." is used verbatim, so it must include its own leading dash, e.g.
     * "misc.opt.-verbose:gc" gives -verbose:gc.
     */
    private static void addMiscOptions(ArrayList<String> argList) throws IOException {
        final String optPrefix = "misc.opt.";
        Properties serverProps = JccConfig.getInstance();
        for (Enumeration<?> e = serverProps.propertyNames(); e.hasMoreElements();) {
            String pname = (String) e.nextElement();
            if (pname.startsWith(optPrefix)) {
                String optString = pname.substring(optPrefix.length());
                String pvalue = serverProps.getProperty(pname);
                if (pvalue != null && pvalue.trim().length() > 0)
                    optString += "=" + pvalue;
                argList.add(optString);
            }
        }
    }

    /**
     * The classpath is the canonical path of lib/jchem.jar under the home directory, followed by
     * the optional xclasspath config value after the platform path separator.
     */
    private static String createClasspath(File jchemHome) throws IOException {
        StringBuffer cp = new StringBuffer();
        cp.append(getJChemJarPath(jchemHome).getCanonicalPath());
        //Apply special classpath
        String xclasspath = getServerProperty("xclasspath");
        if (xclasspath != null) {
            cp.append(File.pathSeparator).append(xclasspath);
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Using classpath: " + cp.toString());
        }
        return cp.toString();
    }

    private static File getJChemJarPath(File jchemHome) throws IOException {
        File jchemJar = null;
        File jclib = new File(jchemHome, "lib");
        jchemJar = new File(jclib, "jchem.jar");
        if (!jchemJar.exists())
            throw new RuntimeException("No such file: " + jchemJar.getCanonicalPath() + ".");
        return jchemJar;
    }

    public static Bootstrapper getInstance() {
        return instance;
    }

    /**
     * The command is always the last argument and defaults to "start" with no arguments;
     * "--srv-work-dir <dir>" overrides user.dir as the server's working directory.
     */
    public static void main(String[] args) {
        int childExitValue = 0;
        try {
            initLogConfig();
            if (logger.isLoggable(Level.INFO))
                logger.info("Server control process started");
            String serverWorkingDirectoryPath = System.getProperty("user.dir");
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("--srv-work-dir")) {
                    // A trailing "--srv-work-dir" with no value throws
                    // ArrayIndexOutOfBoundsException, which the catch below logs before exiting
                    // with 1.
                    serverWorkingDirectoryPath = args[++i];
                }
            }
            String cmd = "start";
            if (args.length > 0)
                cmd = args[args.length - 1];
            File serverWorkingDirectory = new File(serverWorkingDirectoryPath).getCanonicalFile();
            getInstance().serverControl(null, serverWorkingDirectory, cmd);

            // Keeps this control process alive until a started server exits; for other commands
            // the handle is null and this returns at once.
            getInstance().waitForServerProcezz();
        } catch (Throwable throwable) {
            // Any failure, including an unresolvable Java home or a missing jchem.jar, is logged
            // and ends the process with a nonzero exit code.
            if (logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE, "error", throwable);
            int myExitValue = 1;
            if (childExitValue != 0)
                myExitValue = childExitValue;
            System.exit(myExitValue);
        }
    }

}
