package com.beldetia.icons;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * The shared icon set of the applications: images kept on the class path below
 * {@code com/beldetia/icons/}, named by their path there (e.g. {@code "checker/fix24.png"}).
 * Each icon is loaded once.
 */
public final class Icons {

    private static final Map<String, ImageIcon> CACHE = new ConcurrentHashMap<String, ImageIcon>();

    private Icons() {
    }

    /**
     * Returns the icon of the given path below {@code com/beldetia/icons/}, or null when the
     * class path has no such image (a button or menu item then shows its text alone).
     */
    public static ImageIcon getIcon(String path) {
        // A missing path is not cached, so every call for it looks it up again and returns null
        // again.
        ImageIcon icon = CACHE.get(path);
        if (icon == null) {
            // A relative name resolves against this class's package, so "a.png" means
            // com/beldetia/icons/a.png.
            URL url = Icons.class.getResource(path);
            if (url == null) {
                return null;
            }
            icon = new ImageIcon(url);
            CACHE.put(path, icon);
        }
        return icon;
    }
}
