package beldetia.marvin.uif.resource;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An icon loaded from a class path resource the first time it is painted or measured, so the many
 * actions of a GUI module can carry icons without reading them all at start. A missing resource gives
 * an empty icon.
 */
public class LazyIcon implements Icon {

    private final String path;
    private Icon icon;

    /** @param path the resource path (absolute, with or without the leading '/') */
    public LazyIcon(String path) {
        this.path = path;
    }

    /**
     * Loads only on the first call, and keeps the result even when it is the empty icon, so a
     * missing path is looked up once.
     */
    private Icon icon() {
        if (icon == null) {
            // Class.getResource resolves a path without a leading '/' against this class's
            // package; the slash makes it start at the class path root.
            URL u = LazyIcon.class.getResource(path.startsWith("/") ? path : "/" + path);
            icon = u != null ? new ImageIcon(u) : new ImageIcon();
        }
        return icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon i = icon();
        if (i.getIconWidth() > 0) {
            i.paintIcon(c, g, x, y);
        }
    }

    @Override
    public int getIconWidth() {
        // An ImageIcon that did not load reports -1; this is clamped to 0 so layouts get no
        // negative size.
        return Math.max(0, icon().getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return Math.max(0, icon().getIconHeight());
    }
}
