/*
 * Graphics action whose drawing mode is an EFlow1SM on the panel's editor; the inherited
 * exact-class match keeps it apart from the EFlowSM-based action.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.EFlow1SM;

@SuppressWarnings("serial")
public class InsertElectronFlowAction extends AbstractGraphicsAction {

    public InsertElectronFlowAction() {
        super();
    }

    public InsertElectronFlowAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new EFlow1SM(getEditor(), getPanel());
    }
    
}
