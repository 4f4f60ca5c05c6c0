/*
 * Graphics action whose drawing mode is a RectangleSM given a new MRectangle each time the mode is
 * created; selection uses the inherited exact-class match.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.RectangleSM;
import beldetia.struc.graphics.MRectangle;

@SuppressWarnings("serial")
public class InsertRectangleAction extends AbstractGraphicsAction {
    
    public InsertRectangleAction() {
        super();
    }

    public InsertRectangleAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new RectangleSM(getEditor(), getPanel(), new MRectangle());
    }

}
