package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Font;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Applies font settings to a label document.
 */
public class StyleDocumentUtils {

    /**
     * Gives every run of the document the family and size of the label font; subscript and
     * superscript runs get the small font's size.
     */
    public static void setStyle(FontSettings fontSettings, StyledDocument document) {
        Font font = fontSettings.getFont();
        // Sizes are rounded to whole points and kept at least 1, so a size of 0.4 still gives 1.
        int normal = Math.max(1, Math.round(font.getSize2D()));
        int small = Math.max(1, Math.round(fontSettings.getSmallFont().getSize2D()));
        ElementIterator it = new ElementIterator(document);
        for (Element e = it.first(); e != null; e = it.next()) {
            // Only leaves hold text runs. Applying attributes to a branch would spread them over
            // all its children.
            if (!e.isLeaf()) {
                continue;
            }
            MutableAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setFontFamily(a, font.getFamily());
            boolean script = StyleConstants.isSubscript(e.getAttributes())
                    || StyleConstants.isSuperscript(e.getAttributes());
            StyleConstants.setFontSize(a, script ? small : normal);
            // Bold and italic are only switched on, never off, and attributes are merged rather
            // than replaced, so emphasis already in a run stays.
            if (font.isBold()) {
                StyleConstants.setBold(a, true);
            }
            if (font.isItalic()) {
                StyleConstants.setItalic(a, true);
            }
            int start = e.getStartOffset();
            // The last leaf ends one past the document length, at the implied final newline, so
            // the end is clamped. Runs that end up empty are skipped.
            int end = Math.min(e.getEndOffset(), document.getLength());
            if (end > start) {
                document.setCharacterAttributes(start, end - start, a, false);
            }
        }
    }
}
