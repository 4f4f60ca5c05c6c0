package beldetia.marvin.util;

import java.awt.Window;

/**
 * A Marvin panel that owns the windows it opens (dialogs, child viewers) and names its program for the
 * about box.
 */
public interface ParentPanelIface {

    /** The program name shown in the about box, such as "MarvinSketch". */
    String getProgName();

    /** The Marvin version. */
    String getVersion();

    /** Registers {@code w} as open and shows it. */
    void showWindow(Window w);

    /** Hides and disposes {@code w}, keeping it registered. */
    void hideWindow(Window w);

    /** Forgets and disposes {@code w}. */
    void unregWindow(Window w);
}
