/*
 * Graphics action whose drawing mode is a RoundedRectangleSM built from only the editor and panel,
 * with no shape object passed in, unlike the rectangle action.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.RoundedRectangleSM;

@SuppressWarnings("serial")
public class InsertRoundedRectangleAction extends AbstractGraphicsAction {
    
    public InsertRoundedRectangleAction() {
        super();
    }

    public InsertRoundedRectangleAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new RoundedRectangleSM(getEditor(), getPanel());
    }

}
