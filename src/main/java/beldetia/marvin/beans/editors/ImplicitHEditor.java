package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.DispOptConsts;

/** Property editor of the {@code implicitH} bean property: which atoms show their implicit hydrogens. */
public class ImplicitHEditor extends ListEditor {

    private static final String[] NAMES = {"Off", "On hetero atoms", "On hetero and terminal atoms", "On all atoms"};

    public ImplicitHEditor() {
        // Names pair with DispOptConsts.IMPLICITH_LEVELS by position, so their order and count
        // must match.
        super("implicitH", DispOptConsts.IMPLICITH_LEVELS, NAMES);
    }
}
