package beldetia.alchemist.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/**
 * Opens web pages (help, product pages) in the system's browser.
 */
public class AlchemistBrowserLauncher {

    /**
     * Opens the URL in the default browser: through the desktop if it can browse, else through
     * the platform's opener command. A failure is reported on standard error; the application
     * goes on.
     * @param url the address to show
     */
    public static void launchBrowser(String url) {
        try {
            // The desktop API is preferred; when it browses, no process is started.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            // Root locale so lower-casing is the same in every locale. A missing property gives ""
            // and falls through to xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String[] cmd = os.startsWith("windows") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
                    : os.startsWith("mac") ? new String[] {"open", url} : new String[] {"xdg-open", url};
            // The started process is not waited for and its output is not read.
            new ProcessBuilder(cmd).start();
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            System.err.println("Cannot open " + url + " in a browser: " + e.getMessage());
        }
    }
}
