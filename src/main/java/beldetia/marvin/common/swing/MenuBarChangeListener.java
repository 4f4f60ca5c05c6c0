package beldetia.marvin.common.swing;

import java.util.EventListener;

import javax.swing.JMenuBar;

/**
 * Told when a Marvin panel replaces its menu bar, so a frame that carries the bar can take the new one.
 */
public interface MenuBarChangeListener extends EventListener {

    /** @param menubar the panel's new menu bar */
    void menuBarChanged(JMenuBar menubar);
}
