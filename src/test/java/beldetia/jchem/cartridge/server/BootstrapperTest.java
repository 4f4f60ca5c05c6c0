package beldetia.jchem.cartridge.server;

import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.LoggingConfigurator;
import org.junit.Assume;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import static org.junit.Assert.*;

/**
 * The bootstrapper builds the server's command line from the configuration and runs it.
 * The configured java home holds a script standing in for the java launcher, which records its
 * arguments.
 */
public class BootstrapperTest {

    @Test
    public void commandLineOfTheServerProcess() throws Exception {
        // The fake java launcher is a shell script, so the test is skipped on Windows.
        Assume.assumeFalse(System.getProperty("os.name").toLowerCase().startsWith("windows"));
        File home = Files.createTempDirectory("jchemhome").toFile();
        File work = new File(home, "cartridge");
        new File(work, "conf").mkdirs();
        new File(home, "lib").mkdirs();
        // An empty jar is enough, because the fake launcher never reads it.
        new File(home, "lib/jchem.jar").createNewFile();
        File javaHome = new File(home, "jre");
        File java = new File(javaHome, "bin/java");
        java.getParentFile().mkdirs();
        File argsFile = new File(home, "args.txt");
        try (Writer w = new FileWriter(java)) {
            // The script writes each argument on its own line, so args.txt lists them in order.
            w.write("#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > '" + argsFile.getPath() + "'\n");
        }
        java.setExecutable(true);
        File conf = new File(work, "conf/jcart.properties");
        try (Writer w = new FileWriter(conf)) {
            // Prefixed keys become JVM options: xx.opt.X gives -XX:X, sysprop.K=V gives -DK=V, and
            // misc.opt.X passes X as it is. jcserver.maxmem sets both -Xms and -Xmx.
            w.write("java.home=" + javaHome.getPath() + "\njcserver.maxmem=256m\n"
                    + "xx.opt.-OmitStackTraceInFastThrow=\nsysprop.java.rmi.dgc.leaseValue=600\n"
                    + "misc.opt.-Dmisc=\nxclasspath=/opt/extra.jar\n");
        }
        System.setProperty("beldetia.jchem.cartridge.config.file", conf.getPath());
        JccConfig.getInstance().setPropsFileName(conf.getPath());

        // thread-dump is passed through as the last argument of the server's command line.
        Bootstrapper.getInstance().serverControl(home, work, "thread-dump");

        List<String> args = Files.readAllLines(argsFile.toPath(), StandardCharsets.UTF_8);
        assertEquals("-server", args.get(0));
        assertTrue(args.toString(), args.contains("-Xms256m") && args.contains("-Xmx256m"));
        assertTrue(args.toString(), args.contains("-XX:-OmitStackTraceInFastThrow"));
        assertTrue(args.toString(), args.contains("-Djava.rmi.dgc.leaseValue=600"));
        assertTrue(args.toString(), args.contains("-Dmisc"));
        // the server process reads the same configuration file
        assertTrue(args.toString(), args.contains("-D" + JccConfig.CONFIG_FILE_KEY + "=" + conf.getCanonicalPath()));
        // The classpath is the jar's canonical path followed by the xclasspath entry.
        assertTrue(args.toString(), args.contains(new File(home, "lib/jchem.jar").getCanonicalPath()
                + File.pathSeparator + "/opt/extra.jar"));
        int n = args.size();
        // The command line ends with the main class, --no-pwprompt and the command, in that order.
        assertEquals("beldetia.jchem.cartridge.rmi.impl.AdminImpl", args.get(n - 3));
        assertEquals("--no-pwprompt", args.get(n - 2));
        assertEquals("thread-dump", args.get(n - 1));

        // without the JChem jar nothing is started
        new File(home, "lib/jchem.jar").delete();
        try {
            // Without lib/jchem.jar the call throws, and the message names the jar.
            Bootstrapper.getInstance().serverControl(home, work, "thread-dump");
            fail("started without lib/jchem.jar");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("jchem.jar"));
        }
    }

    /**
     * The server JVM is started with the configurator as java.util.logging.config.class; without
     * a logging file of the cartridge its log records still reach the console.
     */
    @Test
    public void serverLogsWithoutALoggingFile() throws Exception {
        // After reset, readConfiguration instantiates the config class. That class must install a
        // handler even though the logging file does not exist.
        System.setProperty("java.util.logging.config.class", LoggingConfigurator.class.getName());
        System.setProperty(JccConfig.LOGGING_CONFIG_FILE_SYSPROP_KEY, "no-such-logging.properties");
        try {
            LogManager.getLogManager().reset();
            LogManager.getLogManager().readConfiguration();
            assertTrue(Logger.getLogger("").getHandlers().length > 0);
        } finally {
            // Clearing both properties and reading the configuration again puts back the default
            // logging for the rest of the JVM.
            System.clearProperty("java.util.logging.config.class");
            System.clearProperty(JccConfig.LOGGING_CONFIG_FILE_SYSPROP_KEY);
            LogManager.getLogManager().readConfiguration();
        }
    }
}
