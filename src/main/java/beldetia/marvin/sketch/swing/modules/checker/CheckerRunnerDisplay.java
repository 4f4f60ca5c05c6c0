package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.runner.AdvancedCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Runs the structure checkers of the sketcher's configuration on the sketched structure. The
 * configuration is read, when the runner is first needed, from the user's checker configuration
 * file (checkerConfigFileName in the Marvin directory), else from the configured URL
 * (externalCheckerConfigURL, checkerConfigURL), else from the built-in default; a configuration
 * that cannot be read gives a runner without checkers and {@link #isFailedConfig()}.
 */
public class CheckerRunnerDisplay {

    static final String DEFAULT_CONFIGURATION = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";

    private final SketchPanel panel;
    private CheckerRunner runner;
    private boolean failedConfig;

    public CheckerRunnerDisplay(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Synchronized so that two threads cannot both read the configuration and build two runners.
     */
    public synchronized CheckerRunner getRunner() {
        if (runner == null) {
            runner = new AdvancedCheckerRunner(readConfiguration());
        }
        return runner;
    }

    private ConfigurationReader readConfiguration() {
        // Reset on every read so that a later successful read clears an earlier failure.
        failedConfig = false;
        // The stream is closed when this block ends, so the XML reader has to take all it needs
        // while it is being constructed.
        try (InputStream in = openConfiguration(panel.getUserSettings())) {
            if (in != null) {
                return new XMLBasedConfigurationReader(in);
            }
        } catch (IOException | RuntimeException e) {
            // reported through isFailedConfig
        }
        failedConfig = true;
        // This fallback means getRunner never returns null, even when reading fails.
        return new ActionStringBasedConfigurationReader("");
    }

    private static InputStream openConfiguration(UserSettings s) throws IOException {
        String name = s.getProperty("checkerConfigFileName");
        if (name != null && !name.isEmpty()) {
            // Relative names are resolved through DotfileUtil. A file that does not exist falls
            // through to the URLs rather than failing.
            File f = new File(name).isAbsolute() ? new File(name) : DotfileUtil.getDotFile(name);
            if (f.exists()) {
                return new FileInputStream(f);
            }
        }
        // externalCheckerConfigURL wins over checkerConfigURL. Only the first non-empty one is
        // tried, and a URL that is malformed or cannot be opened fails the whole read instead of
        // moving on to the next key.
        for (String key : new String[] {"externalCheckerConfigURL", "checkerConfigURL"}) {
            String url = s.getProperty(key);
            if (url != null && !url.isEmpty()) {
                return new URL(url).openStream();
            }
        }
        // A missing resource gives null here, which readConfiguration counts as a failure.
        return CheckerRunnerDisplay.class.getResourceAsStream(DEFAULT_CONFIGURATION);
    }

    /** Whether the configuration could not be read. */
    public boolean isFailedConfig() {
        // The configuration has to be read first, otherwise the flag would describe no runner at
        // all.
        getRunner();
        return failedConfig;
    }

    /** Drops the runner, so the configuration is read again when next needed. */
    public synchronized void resetRunner() {
        // A running check is cancelled before the runner is dropped, so it does not go on unseen.
        if (runner != null && runner.isChecking()) {
            runner.cancel();
        }
        runner = null;
    }

    /** Checks the sketched structure and waits for the results. */
    public void start() {
        // A runner dropped by resetRunner is rebuilt here, rereading the configuration.
        CheckerRunner r = getRunner();
        r.setMolecule(panel.getMol());
        r.checkAndWait();
    }

    /** Cancels a running check. */
    public void stop() {
        if (runner != null && runner.isChecking()) {
            runner.cancel();
        }
    }
}
