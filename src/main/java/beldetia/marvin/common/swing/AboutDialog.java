package beldetia.marvin.common.swing;

import java.awt.Window;

/**
 * The "About" box of a Marvin program: its name, version, icon and (for the 3D viewer) the graphics
 * driver data, shown over a window.
 */
public interface AboutDialog {

    /** The window the box is shown over. */
    void setParent(Window parent);

    /** The program icon, as a URL or class path resource. */
    void setIconURL(String url);

    /**
     * The program name shown in the box.
     */
    void setProgramName(String name);

    /**
     * The version text shown in the box.
     */
    void setVersion(String version);

    /** Text about the graphics system (OpenGL renderer and driver), or null. */
    void setGraphicsData(String data);

    /** Shows the box. */
    void show();
}
