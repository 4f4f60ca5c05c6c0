/*
 * Starts and stops the RMI server through Bootstrapper and picks its port. startCheckPort() keeps
 * a port the user changed from the default. Otherwise it scans for the first free port from 1099
 * upward and writes it into the properties file from getConfigFilePath() and into the install
 * parameters. The constructor calls getConfigFilePath() so that the config-file system property is
 * set when absent.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.config.params.InstallParameters;
import beldetia.jchem.cartridge.server.Bootstrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerCtrl {

    private static final Logger logger = Logger.getLogger(ServerCtrl.class.getName());
    private InstallParameters ip;
    public static final String DEFAULT_CONFIG_FILE_PATH = "conf/jcart.properties";

    public ServerCtrl(InstallParameters ip) {
        this.ip = ip;
        getConfigFilePath();
    }

    private void updatePortInConfigFile(int port) throws IOException {
            String propName = "jchem.server.port";
            String propValue = port + "";

            Properties props = new Properties();
            // The path comes from getConfigFilePath(). Storing the properties
            // rewrites the whole file, so comments and entry order are lost.
            String configFileName = getConfigFilePath();
            FileInputStream fin = new FileInputStream(configFileName);
            try {
                props.load(fin);
            } finally {
                fin.close();
            }
            props.setProperty(propName, propValue);
            FileOutputStream fout = new FileOutputStream(configFileName);
            try {
                props.store(fout, "header");
            } finally {
                fout.close();
            }
    }

    private void updateInstallParameter(int port) {
        ip.jchemServerPort.setUserInput(port + "");
    }

    /**
     * Binds a ServerSocket on each port from 1099 upward and returns the first that binds; a
     * failed bind moves to the next port, while an error closing a socket that did bind is
     * rethrown.
     */
    private int getFirstFreePort() throws IOException {
        int minPort = 1099;
        int maxPort = 60000;
        boolean found = false;
        int port = minPort;

        for (int ix = 0; ix < maxPort; ++ix) {
            try {
                port = minPort + ix;
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Trying port " + port + "...");
                }
                ServerSocket s = new ServerSocket(port);
                found = true;
                s.close();
                return port; // NOTE hard return
            } catch (IOException e) {
                if (found) {
                    throw e;
                } // else: iterate
            }
        }
        throw new RuntimeException("No free port found between "
                + minPort + " and " + maxPort);
    }

    public int startCheckPort() throws IOException, InterruptedException {
        
        // E.g. default "1099" and user "2000" start on 2000 with no file change. A user value of
        // "1099" triggers a scan: if 1099 is taken and 1100 is free, 1100 is written to the file
        // and parameters.
        int port = Integer.parseInt(ip.jchemServerPort.getDefaultValue());
        int userSpecifiedPort = Integer.parseInt(ip.jchemServerPort.getUserInput());
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("port=" + port + ", userSpecifiedPort=" +
                    userSpecifiedPort);
        }
        if (port != userSpecifiedPort) {
            port = userSpecifiedPort;
        } else {
            port = getFirstFreePort();
            updatePortInConfigFile(port);
            updateInstallParameter(port);
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Starting JChem Server at port " + port + "...");
        }
        start();

        return port;
    }

    public boolean start() throws IOException, InterruptedException {
        // Only a local server is started, then the method waits up to 60000 ms for the RMI locator
        // before returning true; for a remote server it returns false without action.
        if(ip.isJCServerLocal()) {
            Bootstrapper.getInstance().serverControl(ip.jchemHome, "start");
            InstallUtil.waitForRmiServerToStart(ip.getRmiLocator(), 60000L);
            return true;
        }
        return false;
    }

    public void stop() throws IOException, InterruptedException {
        Bootstrapper.getInstance().destroy();
    }

    public static String getConfigFilePath() {
        String configFilePath = System.getProperty("beldetia.jchem.cartridge.config.file");
        // Setting the property when absent means later calls and other readers of it see the same
        // path.
        if (configFilePath == null) {
            configFilePath = DEFAULT_CONFIG_FILE_PATH;
            System.setProperty("beldetia.jchem.cartridge.config.file", configFilePath);
        }
        return configFilePath;
    }
}
