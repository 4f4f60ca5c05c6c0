package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;

/**
 * The select tool: dragging on empty canvas selects the atoms, bonds and objects inside a
 * rectangle; dragging a selection moves it (see {@link AbstractSelectSM}).
 */
public class RectangleSelectSM extends AbstractSelectSM {

    private static final long serialVersionUID = 1L;

    public RectangleSelectSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
    }

    /** Starts the selection rectangle at the pointer. */
    @Override
    protected void beginSelection() {
        selectUtil.begRS();
    }

    @Override
    protected boolean isSelecting() {
        // Reports the state of the same selectUtil that beginSelection starts.
        return selectUtil.isSelecting();
    }

    /** Any other rectangle select tool does the same. */
    @Override
    public boolean containedObjectEquals(EditorTool o) {
        // Compares by type only, so two instances with different editors or owners count as the
        // same tool.
        return o instanceof RectangleSelectSM;
    }
}
