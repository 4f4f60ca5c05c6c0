package beldetia.marvin.sketch.swing.modules;

import beldetia.util.DotfileUtil;

import java.io.File;

/**
 * Where journal style files (properties with StyleName, FontName, FontStyle, FontSize, FontColor,
 * BondThickness, BondColor) are kept: the "styles" directory of the user's Marvin directory.
 */
public final class InstallStyles {

    private static final String STYLE_DIR = "styles";

    private InstallStyles() {
    }

    /** The style directory, made if missing; null if it cannot be made. */
    public static File getStyleDir() {
        File dir = DotfileUtil.getDotFile(STYLE_DIR);
        // Null when the path exists but is not a directory, or mkdirs fails.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
