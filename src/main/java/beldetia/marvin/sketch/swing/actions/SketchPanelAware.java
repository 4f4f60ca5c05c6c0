package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An object (typically an action made by the GUI module with its no-argument constructor) that is
 * told the sketch panel it works for.
 */
public interface SketchPanelAware {

    /**
     * Called after the no-argument constructor; until then the object has no panel.
     */
    void setSketchPanel(SketchPanel panel);
}
