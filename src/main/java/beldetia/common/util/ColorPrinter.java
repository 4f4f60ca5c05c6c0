package beldetia.common.util;

import java.awt.Color;

/**
 * Writes colors as {@code #rrggbb} text, the form that color properties are parsed from.
 */
public final class ColorPrinter {

    private ColorPrinter() {
    }

    /** @return the color as {@code #rrggbb} */
    public static String toString(Color c) {
        return toString(c.getRGB());
    }

    /** @return the low 24 bits of the RGB value as {@code #rrggbb} */
    public static String toString(int rgb) {
        // The mask drops the alpha byte that Color.getRGB puts in the top 8 bits, and %06x pads
        // with zeros, so 0xff0000ff prints #0000ff.
        return String.format("#%06x", rgb & 0xffffff);
    }
}
