/*
 * Graphics action whose drawing mode is an EFlowSM built with the number 2, unlike
 * InsertElectronFlowAction, which uses the separate EFlow1SM mode.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.EFlowSM;

@SuppressWarnings("serial")
public class InsertElectronFlow2Action extends AbstractGraphicsAction {

    public InsertElectronFlow2Action() {
        super();
    }

    public InsertElectronFlow2Action(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new EFlowSM(getEditor(), getPanel(), 2);
    }

}
