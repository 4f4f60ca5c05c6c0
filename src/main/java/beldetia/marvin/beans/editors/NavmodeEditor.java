package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.DispOptConsts;

/** Property editor of the {@code navmode} bean property: what a mouse drag does in the viewer. */
public class NavmodeEditor extends ListEditor {

    private static final String[] NAMES = {"Translate", "Zoom", "Rotate in plane", "Rotate in 3D", "Zoom and rotate"};

    public NavmodeEditor() {
        // Names pair with DispOptConsts.MM_MODES by position, so their order and count must match.
        super("navmode", DispOptConsts.MM_MODES, NAMES);
    }
}
