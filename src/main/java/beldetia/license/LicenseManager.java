package beldetia.license;

import java.awt.BorderLayout;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Static entry points of the licence handling for applications; the work is done by
 * {@link LicenseHandler}.
 */
public final class LicenseManager {

    private LicenseManager() {
    }

    /** @return true if the product has a valid licence */
    public static boolean isLicensed(String product) {
        return LicenseHandler.getInstance().isLicensed(product);
    }

    /** Reads the licence files again and reprocesses them. */
    public static void refresh() {
        LicenseHandler.getInstance().refresh();
    }

    /**
     * Adds a licence file to the licences; a file that cannot be read or verified is logged.
     * @param path file path, URL or class-path resource of the licence file
     */
    public static void setLicenseFile(String path) {
        try {
            LicenseHandler.getInstance().setLicenseFile(path);
        } catch (LicenseProcessingException e) {
            LicenseHandler.installLogger.log(Level.WARNING, "Cannot use license file " + path, e);
        }
    }

    /**
     * Adds the licences of the given licence file content; content that cannot be verified is
     * logged.
     */
    public static void setLicense(String licenseText) {
        try {
            LicenseHandler.getInstance().setLicense(licenseText);
        } catch (LicenseProcessingException e) {
            LicenseHandler.installLogger.log(Level.WARNING, "Cannot use license content", e);
        }
    }

    /** @return the general text shown when no valid licence was found */
    public static String getLicenseExceptionMessage() {
        return LicenseHandler.getInstance().getLicenseExceptionMessage();
    }

    /** @return a panel that shows the message of the licence exception */
    public static JPanel getLicenseExceptionPanel(LicenseException e) {
        JTextArea text = new JTextArea(e.getMessage(), 8, 50);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(text), BorderLayout.CENTER);
        return panel;
    }
}
