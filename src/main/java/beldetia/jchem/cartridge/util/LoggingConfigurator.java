package beldetia.jchem.cartridge.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

/**
 * Sets up java.util.logging for the JChem Server and its control processes. Named in the
 * <code>java.util.logging.config.class</code> system property, it is created by the
 * {@link LogManager}; the server also creates it directly. The configuration file is taken from
 * the system property {@link JccConfig#LOGGING_CONFIG_FILE_SYSPROP_KEY}, else from the
 * {@link JccConfig#LOGGING_CONFIG_FILE_KEY} setting of the cartridge configuration (relative to
 * the working directory). Without such a file the JVM's default configuration
 * (<code>conf/logging.properties</code> of the Java home) is read.
 */
public class LoggingConfigurator {

    public LoggingConfigurator() throws IOException {
        // The fallback applies both when no file is named and when the named path is not a regular
        // file.
        File file = getConfigFile();
        if (file == null || !file.isFile()) {
            // the JVM's default logging, which the LogManager skips when this class is named
            file = new File(System.getProperty("java.home"), "conf/logging.properties");
        }
        // If the default file is missing too, nothing is read and the LogManager keeps its state.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                // reading from a stream does not come back to this class
                LogManager.getLogManager().readConfiguration(in);
            }
        }
    }

    private static File getConfigFile() {
        // The system property takes precedence over the cartridge configuration.
        String name = System.getProperty(JccConfig.LOGGING_CONFIG_FILE_SYSPROP_KEY);
        if (name == null) {
            try {
                name = JccConfig.getInstance().getProperty(JccConfig.LOGGING_CONFIG_FILE_KEY);
            } catch (IOException | IllegalArgumentException e) {
                // no readable cartridge configuration: keep the default logging
                return null;
            }
        }
        // A blank setting counts as unset. The name is trimmed before use.
        return name == null || name.trim().length() == 0 ? null : new File(name.trim());
    }
}
