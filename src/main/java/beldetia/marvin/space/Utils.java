package beldetia.marvin.space;

import java.awt.Color;

/** Colour conversions between AWT colours and the float (0..1) and byte-range forms OpenGL uses. */
public class Utils {

    /** The colour's red, green, blue and alpha as floats from 0 to 1. */
    public static float[] fromColor(Color c) {
        // Returns a new four-element array; the alpha is included.
        return c.getRGBComponents(null);
    }

    /** The colour of 3 (opaque) or 4 floats from 0 to 1; values outside are clamped. */
    public static Color toColor(float[] c) {
        return new Color(clamp(c[0]), clamp(c[1]), clamp(c[2]), c.length > 3 ? clamp(c[3]) : 1f);
    }

    /** Red, green and blue from 0..1 floats to 0..255, e.g. {1, 0.5, 0} gives {255, 128, 0}. */
    public static short[] toByteColor(float[] c) {
        return new short[] {toByte(c[0]), toByte(c[1]), toByte(c[2])};
    }

    private static short toByte(float v) {
        // Rounds to the nearest value. The result goes in a short because 0..255 does not fit a
        // signed byte.
        return (short) Math.round(clamp(v) * 255f);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
