package beldetia.marvin.util;

import java.awt.Window;

/**
 * The window that hosts a Marvin program's panels: it names the program and shows, hides and
 * releases the secondary windows (help, dialogs) the panels open.
 */
public interface ParentPanelIface {

    /** Shows a window opened by one of the panels. */
    void showWindow(Window w);

    /** Hides a window opened by one of the panels; it can be shown again. */
    void hideWindow(Window w);

    /** Releases a window that will not be shown again. */
    void unregWindow(Window w);

    /** The program name shown in titles and the About dialog. */
    String getProgName();

    /** The program version shown in the About dialog. */
    String getVersion();
}
