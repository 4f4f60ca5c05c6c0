/*
 * Describes the font and alignment settings a table cell can carry, as an interface with two
 * nested enums. FontStyle folds an AWT font's bold and italic bits plus a separate underline flag
 * into one of eight constants, and can also be looked up by ordinal. FontAlignment pairs each
 * alignment with a fixed integer code and looks a constant up again by that code, so both enums
 * can be stored as plain ints and restored.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper;

import java.awt.Font;

/**
 * Extra font information that can be set to a cell
 */
public interface CellFont {

    /**
     * Underlining comes as a separate flag because an AWT Font's style bits carry only bold and
     * italic.
     */
    public void setFontFrom(Font f, boolean isUnderLined);

    public String getFontFamily();

    public void setFontFamily(String fontFamily);

    public int getFontSize();

    public void setFontSize(int size);

    public FontStyle getFontStyle();

    public void setFontStyle(FontStyle style);

    /**
     * Text alignment within the cell.
     *
     * @see FontAlignment
     */
    public FontAlignment getAlignment();

    public void setAlignment(FontAlignment fa);

    public enum FontStyle {
        DEFAULT, BOLD, ITALIC, BOLD_ITALIC, UNDERLINE, BOLD_UNDERLINE,
        ITALIC_UNDERLINE, BOLD_ITALIC_UNDERLINE;

        /**
         * Tests bold first, then italic, then applies the underline flag to pick one of the eight
         * constants. For example, a Font with style BOLD|ITALIC and isUnderLined false gives
         * BOLD_ITALIC, while a PLAIN font with isUnderLined true gives UNDERLINE.
         */
        public static FontStyle fromJavaFont(Font f, boolean isUnderLined) {
            int javaStyle = f.getStyle();
            if ((javaStyle & Font.BOLD) == Font.BOLD) {
                if ((javaStyle & Font.ITALIC) == Font.ITALIC) {
                    if (isUnderLined) {
                        return FontStyle.BOLD_ITALIC_UNDERLINE;
                    } else {
                        return FontStyle.BOLD_ITALIC;
                    }
                } else {
                    if (isUnderLined) {
                        return FontStyle.BOLD_UNDERLINE;
                    } else {
                        return FontStyle.BOLD;
                    }
                }
            } else if ((javaStyle & Font.ITALIC) == Font.ITALIC) {
                if (isUnderLined) {
                    return FontStyle.ITALIC_UNDERLINE;
                } else {
                    return FontStyle.ITALIC;
                }
            } else {
                if (isUnderLined) {
                    return FontStyle.UNDERLINE;
                } else {
                    return FontStyle.DEFAULT;
                }
            }
        }

        /**
         * Linear search by declaration order. Any ordinal outside 0 to 7, such as -1 or 8, falls
         * back to DEFAULT rather than throwing. Reordering the constants changes which constant a
         * stored ordinal decodes to.
         */
        public static FontStyle valueOf(int ordinal) {
            for (FontStyle s : FontStyle.values()) {
                if (s.ordinal() == ordinal) {
                    return s;
                }
            }
            return FontStyle.DEFAULT;
        }

        /**
         * True for exactly the four constants whose names include UNDERLINE.
         */
        public boolean isUnderLined() {
            return (this.equals(FontStyle.UNDERLINE) || this.equals(FontStyle.ITALIC_UNDERLINE) || this.equals(FontStyle.BOLD_UNDERLINE) || this.equals(FontStyle.BOLD_ITALIC_UNDERLINE));
        }
    }

    /**
     * Cell text alignment.
     */
    public enum FontAlignment {

        /**
         * Each constant's code is what getValue returns and what valueOf(int) matches against.
         * Changing a code changes which constant a stored value decodes to.
         */
        DEFAULT(0), TOPLEFT(9), TOPCENTER(17), TOPRIGHT(33), MIDDLELEFT(10), MIDDLECENTER(18), MIDDLERIGHT(34), BOTTOMLEFT(12), BOTTOMCENTER(20), BOTTOMRIGHT(36);
        private int value = 0;
        private FontAlignment(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the first constant whose code equals value. An unlisted code, such as 1, yields
         * DEFAULT. This int overload sits beside the enum's built-in valueOf(String).
         */
        public static FontAlignment valueOf(int value) {
            for (FontAlignment a : FontAlignment.values()) {
                if (a.getValue() == value) {
                    return a;
                }
            }
            return FontAlignment.DEFAULT;
        }
    };
}
