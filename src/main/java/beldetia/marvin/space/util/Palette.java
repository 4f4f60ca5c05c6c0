package beldetia.marvin.space.util;

import beldetia.marvin.util.ColorPaletteUtil;

/**
 * Maps numbers of a range onto colours by linear interpolation between colour stops spread evenly
 * over the range; values outside it get the colour of the nearer end. Used for residue rainbows
 * (the value is the residue's position) and B-factor colouring.
 */
public class Palette {
    private final float min;
    private final float max;
    private final float[][] stops;

    /**
     * @param min the value that gets the first stop
     * @param max the value that gets the last stop
     * @param stops RGB colours with channels in 0..1, at least one
     */
    public Palette(float min, float max, float[][] stops) {
        this.min = min;
        this.max = max;
        this.stops = stops;
    }

    /** A built-in palette of {@link ColorPaletteUtil} over the range min..max. */
    public Palette(int builtInId, float min, float max) {
        this(min, max, ColorPaletteUtil.getBuiltInPaletteColors(builtInId));
    }

    public float getMinimum() {
        return min;
    }

    public float getMaximum() {
        return max;
    }

    /** The colour of a value as RGB floats in 0..1 (a new array). */
    public float[] getColor(float value) {
        // A single stop, or an empty or inverted range, gives the first stop.
        if (stops.length == 1 || max <= min)
            return stops[0].clone();
        float t = (value - min) / (max - min);
        // For example, with 5 stops over 0..100, the value 30 gives t = 1.2, so i = 1 and f = 0.2.
        t = Math.max(0f, Math.min(1f, t)) * (stops.length - 1);
        // At max, t equals stops.length - 1. The cap keeps i + 1 in range, and f = 1 yields the
        // last stop.
        int i = Math.min((int) t, stops.length - 2);
        float f = t - i;
        float[] a = stops[i];
        float[] b = stops[i + 1];
        return new float[] {a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), a[2] + f * (b[2] - a[2])};
    }

    /** The colour of a value as RGB bytes in 0..127, the form glColor3bv takes. */
    public byte[] getByteColor(float value) {
        float[] c = getColor(value);
        // glColor3bv maps 127 to full intensity, e.g. 1.0 gives 127 and 0.5 gives 64.
        return new byte[] {(byte) Math.round(c[0] * 127), (byte) Math.round(c[1] * 127),
            (byte) Math.round(c[2] * 127)};
    }
}
