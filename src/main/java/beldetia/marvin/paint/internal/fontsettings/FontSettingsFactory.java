package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Creates font settings for a font.
 */
public class FontSettingsFactory {

    /**
     * @param font the label font
     * @param g the graphics whose rendering context the metrics use, or null
     * @return the settings of the font
     */
    public static FontSettings buildFromGraphicalFonts(Font font, Graphics2D g) {
        // Without graphics the settings get a null render context instead of one taken from a
        // graphics.
        return new FontSettings(font, g != null ? g.getFontRenderContext() : null);
    }
}
