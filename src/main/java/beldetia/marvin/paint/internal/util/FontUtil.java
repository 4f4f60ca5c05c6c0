package beldetia.marvin.paint.internal.util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Font metrics without a component on screen.
 */
public class FontUtil {

    /**
     * A canvas that is never shown gives the metrics of fonts measured without a graphics context.
     */
    private static final Canvas CANVAS = new Canvas();

    /** @return the metrics of the font in the graphics, or in a default antialiased context when it is null */
    public static FontMetrics getFontMetrics(Font font, Graphics g) {
        return g != null ? g.getFontMetrics(font) : CANVAS.getFontMetrics(font);
    }
}
