package beldetia.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * URL helpers of the editor: recognising URLs in data fields and opening them in the browser.
 */
public class NetUtil {
    /**
     * Whitespace inside the text never matches, so a sentence that contains a URL is not a URL.
     */
    private static final Pattern URL =
            Pattern.compile("^(https?|ftp|file)://\\S+$|^www\\.\\S+\\.\\S+$", Pattern.CASE_INSENSITIVE);

    /** Whether the text is a single URL (http, https, ftp, file, or starting with www.). */
    public static boolean isURL(String s) {
        return s != null && URL.matcher(s.trim()).matches();
    }

    /**
     * Opens the URL in the system's browser.
     * @return whether the browser could be started
     */
    public static boolean openURL(String url) {
        String u = url.trim();
        if (u.toLowerCase().startsWith("www.")) {
            u = "http://" + u;
        }
        try {
            // In a headless environment, or without a browse action, this returns false rather
            // than throwing.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(u));
                return true;
            }
        } catch (IOException | URISyntaxException e) {
            return false;
        }
        return false;
    }
}
