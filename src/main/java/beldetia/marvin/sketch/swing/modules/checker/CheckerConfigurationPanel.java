package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.checkers.runner.configuration.writer.XMLBasedConfigurationWriter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Preferences page of the structure checkers: the checkers of the configuration in a table, each
 * editable with its own editor. The configuration is read from the user's configuration file
 * (checkerConfigFileName), else from the configured URL, else from the built-in default, and
 * saved into the user's file.
 */
public class CheckerConfigurationPanel extends JComponent {

    private static final long serialVersionUID = 1L;
    /**
     * The file name saving writes to, resolved by DotfileUtil.getDotFile.
     */
    static final String USER_FILE = "marvin.checkers.xml";

    private final CheckerTable table = new CheckerTable("Checker", "No checkers are configured.");
    private final JLabel source = new JLabel(" ");
    private DelegatingAction acceptAction;
    private String configurationURL;

    public CheckerConfigurationPanel() {
        setLayout(new BorderLayout());
        add(table, BorderLayout.CENTER);
        add(source, BorderLayout.SOUTH);
    }

    /** Shows the checkers of the configuration the settings name. */
    public void loadCheckerConfiguration(UserSettings settings) {
        String name = settings.getProperty("checkerConfigFileName");
        try {
            // The named file must exist. A name that is set but has no file falls through to the
            // URL, then to the built-in default.
            if (name != null && !name.isEmpty() && userFile(name).exists()) {
                try (InputStream in = new FileInputStream(userFile(name))) {
                    readCheckers(in);
                }
                // The label shows the path of the file that was read.
                source.setText(userFile(name).getPath());
            } else if (settings.getCheckerConfigURL() != null && !settings.getCheckerConfigURL().isEmpty()) {
                // Set before reading so the label names the URL. A read failure then replaces that
                // text with the error.
                setCheckerConfigurationURL(settings.getCheckerConfigURL());
                try (InputStream in = new URL(settings.getCheckerConfigURL()).openStream()) {
                    readCheckers(in);
                }
            } else {
                setCheckerConfigurationURL("");
                // A missing resource gives a null stream, which readCheckers turns into an empty
                // table.
                readCheckers(getClass().getResourceAsStream(CheckerRunnerDisplay.DEFAULT_CONFIGURATION));
            }
        } catch (IOException e) {
            // On a read error the table is emptied. With no checkers, the OK action ends up
            // enabled.
            setCheckers(new ArrayList<StructureChecker>());
            source.setText("Cannot read the checker configuration: " + e.getMessage());
        }
    }

    private static File userFile(String name) {
        // An absolute name is used as it is; a relative one goes through DotfileUtil.getDotFile.
        return new File(name).isAbsolute() ? new File(name) : DotfileUtil.getDotFile(name);
    }

    /** Writes the checkers shown into the user's configuration file and names it in the settings. */
    public void saveCheckerConfiguration(UserSettings settings) {
        // Always saves into USER_FILE, even when the configuration came from another file or a
        // URL.
        File f = DotfileUtil.getDotFile(USER_FILE);
        // Creates the parent directory when it does not exist yet.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            new XMLBasedConfigurationWriter().writeConfiguration(getCheckers(), out);
            // The settings name the file only after the write succeeded, so a failed save leaves
            // them unchanged.
            settings.setCheckerConfigFileName(USER_FILE);
        } catch (IOException e) {
            source.setText("Cannot save the checker configuration: " + e.getMessage());
        }
    }

    /** Shows the checkers of an XML configuration. */
    public void readCheckers(InputStream in) {
        if (in == null) {
            setCheckers(new ArrayList<StructureChecker>());
            return;
        }
        // Replaces all rows with the checkers read.
        setCheckers(new XMLBasedConfigurationReader(in).getCheckerList());
    }

    /** Where the configuration shown came from ("" for the built-in default). */
    public void setCheckerConfigurationURL(String url) {
        configurationURL = url;
        source.setText(url == null || url.isEmpty() ? "Default configuration" : url);
    }

    /** The OK action of the preferences dialog; it is disabled while a checker is invalid. */
    public void setAcceptAction(DelegatingAction action) {
        acceptAction = action;
        // Sets the new action's state from the current list right away.
        updateAccept();
    }

    /** Lets the user edit the configuration, or only look at it. */
    public void setPanelEnabled(boolean enabled) {
        table.setEnabled(enabled);
        table.setEditable(enabled);
    }

    private void setCheckers(List<StructureChecker> checkers) {
        table.clear();
        for (StructureChecker c : checkers) {
            table.getModel().addRow(new Object[] {c});
        }
        // Every change of the list rechecks whether OK is allowed.
        updateAccept();
    }

    private List<StructureChecker> getCheckers() {
        List<StructureChecker> l = new ArrayList<StructureChecker>();
        for (int i = 0; i < table.getModel().getRowCount(); i++) {
            // Only column 0 holds the checker; cells holding anything else are skipped.
            Object o = table.getModel().getValueAt(i, 0);
            if (o instanceof StructureChecker) {
                l.add((StructureChecker) o);
            }
        }
        return l;
    }

    private void updateAccept() {
        if (acceptAction != null) {
            boolean valid = true;
            for (StructureChecker c : getCheckers()) {
                // OK needs every checker valid. An empty list enables it.
                valid &= c.isValid();
            }
            acceptAction.setEnabled(valid);
        }
    }
}
