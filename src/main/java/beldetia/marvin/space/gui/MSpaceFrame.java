/*
 * Base frame that supplies the program name and version and implements the parent-panel callbacks
 * by showing, hiding or disposing the given window directly. MSpace extends it, and
 * MarvinSpaceHelp calls these methods through ParentPanelIface to manage its own window.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.util.ParentPanelIface;

import com.beldetia.version.VersionInfo;

import java.awt.Window;

import javax.swing.JFrame;

/**
 * Base frame of Marvin Space modules.
 */

public class MSpaceFrame extends JFrame implements ParentPanelIface {
    public static final String version = VersionInfo.getVersion();
    public static final String programName = "MarvinSpace";
    @Override
	public void showWindow(Window f) {
        f.setVisible(true);
    }
    @Override
	public void hideWindow(Window f) {
        f.setVisible(false);
    }
    @Override
	public void unregWindow(Window f) {
        f.dispose();
    }
    @Override
	public String getProgName() {
        return programName ;
    }
    @Override
	public String getVersion() {
        return version ;
    }
}
