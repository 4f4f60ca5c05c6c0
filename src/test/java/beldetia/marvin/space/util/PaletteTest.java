package beldetia.marvin.space.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import beldetia.marvin.util.ColorPaletteUtil;

import org.junit.Test;

/** Colour mapping of values (B-factors, residue positions, surface potentials). */
public class PaletteTest {

    @Test
    public void valuesAreInterpolatedBetweenStopsAndClampedAtTheEnds() {
        // The range -2..2 is spread over the stops: -2 blue, 0 white, 2 red.
        Palette p = new Palette(ColorPaletteUtil.BLUE_WHITE_RED, -2, 2);
        assertArrayEquals(new float[] {0, 0, 1}, p.getColor(-2), 1e-6f);
        assertArrayEquals(new float[] {1, 1, 1}, p.getColor(0), 1e-6f);
        // 1 is halfway from white to red, so green and blue fall to 0.5.
        assertArrayEquals(new float[] {1, 0.5f, 0.5f}, p.getColor(1), 1e-6f);
        // Values outside the range clamp to the end colours.
        assertArrayEquals(new float[] {1, 0, 0}, p.getColor(7), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 1}, p.getColor(-7), 1e-6f);
        // bytes in 0..127, as glColor3bv takes them
        assertArrayEquals(new byte[] {127, 64, 64}, p.getByteColor(1));
        // an empty range gives the first colour
        assertArrayEquals(new float[] {0, 0, 1}, new Palette(ColorPaletteUtil.BLUE_WHITE_RED, 3, 3).getColor(5), 0);
    }

    @Test
    public void builtInPalettesAreFoundByLooseNameOrNumber() {
        // Names match regardless of case and surrounding blanks. A number selects a palette by
        // index. Unknown names, out-of-range numbers and null give -1.
        assertEquals(ColorPaletteUtil.RED_WHITE_BLUE, ColorPaletteUtil.getBuiltInPaletteId("red_white_blue"));
        assertEquals(ColorPaletteUtil.RAINBOW, ColorPaletteUtil.getBuiltInPaletteId(" Rainbow "));
        assertEquals(ColorPaletteUtil.GRAYSCALE, ColorPaletteUtil.getBuiltInPaletteId("3"));
        assertEquals(-1, ColorPaletteUtil.getBuiltInPaletteId("Plaid"));
        assertEquals(-1, ColorPaletteUtil.getBuiltInPaletteId("99"));
        assertEquals(-1, ColorPaletteUtil.getBuiltInPaletteId(null));
    }
}
