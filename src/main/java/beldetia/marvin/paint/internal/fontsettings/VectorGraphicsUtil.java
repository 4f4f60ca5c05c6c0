package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Graphics2D;

/**
 * Tells vector graphics targets apart from raster ones.
 */
public class VectorGraphicsUtil {

    /** @return true if the graphics writes a PDF document (iText's PdfGraphics2D) */
    public static boolean isPDFGraphics(Graphics2D g) {
        return g != null && (g.getClass().getName().startsWith("com.itextpdf.") || g.getClass().getName().startsWith("com.lowagie."));
    }
}
