package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

/**
 * A character offered by the symbol chooser: its code point and the font family it is shown and
 * inserted in. Two symbols are equal when both agree.
 */
public final class Symbol {

    private final int character;
    private final String fontFamily;

    public Symbol(int character, String fontFamily) {
        this.character = character;
        this.fontFamily = fontFamily;
    }

    /** The Unicode code point. */
    public int getCharacter() {
        return character;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    /** The text of one code point. */
    public static String newString(int codePoint) {
        // Code points above 0xFFFF give two chars, a surrogate pair.
        return new String(Character.toChars(codePoint));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Symbol && ((Symbol) o).character == character
                && ((Symbol) o).fontFamily.equals(fontFamily);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal symbols hash alike.
        return character * 31 + fontFamily.hashCode();
    }

    /** The Unicode name of the character, e.g. "GREEK SMALL LETTER ALPHA". */
    @Override
    public String toString() {
        String name = Character.getName(character);
        // Character.getName returns null for unassigned code points; the character itself is shown
        // then.
        return name != null ? name : newString(character);
    }
}
