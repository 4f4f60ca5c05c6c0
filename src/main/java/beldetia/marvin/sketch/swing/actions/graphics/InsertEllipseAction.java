/*
 * Graphics action that switches the sketch panel to an EllipseSM drawing mode; it counts as
 * selected only when the panel's tool has exactly that class.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.EllipseSM;

@SuppressWarnings("serial")
public class InsertEllipseAction extends AbstractGraphicsAction {

    public InsertEllipseAction() {
        super();
    }

    public InsertEllipseAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new EllipseSM(getEditor(), getPanel());
    }

}
