package beldetia.marvin.uif.util.swing;

import javax.swing.JToolBar;

/**
 * Toolbar of the GUI modules: it can show its buttons with large or small icons
 * ({@link #setUseLargeIcons(boolean)}, fired as {@code "useLargeIcons"}).
 */
public class ExtendedToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    private boolean useLargeIcons;

    public ExtendedToolBar() {
    }

    public ExtendedToolBar(String name) {
        super(name);
    }

    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    public void setUseLargeIcons(boolean b) {
        boolean old = useLargeIcons;
        useLargeIcons = b;
        // Fires only when the value actually changes, so setting the same value again notifies
        // nobody.
        firePropertyChange("useLargeIcons", old, b);
    }
}
