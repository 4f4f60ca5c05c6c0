/*
 * Converts between colour strings and java.awt.Color in both directions. A static table built once
 * at class load maps lowercase HTML colour names to packed 0xRRGGBB integers. get(String) either
 * parses a '#'-prefixed hex string or looks the name up in that table, and get(Color) formats any
 * colour back to a '#rrggbb' string. The table is the only shared state and is filled before any
 * method can run, so calls need no setup or ordering. Names never come back out: converting a
 * Color always yields hex, even when it matches a named entry.
 */
package com.beldetia.alchemist.utils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for handling web colors. Handles the HTML color names.
 * For HEX colors, the following pattern is expected:
 * <code>#RRGGBB</code>
 */
public final class WebColor {

    /**
     * Appended to the rejected input in both IllegalArgumentException messages of get(String), for
     * example "#GG0000 is not a valid HTML color name or hex value."
     */
    private static final String ILLEGAL_ARGUMENT_SUFFIX
    = " is not a valid HTML color name or hex value.";
    /**
     * Maps a lowercase colour name to a 24-bit RGB value packed as 0xRRGGBB, with no alpha bits.
     * It is filled only in the static initializer and only read afterwards, so every key is one of
     * the lowercase constants below, and lookups must lowercase their input first.
     */
    private static final Map<String, Integer> CACHE;

    /**
     * These public name constants double as the table keys; every value is all lowercase, so
     * passing one of them to get(String) always hits the table. Spelling pairs such as DARK_GRAY
     * and DARK_GREY are separate keys with the same colour.
     */
    public static final String ALICE_BLUE = "aliceblue";
    public static final String ANTIQUE_WHITE = "antiquewhite";
    public static final String AQUA = "aqua";
    public static final String AQUAMARINE = "aquamarine";
    public static final String AZURE = "azure";
    public static final String BEIGE = "beige";
    public static final String BISQUE = "bisque";
    public static final String BLACK = "black";
    public static final String BLANCHED_ALMOND = "blanchedalmond";
    public static final String BLUE = "blue";
    public static final String BLUE_VIOLET = "blueviolet";
    public static final String BROWN = "brown";
    public static final String BURLY_WOOD = "burlywood";
    public static final String CADET_BLUE = "cadetblue";
    public static final String CHARTREUSE = "chartreuse";
    public static final String CHOCOLATE = "chocolate";
    public static final String CORAL = "coral";
    public static final String CORNFLOWER_BLUE = "cornflowerblue";
    public static final String CORNSILK = "cornsilk";
    public static final String CRIMSON = "crimson";
    public static final String CYAN = "cyan";
    public static final String DARK_BLUE = "darkblue";
    public static final String DARK_CYAN = "darkcyan";
    public static final String DARK_GOLDEN_ROD = "darkgoldenrod";
    public static final String DARK_GRAY = "darkgray";
    public static final String DARK_GREY = "darkgrey";
    public static final String DARK_GREEN = "darkgreen";
    public static final String DARK_KHAKI = "darkkhaki";
    public static final String DARK_MAGENTA = "darkmagenta";
    public static final String DARK_OLIVE_GREEN = "darkolivegreen";
    public static final String DARK_ORANGE = "darkorange";
    public static final String DARK_ORCHID = "darkorchid";
    public static final String DARK_RED = "darkred";
    public static final String DARK_SALMON = "darksalmon";
    public static final String DARK_SEA_GREEN = "darkseagreen";
    public static final String DARK_SLATE_BLUE = "darkslateblue";
    public static final String DARK_SLATE_GRAY = "darkslategray";
    public static final String DARK_SLATE_GREY = "darkslategrey";
    public static final String DARK_TURQUOISE = "darkturquoise";
    public static final String DARK_VIOLET = "darkviolet";
    public static final String DEEP_PINK = "deeppink";
    public static final String DEEP_SKY_BLUE = "deepskyblue";
    public static final String DIM_GRAY = "dimgray";
    public static final String DIM_GREY = "dimgrey";
    public static final String DODGER_BLUE = "dodgerblue";
    public static final String FIRE_BRICK = "firebrick";
    public static final String FLORAL_WHITE = "floralwhite";
    public static final String FOREST_GREEN = "forestgreen";
    public static final String FUCHSIA = "fuchsia";
    public static final String GAINSBORO = "gainsboro";
    public static final String GHOST_WHITE = "ghostwhite";
    public static final String GOLD = "gold";
    public static final String GOLDEN_ROD = "goldenrod";
    public static final String GRAY = "gray";
    public static final String GREY = "grey";
    public static final String GREEN = "green";
    public static final String GREEN_YELLOW = "greenyellow";
    public static final String HONEY_DEW = "honeydew";
    public static final String HOT_PINK = "hotpink";
    public static final String INDIAN_RED = "indianred";
    public static final String INDIGO = "indigo";
    public static final String IVORY = "ivory";
    public static final String KHAKI = "khaki";
    public static final String LAVENDER = "lavender";
    public static final String LAVENDER_BLUSH = "lavenderblush";
    public static final String LAWN_GREEN = "lawngreen";
    public static final String LEMON_CHIFFON = "lemonchiffon";
    public static final String LIGHT_BLUE = "lightblue";
    public static final String LIGHT_CORAL = "lightcoral";
    public static final String LIGHT_CYAN = "lightcyan";
    public static final String LIGHT_GOLDEN_ROD_YELLOW = "lightgoldenrodyellow";
    public static final String LIGHT_GRAY = "lightgray";
    public static final String LIGHT_GREY = "lightgrey";
    public static final String LIGHT_GREEN = "lightgreen";
    public static final String LIGHT_PINK = "lightpink";
    public static final String LIGHT_SALMON = "lightsalmon";
    public static final String LIGHT_SEA_GREEN = "lightseagreen";
    public static final String LIGHT_SKY_BLUE = "lightskyblue";
    public static final String LIGHT_SLATE_GRAY = "lightslategray";
    public static final String LIGHT_SLATE_GREY = "lightslategrey";
    public static final String LIGHT_STEEL_BLUE = "lightsteelblue";
    public static final String LIGHT_YELLOW = "lightyellow";
    public static final String LIME = "lime";
    public static final String LIME_GREEN = "limegreen";
    public static final String LINEN = "linen";
    public static final String MAGENTA = "magenta";
    public static final String MAROON = "maroon";
    public static final String MEDIUM_AQUAMARINE = "mediumaquamarine";
    public static final String MEDIUM_BLUE = "mediumblue";
    public static final String MEDIUM_ORCHID = "mediumorchid";
    public static final String MEDIUM_PURPLE = "mediumpurple";
    public static final String MEDIUM_SEA_GREEN = "mediumseagreen";
    public static final String MEDIUM_SLATE_BLUE = "mediumslateblue";
    public static final String MEDIUM_SPRING_GREEN = "mediumspringgreen";
    public static final String MEDIUM_TURQUOISE = "mediumturquoise";
    public static final String MEDIUM_VIOLET_RED = "mediumvioletred";
    public static final String MIDNIGHT_BLUE = "midnightblue";
    public static final String MINT_CREAM = "mintcream";
    public static final String MISTY_ROSE = "mistyrose";
    public static final String MOCCASIN = "moccasin";
    public static final String NAVAJO_WHITE = "navajowhite";
    public static final String NAVY = "navy";
    public static final String OLD_LACE = "oldlace";
    public static final String OLIVE = "olive";
    public static final String OLIVE_DRAB = "olivedrab";
    public static final String ORANGE = "orange";
    public static final String ORANGE_RED = "orangered";
    public static final String ORCHID = "orchid";
    public static final String PALE_GOLDEN_ROD = "palegoldenrod";
    public static final String PALE_GREEN = "palegreen";
    public static final String PALE_TURQUOISE = "paleturquoise";
    public static final String PALE_VIOLET_RED = "palevioletred";
    public static final String PAPAYA_WHIP = "papayawhip";
    public static final String PEACH_PUFF = "peachpuff";
    public static final String PERU = "peru";
    public static final String PINK = "pink";
    public static final String PLUM = "plum";
    public static final String POWDER_BLUE = "powderblue";
    public static final String PURPLE = "purple";
    public static final String RED = "red";
    public static final String ROSY_BROWN = "rosybrown";
    public static final String ROYAL_BLUE = "royalblue";
    public static final String SADDLE_BROWN = "saddlebrown";
    public static final String SALMON = "salmon";
    public static final String SANDY_BROWN = "sandybrown";
    public static final String SEA_GREEN = "seagreen";
    public static final String SEA_SHELL = "seashell";
    public static final String SIENNA = "sienna";
    public static final String SILVER = "silver";
    public static final String SKY_BLUE = "skyblue";
    public static final String SLATE_BLUE = "slateblue";
    public static final String SLATE_GRAY = "slategray";
    public static final String SLATE_GREY = "slategrey";
    public static final String SNOW = "snow";
    public static final String SPRING_GREEN = "springgreen";
    public static final String STEEL_BLUE = "steelblue";
    public static final String TAN = "tan";
    public static final String TEAL = "teal";
    public static final String THISTLE = "thistle";
    public static final String TOMATO = "tomato";
    public static final String TURQUOISE = "turquoise";
    public static final String VIOLET = "violet";
    public static final String WHEAT = "wheat";
    public static final String WHITE = "white";
    public static final String WHITE_SMOKE = "whitesmoke";
    public static final String YELLOW = "yellow";
    public static final String YELLOW_GREEN = "yellowgreen";

    static {
        // A plain HashMap is enough because no code writes to it after this block. Several keys
        // share a value: each gray/grey pair, AQUA and CYAN (0x00FFFF), and FUCHSIA and MAGENTA
        // (0xFF00FF), so a value does not identify a single name and the table cannot simply be
        // inverted.
        CACHE = new HashMap<>();
        CACHE.put(ALICE_BLUE, 0xF0F8FF);
        CACHE.put(ANTIQUE_WHITE, 0xFAEBD7);
        CACHE.put(AQUA, 0x00FFFF);
        CACHE.put(AQUAMARINE, 0x7FFFD4);
        CACHE.put(AZURE, 0xF0FFFF);
        CACHE.put(BEIGE, 0xF5F5DC);
        CACHE.put(BISQUE, 0xFFE4C4);
        CACHE.put(BLACK, 0x000000);
        CACHE.put(BLANCHED_ALMOND, 0xFFEBCD);
        CACHE.put(BLUE, 0x0000FF);
        CACHE.put(BLUE_VIOLET, 0x8A2BE2);
        CACHE.put(BROWN, 0xA52A2A);
        CACHE.put(BURLY_WOOD, 0xDEB887);
        CACHE.put(CADET_BLUE, 0x5F9EA0);
        CACHE.put(CHARTREUSE, 0x7FFF00);
        CACHE.put(CHOCOLATE, 0xD2691E);
        CACHE.put(CORAL, 0xFF7F50);
        CACHE.put(CORNFLOWER_BLUE, 0x6495ED);
        CACHE.put(CORNSILK, 0xFFF8DC);
        CACHE.put(CRIMSON, 0xDC143C);
        CACHE.put(CYAN, 0x00FFFF);
        CACHE.put(DARK_BLUE, 0x00008B);
        CACHE.put(DARK_CYAN, 0x008B8B);
        CACHE.put(DARK_GOLDEN_ROD, 0xB8860B);
        CACHE.put(DARK_GRAY, 0xA9A9A9);
        CACHE.put(DARK_GREY, 0xA9A9A9);
        CACHE.put(DARK_GREEN, 0x006400);
        CACHE.put(DARK_KHAKI, 0xBDB76B);
        CACHE.put(DARK_MAGENTA, 0x8B008B);
        CACHE.put(DARK_OLIVE_GREEN, 0x556B2F);
        CACHE.put(DARK_ORANGE, 0xFF8C00);
        CACHE.put(DARK_ORCHID, 0x9932CC);
        CACHE.put(DARK_RED, 0x8B0000);
        CACHE.put(DARK_SALMON, 0xE9967A);
        CACHE.put(DARK_SEA_GREEN, 0x8FBC8F);
        CACHE.put(DARK_SLATE_BLUE, 0x483D8B);
        CACHE.put(DARK_SLATE_GRAY, 0x2F4F4F);
        CACHE.put(DARK_SLATE_GREY, 0x2F4F4F);
        CACHE.put(DARK_TURQUOISE, 0x00CED1);
        CACHE.put(DARK_VIOLET, 0x9400D3);
        CACHE.put(DEEP_PINK, 0xFF1493);
        CACHE.put(DEEP_SKY_BLUE, 0x00BFFF);
        CACHE.put(DIM_GRAY, 0x696969);
        CACHE.put(DIM_GREY, 0x696969);
        CACHE.put(DODGER_BLUE, 0x1E90FF);
        CACHE.put(FIRE_BRICK, 0xB22222);
        CACHE.put(FLORAL_WHITE, 0xFFFAF0);
        CACHE.put(FOREST_GREEN, 0x228B22);
        CACHE.put(FUCHSIA, 0xFF00FF);
        CACHE.put(GAINSBORO, 0xDCDCDC);
        CACHE.put(GHOST_WHITE, 0xF8F8FF);
        CACHE.put(GOLD, 0xFFD700);
        CACHE.put(GOLDEN_ROD, 0xDAA520);
        CACHE.put(GRAY, 0x808080);
        CACHE.put(GREY, 0x808080);
        CACHE.put(GREEN, 0x008000);
        CACHE.put(GREEN_YELLOW, 0xADFF2F);
        CACHE.put(HONEY_DEW, 0xF0FFF0);
        CACHE.put(HOT_PINK, 0xFF69B4);
        CACHE.put(INDIAN_RED, 0xCD5C5C);
        CACHE.put(INDIGO, 0x4B0082);
        CACHE.put(IVORY, 0xFFFFF0);
        CACHE.put(KHAKI, 0xF0E68C);
        CACHE.put(LAVENDER, 0xE6E6FA);
        CACHE.put(LAVENDER_BLUSH, 0xFFF0F5);
        CACHE.put(LAWN_GREEN, 0x7CFC00);
        CACHE.put(LEMON_CHIFFON, 0xFFFACD);
        CACHE.put(LIGHT_BLUE, 0xADD8E6);
        CACHE.put(LIGHT_CORAL, 0xF08080);
        CACHE.put(LIGHT_CYAN, 0xE0FFFF);
        CACHE.put(LIGHT_GOLDEN_ROD_YELLOW, 0xFAFAD2);
        CACHE.put(LIGHT_GRAY, 0xD3D3D3);
        CACHE.put(LIGHT_GREY, 0xD3D3D3);
        CACHE.put(LIGHT_GREEN, 0x90EE90);
        CACHE.put(LIGHT_PINK, 0xFFB6C1);
        CACHE.put(LIGHT_SALMON, 0xFFA07A);
        CACHE.put(LIGHT_SEA_GREEN, 0x20B2AA);
        CACHE.put(LIGHT_SKY_BLUE, 0x87CEFA);
        CACHE.put(LIGHT_SLATE_GRAY, 0x778899);
        CACHE.put(LIGHT_SLATE_GREY, 0x778899);
        CACHE.put(LIGHT_STEEL_BLUE, 0xB0C4DE);
        CACHE.put(LIGHT_YELLOW, 0xFFFFE0);
        CACHE.put(LIME, 0x00FF00);
        CACHE.put(LIME_GREEN, 0x32CD32);
        CACHE.put(LINEN, 0xFAF0E6);
        CACHE.put(MAGENTA, 0xFF00FF);
        CACHE.put(MAROON, 0x800000);
        CACHE.put(MEDIUM_AQUAMARINE, 0x66CDAA);
        CACHE.put(MEDIUM_BLUE, 0x0000CD);
        CACHE.put(MEDIUM_ORCHID, 0xBA55D3);
        CACHE.put(MEDIUM_PURPLE, 0x9370D8);
        CACHE.put(MEDIUM_SEA_GREEN, 0x3CB371);
        CACHE.put(MEDIUM_SLATE_BLUE, 0x7B68EE);
        CACHE.put(MEDIUM_SPRING_GREEN, 0x00FA9A);
        CACHE.put(MEDIUM_TURQUOISE, 0x48D1CC);
        CACHE.put(MEDIUM_VIOLET_RED, 0xC71585);
        CACHE.put(MIDNIGHT_BLUE, 0x191970);
        CACHE.put(MINT_CREAM, 0xF5FFFA);
        CACHE.put(MISTY_ROSE, 0xFFE4E1);
        CACHE.put(MOCCASIN, 0xFFE4B5);
        CACHE.put(NAVAJO_WHITE, 0xFFDEAD);
        CACHE.put(NAVY, 0x000080);
        CACHE.put(OLD_LACE, 0xFDF5E6);
        CACHE.put(OLIVE, 0x808000);
        CACHE.put(OLIVE_DRAB, 0x6B8E23);
        CACHE.put(ORANGE, 0xFFA500);
        CACHE.put(ORANGE_RED, 0xFF4500);
        CACHE.put(ORCHID, 0xDA70D6);
        CACHE.put(PALE_GOLDEN_ROD, 0xEEE8AA);
        CACHE.put(PALE_GREEN, 0x98FB98);
        CACHE.put(PALE_TURQUOISE, 0xAFEEEE);
        CACHE.put(PALE_VIOLET_RED, 0xD87093);
        CACHE.put(PAPAYA_WHIP, 0xFFEFD5);
        CACHE.put(PEACH_PUFF, 0xFFDAB9);
        CACHE.put(PERU, 0xCD853F);
        CACHE.put(PINK, 0xFFC0CB);
        CACHE.put(PLUM, 0xDDA0DD);
        CACHE.put(POWDER_BLUE, 0xB0E0E6);
        CACHE.put(PURPLE, 0x800080);
        CACHE.put(RED, 0xFF0000);
        CACHE.put(ROSY_BROWN, 0xBC8F8F);
        CACHE.put(ROYAL_BLUE, 0x4169E1);
        CACHE.put(SADDLE_BROWN, 0x8B4513);
        CACHE.put(SALMON, 0xFA8072);
        CACHE.put(SANDY_BROWN, 0xF4A460);
        CACHE.put(SEA_GREEN, 0x2E8B57);
        CACHE.put(SEA_SHELL, 0xFFF5EE);
        CACHE.put(SIENNA, 0xA0522D);
        CACHE.put(SILVER, 0xC0C0C0);
        CACHE.put(SKY_BLUE, 0x87CEEB);
        CACHE.put(SLATE_BLUE, 0x6A5ACD);
        CACHE.put(SLATE_GRAY, 0x708090);
        CACHE.put(SLATE_GREY, 0x708090);
        CACHE.put(SNOW, 0xFFFAFA);
        CACHE.put(SPRING_GREEN, 0x00FF7F);
        CACHE.put(STEEL_BLUE, 0x4682B4);
        CACHE.put(TAN, 0xD2B48C);
        CACHE.put(TEAL, 0x008080);
        CACHE.put(THISTLE, 0xD8BFD8);
        CACHE.put(TOMATO, 0xFF6347);
        CACHE.put(TURQUOISE, 0x40E0D0);
        CACHE.put(VIOLET, 0xEE82EE);
        CACHE.put(WHEAT, 0xF5DEB3);
        CACHE.put(WHITE, 0xFFFFFF);
        CACHE.put(WHITE_SMOKE, 0xF5F5F5);
        CACHE.put(YELLOW, 0xFFFF00);
        CACHE.put(YELLOW_GREEN, 0x9ACD32);
    }

    /**
     * Private and empty so the class is used only through its static members; together with final,
     * this means it is never instantiated or subclassed.
     */
    private WebColor () {
    }

    /**
     * Returns a {@code Color} object based on a color name or hex value. For
     * example, "aliceblue" or "#F0F8FF".
     * @param html HTML color name or hex value
     * @return Returns a {@code Color} object
     * @throws IllegalArgumentException If parameter is not a color name or in
     * valid hex format
     */
    public static Color get(final String html) throws IllegalArgumentException {
        // html must be non-null and non-empty: charAt(0) runs before any other check, so null or
        // "" fails here with a runtime exception from String rather than with the
        // IllegalArgumentException below. A leading '#' selects hex parsing; anything else is
        // treated as a name.
        if (html.charAt(0) == '#') {
            Color retVal = null;
            try {
                // Replacing '#' with "0x" makes Color.decode, which parses through Integer.decode,
                // read the rest as hexadecimal. For example "#F0F8FF" becomes "0xF0F8FF", i.e.
                // 15792383, giving red 240, green 248, blue 255 with full alpha. Length is not
                // checked: "#FFF" is read as 0x000FFF, and a bare "#" gives just "0x", which fails
                // to parse.
                retVal = Color.decode("0x" + html.substring(1));
            } catch (NumberFormatException ne) {
                // Parse failures such as non-hex digits or a value too large for an int are
                // rethrown as IllegalArgumentException with the NumberFormatException kept as the
                // cause, so callers only need to catch one exception type for both branches.
                throw new IllegalArgumentException(
                        html + ILLEGAL_ARGUMENT_SUFFIX, ne);
            }
            return retVal;
        }
        // Lowercasing lets any capitalisation match, so "AliceBlue" finds the "aliceblue" entry.
        // Surrounding whitespace is not trimmed, so " red" misses the table and is rejected.
        final Integer iValue = CACHE.get(html.toLowerCase());
        // A missing key means an unknown name. No hex fallback is tried for input without '#', so
        // "F0F8FF" is rejected here even though "#F0F8FF" is accepted.
        if (iValue == null) {
            throw new IllegalArgumentException(
                    html + ILLEGAL_ARGUMENT_SUFFIX);
        }
        // The Color(int) constructor takes the low 24 bits as RGB and sets alpha to 255, so table
        // values map directly; for example 0xFF6347 for "tomato" gives red 255, green 99, blue 71.
        // A new Color is built on every call, so callers get a separate object each time.
        return new Color(iValue);
    }

    /**
     * Returns a HTML hex color code based on a <code>Color</code> parameter.
     * @param color {@code Color} parameter
     * @return HTML hex color code
     */
    public static String get(final Color color) {
        // This is the reverse of the hex branch of get(String), but it never produces a colour
        // name: a colour equal to a table entry still comes back as hex digits. A null color fails
        // with a NullPointerException at getRGB.
        StringBuilder retVal = new StringBuilder();
        // getRGB packs alpha into the top byte; an opaque Color(240, 248, 255) is 0xFFF0F8FF.
        // Masking with 0xFFFFFF drops that byte to 0xF0F8FF, which formats as "#f0f8ff". Alpha is
        // therefore lost, and passing "#F0F8FF" through both get methods returns the lowercase
        // form.
        retVal.append("#");
        // zero-padded to six digits so the result is always #RRGGBB
        retVal.append(String.format("%06x", color.getRGB() & 0xFFFFFF));
        // The result is always seven characters, '#' followed by six lowercase hex digits, which
        // get(String) accepts back and decodes to the same RGB with full alpha.
        return retVal.toString();
    }
}
