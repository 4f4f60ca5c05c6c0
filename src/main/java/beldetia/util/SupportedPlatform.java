/*
 * Decides whether the running Java VM is one the application accepts, and reports or warns about
 * it. Platform system properties are read once when the class loads into static fields.
 * getJavaVersionErrorString compares them against a fixed set of VM-name and version tests and
 * returns a message, or null when the VM is accepted. checkJava turns a message into an exception.
 * showWarningIfNeeded shows the message in a dialog whose check box writes an opt-out flag back
 * into the caller's settings or the system properties. The check can be switched off either by the
 * class-load flag or by an entry in the settings.
 */
package beldetia.util;

import beldetia.marvin.util.SwingUtil;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SupportedPlatform {

    private final static Logger logger = Logger.getLogger(SupportedPlatform.class.getName());
    /**
     * Name of system property for BeldeTia to skip its java version checking if set to "true".
     */

    public static final String BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY = "beldetia.disable.java.checking";
    public static final String JVM_DOWNLOAD_LINK = "http://www.oracle.com/technetwork/java/javase/downloads/index.html";
    public static final String JVM_DOWNLOAD_NAME = "ORACLE Java SE download page";
    private static final String JVM_DOWNLOAD_TEXT =
              "<html>"
            + "<body>"
            + "SUN compatible JREs are available at the "
            + "<a href=\""
            + JVM_DOWNLOAD_LINK
            + "\">"
            + JVM_DOWNLOAD_NAME
            + "</a>."
            + "</body>"
            + "</html>";
    private static final String SUPPORTED_JAVA_VERSION_INFO =
              "<html>"
            + "SUN compatible and MAC OS Java VMs are fully supported.<br>"
            + "Others may also work well, but BeldeTia does not undertake full support<br>"
            + "for its products when running under other VMs."
            + "</html>";
    private static final String DO_NOT_PERFORM_AGAIN = "Do not perform this check again.";

    /**
     * Set only in the static initializer, so it reflects the system property at class load; later
     * System.setProperty calls, including the one made by the dialog, leave it unchanged for the
     * rest of the run.
     */
    private static boolean BELDETIA_DISABLE_JAVA_CHECKING = false;
    /**
     * Cached copies used by getJavaVersionErrorString; printPlatformInfo reads its own fresh
     * values instead.
     */
    private static String os, arch, vmname, jver;
    private static boolean DEBUG = false;

    static {
        // System properties NOT so SecurityManager-friendly
        os = System.getProperty("os.name");
        arch = System.getProperty("os.arch");
        vmname = System.getProperty("java.vm.name");
        jver = System.getProperty("java.version");

        // Boolean.getBoolean is true only when the property equals "true" ignoring case; an absent
        // property or any other text keeps checking on.
        BELDETIA_DISABLE_JAVA_CHECKING =
            Boolean.getBoolean(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY);
        DEBUG = Boolean.getBoolean("beldetia.debug");
        // Diagnostics go to standard error during class initialization, before any other method of
        // this class can run.
        if (DEBUG) {
            printPlatformInfo();
        }
    }

    public static boolean isJavaCheckingEnabled() {
        return !BELDETIA_DISABLE_JAVA_CHECKING;
    }

    public static boolean isJavaCheckingEnabled(Properties settings) {
        // A missing entry defaults to "false", so checking stays on unless the settings hold
        // "true" in any letter case.
        return !(settings.getProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY, "false").equalsIgnoreCase("true"));
    }

    /**
     * Only the class-load flag is consulted here; an opt-out stored in a settings object has no
     * effect on this method.
     */
    public static void checkJava() throws RuntimeException {
        if (isJavaCheckingEnabled()) {
            String err = getJavaVersionErrorString();
            if (err != null) {
                throw new RuntimeException(err);
            }
        }
    }

    public static boolean isSupportedJava() {
        // Ignores both opt-out switches and reports the raw verdict.
        return (getJavaVersionErrorString() == null);
    }

    private static void printPlatformInfo() {
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String osver = System.getProperty("os.version");
        System.err.println("os:" + os);
        System.err.println("arch:" + arch);
        System.err.println("os version:" + osver);
        String jver = System.getProperty("java.version");
        String jvendor = System.getProperty("java.vendor");
        System.err.println("java version:" + jver);
        System.err.println("java vendor:" + jvendor);
        System.err.println("java.vm.name:" + System.getProperty("java.vm.name"));
        System.err.println("java.vm.vendor:" + System.getProperty("java.vm.vendor"));
        System.err.println(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY + ":" + System.getProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY));
        System.err.println("SupportedPlatform.BELDETIA_DISABLE_JAVA_CHECKING:" + BELDETIA_DISABLE_JAVA_CHECKING);
    }

    public static String getJavaVersionErrorString() {
        // Any VM whose name lacks this prefix is rejected outright, before the OS or version is
        // looked at.
        if (vmname.startsWith("Java HotSpot(TM)")) {

            if (os.startsWith("Linux")) {
                // Two specific builds are rejected by exact match on version, architecture and VM
                // name; every other Linux build falls through to the prefix test below.
                if (arch.equals("amd64") &&
                    jver.equals("1.6.0_06") &&
                    vmname.equals("Java HotSpot(TM) 64-Bit Server VM"))
                {
                    return "Buggy Java version: Java 1.6.0_06 64-bit Server VM for Linux amd64.";
                }
                if (jver.equals("1.6.0_03") && arch.equals("386")) {
                    return "Buggy Java version: Java 1.6.0_03 for Linux x86 32bit.";
                }
            }

            // Versions are rejected by string prefix only. For "1.4.2_19" none of the seven
            // prefixes match, so it is accepted; "1.4.1_07" matches "1.4.1" and gets the
            // deprecation message; "17.0.1" has '7' after the first digit, so no prefix matches
            // and it is accepted.
            boolean supported = !jver.startsWith("1.0") &&
                                !jver.startsWith("1.1") &&
                                !jver.startsWith("1.2") &&
                                !jver.startsWith("1.3") &&
                                !jver.startsWith("1.4.0") &&
                                !jver.startsWith("1.4.1") &&
                                !jver.startsWith("1.5");
            if (supported) {
                return null;
            }
            return "Deprecated Java version: " + jver + ".";

        } else {
            return "Unsupported Java VM type: " + vmname + ".";
        }
    }

    /**
     * Returns null when the settings opt out, otherwise the same verdict as the no-argument form;
     * the class-load flag is not consulted on this path.
     */
    public static String getJavaVersionErrorString(Properties settings) {
        if (isJavaCheckingEnabled(settings)) {
            return getJavaVersionErrorString();
        } else {
            return null;
        }
    }

    public static void showWarningIfNeeded(Container parent, Properties settings) {
        // The settings object is dereferenced by the opt-out lookup, so it must be non-null when
        // this method is called.
        String err = getJavaVersionErrorString(settings);
        if (err != null) {
            // The option pane blocks until the user closes it, and the form's check box edits
            // settings while it is open, so any opt-out choice is already in settings once this
            // call returns.
            JOptionPane.showMessageDialog(parent,
                    new MessageForm(err, SUPPORTED_JAVA_VERSION_INFO, JVM_DOWNLOAD_TEXT, settings),
                    "Warning",
                    JOptionPane.WARNING_MESSAGE);
        } else {
            logger.finest("Supported JVM: " + jver);
        }
    }

    /**
     * Warning panel with a check box to switch off further java version checking.
     */
    private static class MessageForm extends JPanel implements ActionListener {

        private static final long serialVersionUID = -6815143014653288283L;

        /**
         * Kept as a field so actionPerformed can recognise events from this box and read its
         * selected state.
         */
        private JCheckBox doNotPerformAgain;
        /**
         * The caller's settings, changed in place when the box is toggled; when null, the system
         * property is written instead.
         */
        private Properties settings;

        public MessageForm(String message, String details, String help, Properties settings) {
            this.settings = settings;
            initGUI(message, details, help);
        }

        /**
         * Lays out rows top to bottom: the message, an optional details pane, an optional help
         * pane, then the opt-out check box; a null details or help argument omits that row
         * together with its spacing.
         */
        private void initGUI(String message, String details, String help) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
            JLabel label = new JLabel(message);
            labelPanel.add(label);
            labelPanel.add(Box.createHorizontalGlue());
            add(labelPanel);
            add(Box.createVerticalStrut(10));

            if (details != null) {
                JPanel detailsPanel = new JPanel();
                JEditorPane detailsPane = SwingUtil.createMessagePane(details);
                detailsPanel.add(Box.createHorizontalStrut(10));
                detailsPanel.add(detailsPane);
                detailsPanel.add(Box.createHorizontalGlue());
                add(detailsPanel);
                add(Box.createVerticalStrut(10));
            }

            if (help != null) {
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                JEditorPane pane = SwingUtil.createMessagePane(help);
                panel.add(pane);
                panel.add(Box.createHorizontalGlue());
                add(panel);
                add(Box.createVerticalStrut(20));
            }

            JPanel checkboxPanel = new JPanel();
            checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.X_AXIS));
            doNotPerformAgain = new JCheckBox(DO_NOT_PERFORM_AGAIN);
            // The form listens to its own check box, so each toggle writes the flag immediately
            // rather than when the dialog closes.
            doNotPerformAgain.addActionListener(this);
            checkboxPanel.add(doNotPerformAgain);
            checkboxPanel.add(Box.createHorizontalGlue());
            add(checkboxPanel);
            add(Box.createVerticalStrut(10));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() == doNotPerformAgain) {
                // Unchecking the box writes "false", so toggling it back turns checking on again.
                String value = doNotPerformAgain.isSelected() ? "true" : "false";
                if (settings != null) {
                    settings.setProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY, value);
                } else {
                    try {
                        // Writing a system property can be refused by a security manager; the
                        // refusal is logged and the choice is not stored anywhere.
                        System.setProperty(BELDETIA_DISABLE_JAVA_CHECKING_PROPERTY, String.valueOf(doNotPerformAgain.isSelected()));
                    } catch (SecurityException e) {
                        logger.throwing("SupportedPlatform", "MessageForm.actionPerformed", e);
                        logger.severe("Could not store 'Do not ask again' status in System property.");
                    }
                }

            }
        }
    }
}
