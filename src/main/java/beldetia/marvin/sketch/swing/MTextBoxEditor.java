package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Font;

/**
 * The text box editor the sketch panel loads by name ("sketch.swing.MTextBoxEditor"): keeps the
 * cursor of the focused text box and switches bold and italic type on its text.
 */
public class MTextBoxEditor implements TextEditor {

    private SketchPanel panel;
    private MTextBox box;

    public void init(SketchPanel panel) {
        this.panel = panel;
    }

    public void setMObject(MObject o) {
        // Any other kind of object leaves the editor without a box, so every method below does
        // nothing and the style reads as plain.
        box = o instanceof MTextBox ? (MTextBox) o : null;
    }

    /** Puts the cursor at the end of the text if the box has none yet. */
    public void beginEditing() {
        // A negative position means the box has no cursor yet; the text length puts it after the
        // last character.
        if (box != null && box.getCursorPos() < 0) {
            box.setCursorPos(box.getTextDocument().length(), false);
        }
    }

    /** Drops the selection of the box that was edited. */
    public void endEditing() {
        if (box != null) {
            // Setting the cursor to its own position without extending keeps it in place and drops
            // the selection.
            box.setCursorPos(box.getCursorPos(), false);
        }
    }

    public void update() {
        if (panel != null) {
            panel.repaint();
        }
    }

    public boolean isBoldFont() {
        return (currentStyle() & Font.BOLD) != 0;
    }

    public void setBoldFont(boolean bold) {
        changeStyle(Font.BOLD, bold);
    }

    public boolean isItalicFont() {
        return (currentStyle() & Font.ITALIC) != 0;
    }

    public void setItalicFont(boolean italic) {
        changeStyle(Font.ITALIC, italic);
    }

    private int currentStyle() {
        if (box == null) {
            return Font.PLAIN;
        }
        MTextAttributes a = box.getTextAttributesAtCursor();
        // When the attributes at the cursor carry no base font, the document's default font gives
        // the style.
        MFont f = a != null && a.getBaseFont() != null ? a.getBaseFont() : box.getTextDocument().getDefaultFont();
        return f.getStyle();
    }

    /** Sets or clears a style bit on the selected text, or on all of it without a selection. */
    private void changeStyle(int bit, boolean on) {
        if (box == null) {
            return;
        }
        MTextDocument doc = box.getTextDocument();
        // Without a selection the whole text, from 0 to its length, is restyled.
        int from = 0;
        int to = doc.length();
        boolean selected = box.hasSelection();
        int cursor = box.getCursorPos();
        if (selected) {
            from = position(box.getSelectionStartRow(), box.getSelectionStartColumn());
            to = position(box.getSelectionEndRow(), box.getSelectionEndColumn());
        }
        // An empty text or a zero-width selection leaves nothing to change.
        if (from >= to) {
            return;
        }
        // The range is copied, removed and reinserted section by section, so each run keeps its
        // own attributes with only the style bit changed.
        MTextDocument part = doc.subDocument(from, to);
        doc.remove(from, to);
        int p = from;
        for (int k = 0; k < part.getSectionCount(); k++) {
            MTextDocument.Section sec = part.getSection(k);
            String s = sec.getString();
            doc.insert(p, s, restyle(sec.getAttributes(), doc.getDefaultFont(), bit, on));
            p += s.length();
        }
        // The line layout no longer matches the text after the remove and insert.
        box.clearLines();
        if (selected) {
            // The anchor goes to the end opposite the cursor, so extending to the cursor brings
            // back the same range with the same direction.
            int anchor = cursor == from ? to : from;
            box.setCursorPos(anchor, false);
            box.setCursorPos(cursor, true);
        } else {
            box.setCursorPos(cursor, false);
        }
        if (panel != null) {
            panel.getEditor().setDocumentEdited();
        }
    }

    private int position(int row, int column) {
        // The column counts from the start of its row, and a row past the last line counts from 0.
        // For example, a row starting at 12 with column 3 gives 15.
        return (row < box.getLineCount() ? box.getLine(row).getStartPos() : 0) + column;
    }

    private static MTextAttributes restyle(MTextAttributes a, MFont deffont, int bit, boolean on) {
        // Null attributes are treated as the default attributes.
        MTextAttributes b = a != null ? a : MTextAttributes.DEFAULT;
        MFont f = b.getBaseFont() != null ? b.getBaseFont() : deffont;
        // For example, PLAIN with BOLD switched on gives BOLD, and BOLD|ITALIC with BOLD switched
        // off gives ITALIC.
        int style = on ? (f.getStyle() | bit) : (f.getStyle() & ~bit);
        MFont nf = new MFont(f.getFamily(), style, f.getSizeDouble());
        // Only the font is replaced; every other attribute is carried over unchanged.
        return new MTextAttributes(b.getSet(), b.getSubLevel(), b.getForeground(), nf, b.getScale(),
                b.getDx(), b.getDy());
    }
}
