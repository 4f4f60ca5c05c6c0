/*
 * Graphics action whose drawing mode is a PolylineSM; the inherited exact-class check matches it
 * separately from the LineSM-based line action.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.PolylineSM;

@SuppressWarnings("serial")
public class InsertPolyLineAction extends AbstractGraphicsAction {

    public InsertPolyLineAction() {
        super();
    }

    public InsertPolyLineAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new PolylineSM(getEditor(), getPanel());
    }

}
