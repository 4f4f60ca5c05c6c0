package beldetia.marvin.space.gui;

import java.awt.Rectangle;
import javax.swing.JSpinner;

/**
 * A MarvinSpace toolbar as the event handler drives it: the main viewer's toolbar and the
 * alignment plugin's. Implemented by Swing components, which supply the painting members.
 */
public interface JMSpaceToolBarIface {

    /** The palette chooser that surface colouring reads and updates. */
    ColorMapperTool getPaletteChooser();

    /** The spinner of the isosurface value. */
    JSpinner getJSpinner();

    /** Releases the measurement buttons (distance, angle, dihedral). */
    void measureOff();

    /** Releases the control buttons (translate, rotate, resize). */
    void controlOff();

    /** Moves the near clipping plane by the given number of steps. */
    void setNearClipValue(int delta);

    /**
     * The handler uses the bounds and synchronous painting to redraw the toolbar's own area at
     * once.
     */
    Rectangle getBounds();

    void paintImmediately(Rectangle r);
}
