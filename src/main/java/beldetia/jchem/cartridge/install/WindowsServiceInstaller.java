package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.UpgradeParameters;
import beldetia.util.RuntimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Installs the JChem Server as a Windows service, through the service control program (sc):
 * the service runs the {@link beldetia.jchem.cartridge.server.Bootstrapper} in the cartridge
 * directory and starts with the system.
 */
public class WindowsServiceInstaller {
    private final UpgradeParameters up;

    public WindowsServiceInstaller(UpgradeParameters up) {
        this.up = up;
    }

    /** Whether a service of the configured name exists. */
    public boolean probeService() throws IOException, InterruptedException {
        // The query output is discarded. Any non-zero exit code of sc counts as "no such service",
        // not only a missing one.
        return sc(new PrintStream(new ByteArrayOutputStream()), "query", up.serviceName.getUserInput()) == 0;
    }

    /** Creates the service. */
    public void installService() throws IOException, InterruptedException {
        // Without a display name of its own, the service shows its service name.
        String display = up.serviceDisplayName.hasUserInput()
                ? up.serviceDisplayName.getUserInput() : up.serviceName.getUserInput();
        // sc expects each option as "name=" followed by the value as a separate argument, so they
        // are passed as separate array elements.
        check(sc(System.out, "create", up.serviceName.getUserInput(), "binPath=", getCommand(),
                "DisplayName=", display, "start=", "auto"), "create");
    }

    /** Points the existing service to this installation. */
    public void upgradeService() throws IOException, InterruptedException {
        // Only binPath is changed; display name and start type of the existing service stay as
        // they are.
        check(sc(System.out, "config", up.serviceName.getUserInput(), "binPath=", getCommand()), "config");
    }

    private String getCommand() throws IOException {
        File home = new File(up.jchemHome);
        // javaw.exe from the running Java installation, so the service runs without a console
        // window.
        File java = new File(System.getProperty("java.home"), "bin" + File.separator + "javaw.exe");
        // Paths are quoted because they may contain spaces, and canonical so the service does not
        // depend on a working directory.
        return "\"" + java.getPath() + "\" -cp \"" + new File(home, "lib" + File.separator + "jchem.jar").getCanonicalPath()
                + "\" beldetia.jchem.cartridge.server.Bootstrapper --srv-work-dir \""
                + new File(home, "cartridge").getCanonicalPath() + "\" start";
    }

    private static int sc(PrintStream out, String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "sc";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Blocks until sc exits; its standard error goes to this process's standard error.
        return RuntimeUtils.startProcess(cmd, null, out, System.err).waitFor();
    }

    private void check(int exitCode, String op) {
        // Only exit code 0 counts as success; the message names the operation and the code.
        if (exitCode != 0) {
            throw new IllegalStateException("sc " + op + " of service " + up.serviceName.getUserInput()
                    + " failed with exit code " + exitCode);
        }
    }
}
