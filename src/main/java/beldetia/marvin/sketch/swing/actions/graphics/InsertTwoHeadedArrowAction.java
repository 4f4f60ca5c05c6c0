/*
 * Graphics action whose sketch-mode hook returns an arrow tool drawn with the resonance arrow
 * representation.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.paint.internal.graphicselement.arrow.ResonanceArrowRepresentation;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;

public class InsertTwoHeadedArrowAction extends AbstractGraphicsAction {
    public InsertTwoHeadedArrowAction() {
    }

    public InsertTwoHeadedArrowAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        // Only the representation differs from the arrow tool in ManualMapAction, and a new tool
        // is built on every call.
        return new ArrowSM(getEditor(), getPanel(), new ResonanceArrowRepresentation());
    }
}
