package beldetia.marvin.common.swing.action;

import beldetia.marvin.paint.DispOptConsts;

/**
 * Display option actions of the Marvin panels: the names the menus show for the option values.
 */
public final class DispOptsActions {

    private DispOptsActions() {
    }

    /**
     * The menu name of a colour scheme ({@link DispOptConsts#COLOR_SCHEMES}); an unknown key is returned
     * as it is.
     */
    public static String getColorSchemeName(String key) {
        // Case does not matter. The constant is on the left, so a null key matches nothing and
        // null is returned.
        if (DispOptConsts.MONO_SCHEME_S.equalsIgnoreCase(key)) {
            return "Monochrome";
        } else if (DispOptConsts.CPK_SCHEME_S.equalsIgnoreCase(key)) {
            return "CPK";
        } else if (DispOptConsts.SHAPELY_SCHEME_S.equalsIgnoreCase(key)) {
            return "Shapely";
        } else if (DispOptConsts.GROUP_SCHEME_S.equalsIgnoreCase(key)) {
            return "Group";
        }
        return key;
    }
}
