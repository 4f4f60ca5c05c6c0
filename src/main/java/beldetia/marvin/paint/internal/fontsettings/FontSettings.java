package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The fonts a painter draws labels with at one scale: the normal label font, its bold variant and
 * the small font of indexes and charges, with the rendering context their metrics are measured in.
 */
public class FontSettings {

    /** Size of the small font relative to the normal one. */
    public static final float SMALL_FONT_RATIO = 0.7f;

    /**
     * Identity transform with antialiasing and fractional metrics. It is used when no context is
     * given, so metrics do not depend on a device.
     */
    private static final FontRenderContext DEFAULT_FRC =
            new FontRenderContext(new AffineTransform(), true, true);

    private final Font font;
    private final Font boldFont;
    private final Font smallFont;
    private final FontRenderContext frc;

    /**
     * @param font the normal label font
     * @param frc the rendering context the metrics are measured in, or null for an antialiased
     *            identity context
     */
    public FontSettings(Font font, FontRenderContext frc) {
        this.font = font;
        // The bold and small variants are derived once from the normal font.
        this.boldFont = font.deriveFont(Font.BOLD);
        // The small font is 0.7 of the normal size: 10 pt gives 7 pt.
        this.smallFont = font.deriveFont(font.getSize2D() * SMALL_FONT_RATIO);
        this.frc = frc != null ? frc : DEFAULT_FRC;
    }

    public Font getFont() {
        return font;
    }

    public Font getBoldFont() {
        return boldFont;
    }

    public Font getSmallFont() {
        return smallFont;
    }

    public FontRenderContext getFontRenderingContext() {
        return frc;
    }

    /** @return the font of the given type */
    public Font getFont(FontType type) {
        if (type == FontType.Bold) {
            return boldFont;
        }
        // Any other type, including null, gets the normal font.
        return type == FontType.Small ? smallFont : font;
    }

    /** @return the visual bounds of the text in the font of the given type, relative to its baseline origin */
    public Rectangle2D getBounds(String s, FontType type) {
        if (s == null || s.isEmpty()) {
            // Empty text gets zero width but spans from capital-letter ascent above the baseline
            // to descent below it, so it still has a line's height.
            return new Rectangle2D.Double(0, -getAscent(null, type), 0, getAscent(null, type) + getDescent(null, type));
        }
        Rectangle2D r = getFont(type).getStringBounds(s, frc);
        // A new rectangle is returned each call.
        return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * @return the ascent of the text (its height above the baseline); of the font's capital
     *         letters when the text is null or empty
     */
    public float getAscent(String s, FontType type) {
        return layout(s, type).getAscent();
    }

    /** @return the descent of the text below the baseline */
    public float getDescent(String s, FontType type) {
        return layout(s, type).getDescent();
    }

    /** @return the line height (ascent, descent and leading) of the font of the given type */
    public int getHeight(String s, FontType type) {
        TextLayout l = layout(s, type);
        // Rounded up to whole units: ascent 9.2, descent 2.5 and leading 0.4 give 12.1, which
        // becomes 13.
        return (int) Math.ceil(l.getAscent() + l.getDescent() + l.getLeading());
    }

    /** @return true if the other settings draw with the same fonts in the same rendering context */
    public boolean isSimilar(FontSettings other) {
        // Only the normal font and the context are compared, since the bold and small fonts are
        // derived from the font.
        return other != null && font.equals(other.font) && frc.equals(other.frc);
    }

    @Override
    public String toString() {
        return "FontSettings[" + font.getName() + "," + font.getStyle() + "," + font.getSize2D() + "]";
    }

    private TextLayout layout(String s, FontType type) {
        // TextLayout rejects an empty string, so null or empty text is measured as "X", giving
        // capital-letter metrics.
        return new TextLayout(s == null || s.isEmpty() ? "X" : s, getFont(type), frc);
    }
}
