/*
 * Graphics action whose mode is a LineSM given a new MPolyline and the flag false, so each created
 * mode gets its own polyline object.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.LineSM;
import beldetia.struc.graphics.MPolyline;

@SuppressWarnings("serial")
public class InsertLineAction extends AbstractGraphicsAction {

    public InsertLineAction() {
        super();
    }

    public InsertLineAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new LineSM(getEditor(), getPanel(), new MPolyline(), false);
    }
    
}
