package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Graphics2D;

/**
 * Tells vector graphics targets apart from raster ones.
 */
public class VectorGraphicsUtil {

    /** Packages of the Graphics2D implementations that write PDF (FreeHEP, iText). */
    private static final String[] PDF_GRAPHICS_PACKAGES = {
            "org.freehep.graphicsio.pdf.", "com.lowagie.text.pdf.", "com.itextpdf."};

    /** @return true if the graphics writes a PDF document */
    public static boolean isPDFGraphics(Graphics2D g) {
        if (g == null) {
            return false;
        }
        // Matching on the class-name prefix needs no import of these PDF libraries. A subclass
        // kept in another package is not recognised.
        String name = g.getClass().getName();
        for (String p : PDF_GRAPHICS_PACKAGES) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }
}
