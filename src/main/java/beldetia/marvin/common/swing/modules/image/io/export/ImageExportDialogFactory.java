package beldetia.marvin.common.swing.modules.image.io.export;

import java.awt.Window;
import java.util.Locale;

/** Makes the image export dialog for an image format. */
public final class ImageExportDialogFactory {

    private ImageExportDialogFactory() {
    }

    /**
     * The dialog of a format given by its name or extension ("png", "jpeg", "bmp", ...): only PNG, TIFF,
     * SVG and EMF offer a transparent background.
     */
    public static ImageExportDialog getImageExportDialogByExtension(String format, Window parent) {
        String f = format.toLowerCase(Locale.ROOT);
        // Prefix and case-insensitive match, so "tif", "tiff" and "PNG" count. JPEG, BMP and the
        // rest get no transparency option.
        boolean alpha = f.startsWith("png") || f.startsWith("tif") || f.startsWith("svg") || f.startsWith("emf");
        return new ImageExportDialog(parent, format, alpha);
    }
}
