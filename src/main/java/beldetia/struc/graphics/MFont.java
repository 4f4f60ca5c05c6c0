package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;

/**
 * Font description of graphical text: family, style (the {@link Font} style bits) and a size that
 * may be fractional.
 */
public class MFont implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Size used when a font description has none. */
    public static final double DEFAULT_SIZE = 10.0;

    private final String family;
    private final int style;
    private final double size;
    /**
     * Transient, so after deserialization getAWTFont rebuilds it on first use.
     */
    private transient Font awtFont;

    /**
     * Creates a font from a description in the form of {@link Font#decode(String)}, for example
     * "SansSerif-BOLD-12" or "Serif-italic-10.5".
     * @param spec the description
     */
    public MFont(String spec) {
        String fam = spec.trim();
        int st = Font.PLAIN;
        double sz = DEFAULT_SIZE;
        // Both '-' and ' ' act as separators, and the last one counts.
        int sep = lastSeparator(fam);
        // The size is read from the end first, then the style before it. "Serif-italic-10.5" gives
        // family Serif, ITALIC and 10.5; without a numeric last part the size stays DEFAULT_SIZE.
        if (sep >= 0 && isNumber(fam.substring(sep + 1))) {
            sz = Double.parseDouble(fam.substring(sep + 1));
            fam = fam.substring(0, sep);
            sep = lastSeparator(fam);
        }
        if (sep >= 0) {
            int s = parseStyle(fam.substring(sep + 1));
            // An unknown style word stays in the family, so "Sans Serif" keeps the family "Sans
            // Serif".
            if (s >= 0) {
                st = s;
                fam = fam.substring(0, sep);
            }
        }
        this.family = fam;
        this.style = st;
        this.size = sz;
    }

    /**
     * @param family font family
     * @param style style bits of {@link Font}
     * @param size point size
     */
    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    public String getFamily() {
        return family;
    }

    public int getStyle() {
        return style;
    }

    public double getSizeDouble() {
        return size;
    }

    public boolean isBold() {
        return (style & Font.BOLD) != 0;
    }

    public boolean isItalic() {
        return (style & Font.ITALIC) != 0;
    }

    /**
     * Returns the AWT font of this description.
     */
    public Font getAWTFont() {
        if (awtFont == null) {
            // The font is made at size 1 and then derived, because the Font constructor takes only
            // an integer size, while deriveFont keeps fractions such as 10.5.
            awtFont = new Font(family, style, 1).deriveFont((float) size);
        }
        return awtFont;
    }

    /**
     * Returns the AWT font with the size multiplied by <code>scale</code>.
     */
    public Font getScaledAWTFont(float scale) {
        // Example: size 10 with scale 1.5 gives 15.
        return getAWTFont().deriveFont((float) (size * scale));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MFont)) {
            return false;
        }
        MFont f = (MFont) o;
        // Sizes compare exactly, and hashCode uses the same three fields.
        return f.style == style && f.size == size && family.equals(f.family);
    }

    @Override
    public int hashCode() {
        return family.hashCode() * 31 + style * 7 + Double.hashCode(size);
    }

    /**
     * Returns the description in the form read by {@link #MFont(String)}.
     */
    @Override
    public String toString() {
        // Any style value other than these exact combinations prints as PLAIN.
        String st = style == (Font.BOLD | Font.ITALIC) ? "BOLDITALIC"
                : style == Font.BOLD ? "BOLD" : style == Font.ITALIC ? "ITALIC" : "PLAIN";
        // Whole sizes print without a fraction, so 12.0 gives "12" and 10.5 stays "10.5", and the
        // text parses back to the same size.
        String sz = size == Math.rint(size) ? String.valueOf((long) size) : String.valueOf(size);
        return family + "-" + st + "-" + sz;
    }

    private static int lastSeparator(String s) {
        return Math.max(s.lastIndexOf('-'), s.lastIndexOf(' '));
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int parseStyle(String s) {
        // The comparison ignores case; -1 marks a word that is not a style.
        switch (s.toLowerCase()) {
            case "plain":
                return Font.PLAIN;
            case "bold":
                return Font.BOLD;
            case "italic":
                return Font.ITALIC;
            case "bolditalic":
                return Font.BOLD | Font.ITALIC;
            default:
                return -1;
        }
    }
}
