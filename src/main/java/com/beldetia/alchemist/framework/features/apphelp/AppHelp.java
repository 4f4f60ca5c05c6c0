package com.beldetia.alchemist.framework.features.apphelp;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.AbstractFeature;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;

/**
 * Feature opening the application's help in the system browser: the local
 * help file (application property "localHelp") if it exists, otherwise the
 * online help (property "remoteHelp"). The Customizer sets both from the
 * "app.help" rules.
 */
public class AppHelp extends AbstractFeature {

    public AppHelp(Application application) {
        super(application);
    }

    @Override
    public boolean install() {
        return true;
    }

    @Override
    public boolean uninstall() {
        return true;
    }

    /**
     * Opens the help.
     *
     * @return true if a help page was handed to the browser
     */
    public boolean showHelp() {
        // Returns before reading any property when the desktop cannot open a browser.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            return false;
        }
        Object local = application.getProperty("localHelp");
        if (local != null) {
            File file = new File(local.toString());
            // Local help is used only if it is an existing regular file that the browser accepted.
            // Otherwise the online help is tried.
            if (file.isFile() && browse(file.toURI())) {
                return true;
            }
        }
        Object remote = application.getProperty("remoteHelp");
        if (remote != null) {
            try {
                // Trimmed because surrounding whitespace makes the URI constructor throw.
                return browse(new URI(remote.toString().trim()));
            } catch (Exception e) {
                application.getLogger().log(Level.WARNING, "Invalid help address: " + remote, e);
            }
        }
        return false;
    }

    /**
     * Reports failure instead of throwing, so showHelp can fall back.
     */
    private boolean browse(URI uri) {
        try {
            Desktop.getDesktop().browse(uri);
            return true;
        } catch (Exception e) {
            application.getLogger().log(Level.WARNING, "Can not open help: " + uri, e);
            return false;
        }
    }
}
