package beldetia.marvin.util;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * A Marvin panel embedded as an OLE object in a Windows document: the container program places its menu
 * bar and the toolbars of each side around the editing area, and asks it to repaint.
 */
public interface OLEEmbeddable {

    JMenuBar getMainMenuBar();

    /**
     * There is one toolbar per side of the editing area, and the container places each on its
     * side.
     */
    JToolBar getTopToolBar();

    JToolBar getBottomToolBar();

    JToolBar getLeftToolBar();

    JToolBar getRightToolBar();

    /** Repaints the panel and its toolbars. */
    void repaintAll();
}
