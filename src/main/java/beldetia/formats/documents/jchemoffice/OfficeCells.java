package beldetia.formats.documents.jchemoffice;

import java.awt.Font;

/**
 * What Word and PowerPoint cells share: the text of a cell and the parts of its alignment.
 */
final class OfficeCells {

    private OfficeCells() {
    }

    /** The text of a text cell; empty for no value. */
    static String text(ICellData data) {
        Object v = data.getValue();
        return v == null ? "" : v.toString();
    }

    /** "Left", "Center" or "Right" of an alignment; "Left" for the default. */
    static String horizontal(FontAlignment a) {
        // A null alignment becomes the empty name, which has none of the suffixes, so it gives
        // "Left".
        String n = a == null ? "" : a.name();
        // Only the end of the name counts, so whatever vertical part comes first is ignored.
        return n.endsWith("Center") ? "Center" : n.endsWith("Right") ? "Right" : "Left";
    }

    /** "Top", "Middle" or "Bottom" of an alignment; "Top" for the default. */
    static String vertical(FontAlignment a) {
        String n = a == null ? "" : a.name();
        // Only the start of the name counts; a null or empty name gives "Top".
        return n.startsWith("Middle") ? "Middle" : n.startsWith("Bottom") ? "Bottom" : "Top";
    }

    static Font font(ICellFormat f) {
        // Falls back to the default font and style when the format sets none, so callers never get
        // null.
        return f.getFont() != null ? f.getFont() : CellFormat.DEFAULT_FONT;
    }

    static FontStyle style(ICellFormat f) {
        return f.getStyle() != null ? f.getStyle() : FontStyle.Default;
    }
}
