/*
 * Graphics action whose sketch-mode hook returns a new text-box tool bound to the current editor
 * and panel, so each call yields its own tool.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.TextBoxSM;

public class InsertTextBoxAction extends AbstractGraphicsAction {
    public InsertTextBoxAction() {
    }

    public InsertTextBoxAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new TextBoxSM(getEditor(), getPanel());
    }
}
