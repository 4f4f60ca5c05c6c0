package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.marvin.Calculator;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The calculator plugins of the viewer's and the sketcher's Tools menu; {@link MolPanel} loads it
 * by name and calls it through {@link CallbackIface}. The plugins are read from the files named by
 * the panel's "toolfiles" parameter (comma separated), else from {@code plugins/plugins.properties}
 * beside the program or in the working directory, else from the bundled
 * {@code /xjars/plugins.properties}; the bundled file describes the lines. Running a plugin asks
 * for its parameters, runs it on the molecule (the plugin checks its licence first) and shows the
 * result through the plugin's display.
 */
public class PluginManager implements CallbackIface {

    /** User setting of a plugin's last parameters, followed by the plugin's key. */
    private static final String PARAMETERS_SETTING = "pluginParameters.";

    /**
     * Configuration lines in the order of their numeric keys, each split at '|' into the fields
     * indexed by CLASS to PARAMETERS.
     */
    private final List<String[]> entries = new ArrayList<String[]>();
    /**
     * Parameters entered in this session, by plugin key; only saveParameterSettings writes them to
     * the user settings.
     */
    private final Properties parameters = new Properties();
    private MolPanel panel;

    /** Indices of the fields of an entry. */
    private static final int CLASS = 0, GROUP = 1, MENU = 2, DISPLAY = 3, PARAMETERS = 4;

    public Object callback(String method, Object arg) {
        if ("init".equals(method)) {
            // Null tells the panel that no plugin is configured.
            return init((MolPanel) arg) ? this : null;
        } else if ("getCount".equals(method)) {
            return entries.size();
        } else if ("getMenu".equals(method)) {
            return name(field(arg, MENU));
        } else if ("getKey".equals(method)) {
            return getKey(entries.get((Integer) arg));
        } else if ("getMnemonic".equals(method)) {
            return mnemonic(field(arg, MENU));
        } else if ("getGroup".equals(method)) {
            return name(field(arg, GROUP));
        } else if ("getGroupMnemonic".equals(method)) {
            Character c = mnemonic(field(arg, GROUP));
            String group = name(field(arg, GROUP));
            // Without an '&' mark the group's first letter is the mnemonic, or a space for an
            // empty group name.
            return c != null ? c : Character.valueOf(group.isEmpty() ? ' ' : group.charAt(0));
        } else if ("getSeparator".equals(method)) {
            // A leading '-' on the menu name marks a separator before the item; name() strips it
            // from the shown text.
            return field(arg, MENU).startsWith("-");
        } else if ("runPlugin".equals(method)) {
            Object[] a = (Object[]) arg;
            // arg holds the key, the molecule, the cell index and the parameter text, in that
            // order.
            runPlugin((String) a[0], (Molecule) a[1], (Integer) a[2], (String) a[3]);
        } else if ("saveParameterSettings".equals(method)) {
            saveParameterSettings();
        }
        return null;
    }

    /** Reads the configuration; false if it names no plugin. */
    private boolean init(MolPanel p) {
        panel = p;
        Properties config = new Properties();
        String toolfiles = p.getParameter("toolfiles");
        if (toolfiles != null) {
            // All files load into one Properties, so a later file's line replaces an earlier one
            // with the same key; a file that cannot be read is skipped.
            for (String f : toolfiles.split(",")) {
                try (InputStream in = open(f.trim())) {
                    config.load(in);
                } catch (IOException e) {
                    System.err.println("Cannot read the plugin configuration " + f.trim() + ": " + e.getMessage());
                }
            }
        } else {
            // A plugins file found outside the jar is used before the bundled one; with neither,
            // there are no entries and init gives false.
            InputStream in = new ExternalFileLoader("plugins/plugins.properties").openFileOutJar();
            try (InputStream s = in != null ? in : PluginManager.class.getResourceAsStream("/xjars/plugins.properties")) {
                if (s != null) {
                    config.load(s);
                }
            } catch (IOException e) {
                System.err.println("Cannot read the plugin configuration: " + e.getMessage());
            }
        }
        // Integer keys sort numerically, so "10" comes after "9", not after "1" as string keys
        // would.
        TreeMap<Integer, String[]> ordered = new TreeMap<Integer, String[]>();
        for (String k : config.stringPropertyNames()) {
            try {
                // The four extra '|' make sure every field up to PARAMETERS exists: "a.B|G" gives
                // six fields, with MENU, DISPLAY and PARAMETERS empty.
                ordered.put(Integer.valueOf(k.trim()), (config.getProperty(k) + "||||").split("\\|", -1));
            } catch (NumberFormatException e) {
                System.err.println("Plugin configuration: the key " + k + " is no number.");
            }
        }
        for (String[] e : ordered.values()) {
            for (int i = 0; i < e.length; i++) {
                e[i] = e[i].trim();
            }
            entries.add(e);
        }
        return !entries.isEmpty();
    }

    private static InputStream open(String name) throws IOException {
        // The name is tried first as a classpath resource, made absolute, and then as a file path.
        InputStream in = PluginManager.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        return in != null ? in : new FileInputStream(name);
    }

    private String field(Object index, int field) {
        return entries.get((Integer) index)[field];
    }

    /** The key of a plugin: its class name without the package. */
    private static String getKey(String[] entry) {
        // A name without a package gives lastIndexOf -1, so the whole name is kept.
        return entry[CLASS].substring(entry[CLASS].lastIndexOf('.') + 1);
    }

    /** A group or menu name without its separator mark and mnemonic mark. */
    private static String name(String s) {
        // Only a leading '-' is removed, but every '&' is.
        return s.replaceFirst("^-", "").replace("&", "");
    }

    /** The letter after the '&' of a group or menu name, null if there is none. */
    private static Character mnemonic(String s) {
        int i = s.indexOf('&');
        // An '&' at the end of the name, with no letter after it, gives no mnemonic.
        return i >= 0 && i + 1 < s.length() ? Character.valueOf(s.charAt(i + 1)) : null;
    }

    /**
     * Runs the plugin of the key on the molecule and shows its result; errors (a licence refused
     * among them) go to the panel's error display.
     *
     * @param icell  the cell of the panel the molecule comes from
     * @param params the parameters as "name=value" pairs separated by ';', empty to ask the user
     */
    private void runPlugin(String key, Molecule mol, int icell, String params) {
        String[] entry = null;
        for (String[] e : entries) {
            // If two entries share a class's simple name, the later one wins.
            entry = getKey(e).equals(key) ? e : entry;
        }
        if (entry == null) {
            return;
        }
        // Given parameters skip the dialog; null or empty text asks the user.
        String text = params != null && !params.isEmpty() ? params : askParameters(key, entry);
        if (text == null) {
            return;
        }
        try {
            Properties p = new Properties();
            for (String pair : text.split(";")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are dropped; a value may contain more
                // '=' signs, so "a=b=c" sets a to "b=c".
                if (eq > 0) {
                    p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            CalculatorPlugin plugin = CalculatorPlugin.create(entry[CLASS], null);
            plugin.setParameters(p);
            // The display class needs a no-argument constructor and has to extend
            // CalculatorPluginDisplay; otherwise the catch below reports the error.
            CalculatorPluginDisplay display = entry[DISPLAY].isEmpty() ? new CalculatorPluginDisplay()
                    : (CalculatorPluginDisplay) Class.forName(entry[DISPLAY]).getDeclaredConstructor().newInstance();
            // setPlugin comes first because it clears the stored results and the later calls rely
            // on the plugin.
            display.setPlugin(plugin);
            display.setParameters(p);
            display.setParent(panel, icell);
            // Plugins that cannot take several fragments get each fragment of a copy, so the
            // panel's molecule stays whole.
            Molecule[] inputs = plugin.handlesMultiFragmentMolecules() ? new Molecule[] {mol}
                    : mol.cloneMolecule().convertToFrags();
            for (Molecule m : inputs) {
                Calculator.runPlugin(plugin, m);
                display.store();
                // A display that is not a multiple display keeps only the first input's result.
                if (!display.isMultipleDisplay()) {
                    break;
                }
            }
            show(display.getTitle(), display.getResultComponent(), display.getRemark());
        } catch (LicenseException e) {
            panel.getErrorDisplay().error(e.getMessage(), e);
        } catch (PluginException | ReflectiveOperationException | RuntimeException e) {
            panel.getErrorDisplay().error(name(entry[MENU]) + ": " + e.getMessage(), e);
        }
    }

    /**
     * Asks for the plugin's parameters, shown as the last ones used (or those of the
     * configuration); null if the user cancels.
     */
    private String askParameters(String key, String[] entry) {
        String last = parameters.getProperty(key);
        if (last == null) {
            last = panel.getUserSettings().getProperty(PARAMETERS_SETTING + key);
        }
        // The last value used in this session comes first, then the saved user setting, then the
        // configuration's default.
        final String initial = last != null ? last : entry[PARAMETERS];
        // The one-element array lets the lambda hand the answer back.
        final String[] answer = new String[1];
        Runnable ask = () -> answer[0] = (String) JOptionPane.showInputDialog(panel,
                "Parameters (name=value, separated by ';'):", name(entry[MENU]) + " Options",
                JOptionPane.QUESTION_MESSAGE, null, null, initial);
        try {
            // invokeAndWait cannot be called from the event thread, hence the direct call there.
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                SwingUtilities.invokeAndWait(ask);
            }
        } catch (InterruptedException | InvocationTargetException e) {
            // An interrupted or failed dialog counts as a cancel.
            return null;
        }
        if (answer[0] != null) {
            // Only accepted answers are remembered; a cancel keeps the previous value.
            parameters.setProperty(key, answer[0]);
        }
        return answer[0];
    }

    /** Shows the result component, with the display's remark below, in a window of the title. */
    private void show(String title, Component result, String remark) {
        // The window is built on the event thread because runPlugin may run off it.
        SwingUtilities.invokeLater(() -> {
            JFrame f = new JFrame(title);
            f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            if (result != null) {
                // Added without a constraint, the result goes to the centre, with the remark below
                // it.
                f.getContentPane().add(result);
            }
            if (remark != null) {
                f.getContentPane().add(new javax.swing.JLabel(remark), java.awt.BorderLayout.SOUTH);
            }
            f.pack();
            f.setLocationRelativeTo(panel);
            f.setVisible(true);
        });
    }

    /** Keeps the parameters used in this session as the panel's persistent user settings. */
    private void saveParameterSettings() {
        // Nothing is written when no parameters were entered in this session.
        if (parameters.isEmpty()) {
            return;
        }
        for (String key : parameters.stringPropertyNames()) {
            panel.getUserSettings().setProperty(PARAMETERS_SETTING + key, parameters.getProperty(key));
        }
        try {
            panel.getUserSettings().save("Marvin parameters");
        } catch (IOException e) {
            System.err.println("Cannot save the plugin parameters: " + e.getMessage());
        }
    }
}
