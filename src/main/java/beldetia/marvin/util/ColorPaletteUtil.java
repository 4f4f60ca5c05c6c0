package beldetia.marvin.util;

/**
 * The built-in colour palettes that map a value range onto colours (surface property colouring,
 * residue rainbows, B-factor colouring). A palette is a list of RGB stops (channels in 0..1) spread
 * evenly from the low end to the high end of the range.
 */
public final class ColorPaletteUtil {
    /** Blue through cyan, green and yellow to red. */
    public static final int RAINBOW = 0;
    /** Red through white to blue. */
    public static final int RED_WHITE_BLUE = 1;
    /** Blue through white to red. */
    public static final int BLUE_WHITE_RED = 2;
    /** Black to white. */
    public static final int GRAYSCALE = 3;
    /** Blue to red through magenta. */
    public static final int BLUE_RED = 4;

    /**
     * The index is the palette id; NAMES and STOPS must keep the order of the constants above.
     */
    private static final String[] NAMES = {
        "Rainbow", "Red-White-Blue", "Blue-White-Red", "Grayscale", "Blue-Red"
    };

    /**
     * Stops are evenly spaced: Rainbow's 5 stops sit at 0, 1/4, 1/2, 3/4 and 1 of the range, so
     * green is the midpoint.
     */
    private static final float[][][] STOPS = {
        {{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}},
        {{1, 0, 0}, {1, 1, 1}, {0, 0, 1}},
        {{0, 0, 1}, {1, 1, 1}, {1, 0, 0}},
        {{0, 0, 0}, {1, 1, 1}},
        {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}},
    };

    private ColorPaletteUtil() {
    }

    /**
     * Returns the id of the built-in palette with the given name (case, spaces, '-' and '_' do not
     * matter, so "red_white_blue" finds "Red-White-Blue"), or the index itself if the name is a
     * number of a palette; -1 if there is no such palette.
     */
    public static int getBuiltInPaletteId(String name) {
        if (name == null)
            return -1;
        String key = normalize(name);
        for (int i = 0; i < NAMES.length; i++) {
            if (normalize(NAMES[i]).equals(key))
                return i;
        }
        try {
            // Names are tried first; a number is accepted only as an id 0..4, so "7" or "-1" give
            // -1.
            int i = Integer.parseInt(name.trim());
            return i >= 0 && i < NAMES.length ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Names of the built-in palettes, indexed by id. */
    public static String[] getBuiltInPaletteNames() {
        // Copied so callers cannot change the stored tables.
        return NAMES.clone();
    }

    /**
     * The RGB stops (channels in 0..1) of a built-in palette, from the low to the high end.
     * @throws IllegalArgumentException for an unknown id
     */
    public static float[][] getBuiltInPaletteColors(int id) {
        if (id < 0 || id >= STOPS.length)
            throw new IllegalArgumentException("No built-in palette " + id);
        float[][] c = new float[STOPS[id].length][];
        for (int i = 0; i < c.length; i++)
            c[i] = STOPS[id][i].clone();
        return c;
    }

    private static String normalize(String s) {
        // Whitespace, '_' and '-' are dropped everywhere, not only at the ends: "Blue Red" and
        // "blue_red" both become "bluered".
        return s.trim().toLowerCase().replaceAll("[\\s_-]", "");
    }
}
