/*
 * Sketch-mode action whose tool is an arrow tool with the single arrow representation. A new tool,
 * bound to the current editor and panel, is built on each call.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.paint.internal.graphicselement.arrow.SingleArrowRepresentation;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;

public final class ManualMapAction extends AbstractSketchModeAction {
    public ManualMapAction() {
    }

    public ManualMapAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new ArrowSM(getEditor(), getPanel(), new SingleArrowRepresentation());
    }
}
