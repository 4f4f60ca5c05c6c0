/*
 * Action that switches the sketch editor to rectangle selection; createSketchMode supplies a new
 * RectangleSelectSM bound to the current editor and panel.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RectangleSelectSM;

public class RectangleSelectModeAction extends AbstractSketchModeAction {

    public RectangleSelectModeAction() {
	super();
    }

    public RectangleSelectModeAction(SketchPanel pan) {
	super(pan);
    }

    @Override
    protected EditorTool createSketchMode() {
	return new RectangleSelectSM(getEditor(), getPanel());
    }
}
