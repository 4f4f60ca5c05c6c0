package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Where a label extends from its atom: centred on the attachment symbol, to the left of it
 * ({@code H3C}) or to the right of it ({@code CH3}).
 */
public enum LabelPosition {
    CENTER, LEFT, RIGHT;

    /**
     * Marks the attachment symbol in the document as the label's centre: its first occurrence for
     * CENTER and RIGHT, its last one for LEFT; the whole text when the symbol is empty or absent.
     */
    public void markDocument(StyledDocument document, String attachment) {
        try {
            String text = document.getText(0, document.getLength());
            int index = -1;
            if (attachment != null && !attachment.isEmpty()) {
                // LEFT labels such as H3C end with the atom symbol, so the last occurrence is the
                // attachment. The other positions take the first.
                index = this == LEFT ? text.lastIndexOf(attachment) : text.indexOf(attachment);
            }
            int length = attachment == null ? 0 : attachment.length();
            // Without the symbol the whole text is marked, so the label centres on itself.
            if (index < 0) {
                index = 0;
                length = text.length();
            }
            document.setCharacterAttributes(index, length,
                    TexGraphicsCenterDeltaCalculator.centerAttribute, false);
        } catch (BadLocationException e) {
            // The offsets come from the text just read, so this is raised as a state error rather
            // than declared.
            throw new IllegalStateException(e);
        }
    }
}
