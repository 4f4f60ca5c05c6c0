package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.DispOptConsts;

/** Property editor of the {@code downWedge} bean property: the orientation of down wedge bonds. */
public class DownWedgeEditor extends ListEditor {

    private static final String[] NAMES = {"MDL", "Daylight"};

    public DownWedgeEditor() {
        // Names pair with DispOptConsts.DOWNWEDGE_MODES by position, so their order and count must
        // match.
        super("downWedge", DispOptConsts.DOWNWEDGE_MODES, NAMES);
    }
}
