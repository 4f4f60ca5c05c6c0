package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.DispOptConsts;

/** Property editor of the {@code colorScheme} bean property: the atom colouring scheme. */
public class ColorSchemeEditor extends ListEditor {

    private static final String[] NAMES = {"Monochrome", "CPK", "Shapely", "Group"};

    public ColorSchemeEditor() {
        // Names pair with DispOptConsts.COLOR_SCHEMES by position, so their order and count must
        // match.
        super("colorScheme", DispOptConsts.COLOR_SCHEMES, NAMES);
    }
}
