/*
 * Bracket action whose drawing mode is a BracketSM created with the BRACES type name; selection
 * uses the inherited check, which also compares bracket types.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.BracketSM;

@SuppressWarnings("serial")
public class InsertBracesAction extends AbstractInsertBracketAction {
    
    private static final String BRACES = "BRACES";

    public InsertBracesAction() {
        super();
    }

    public InsertBracesAction(SketchPanel pnl) {
        super(pnl);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new BracketSM(getEditor(), getPanel(), BRACES);
    }
}
