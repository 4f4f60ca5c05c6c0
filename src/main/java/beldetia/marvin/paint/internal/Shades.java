package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * A colour faded towards a background in equal steps, used for depth fog: shade 0 is the colour
 * itself, the last shade is nearly the background.
 */
public class Shades {

    private final Color[] shades;

    public Shades(Color color, Color background, int count) {
        shades = new Color[count];
        for (int i = 0; i < count; i++) {
            // f runs from 0 to (count-1)/count and never reaches 1, so the last shade stays short
            // of the background. With count 4, f is 0, 0.25, 0.5 and 0.75.
            double f = (double) i / count;
            shades[i] = new Color(
                    mix(color.getRed(), background.getRed(), f),
                    mix(color.getGreen(), background.getGreen(), f),
                    mix(color.getBlue(), background.getBlue(), f),
                    color.getAlpha());
        }
    }

    /** @return the i-th shade, clamped to the range */
    public Color get(int i) {
        // Out-of-range indices take the nearest end shade. With count 0 the array is empty and any
        // get throws.
        return shades[Math.max(0, Math.min(shades.length - 1, i))];
    }

    /** @return the number of shades */
    public int size() {
        return shades.length;
    }

    private static int mix(int a, int b, double f) {
        return (int) Math.round(a + (b - a) * f);
    }
}
