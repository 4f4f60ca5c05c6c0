package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The inline editor of an atom label laid over the atom on the canvas. Saving writes the edited
 * text back to the atom: an element symbol becomes the atom's element, any other text its alias
 * with the formatting kept in short TeX markup.
 */
public class LabelEditorWidget extends JPanel {

    private static final long serialVersionUID = 1L;

    private final LabelEditorContext context;

    public LabelEditorWidget(LabelEditorContext context) {
        super(new BorderLayout());
        this.context = context;
        LabelEditorComponent editor = new LabelEditorComponent(context);
        setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
        add(editor, BorderLayout.CENTER);
        Dimension d = editor.getPreferredSize();
        // The editor's preferred size plus 24 pixels in width and 4 in height, at least 48 wide; a
        // 10×16 editor gets 48×20.
        d = new Dimension(Math.max(d.width + 24, 48), d.height + 4);
        Point p = context.getAtomLocation();
        // Centred on the atom's pixel on the canvas.
        setBounds(p.x - d.width / 2, p.y - d.height / 2, d.width, d.height);
    }

    /**
     * Writes the label to the atom.
     *
     * @return false (and the atom unchanged) for an empty label, true otherwise
     */
    public boolean save() {
        StyledDocument doc = context.getDocument();
        String plain;
        try {
            // Surrounding whitespace is ignored, both for the empty check and for the stored alias
            // and element lookup.
            plain = doc.getText(0, doc.getLength()).trim();
        } catch (BadLocationException e) {
            // The range is the whole document, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        if (plain.isEmpty()) {
            return false;
        }
        MolAtom atom = context.getAtom();
        String key = NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString();
        // A positive atomic number means the trimmed text names an element; 0 means it does not.
        int atno = elementOf(plain);
        if (atno > 0) {
            atom.setAtno(atno);
            // The alias and stored formatting are cleared, so the atom shows its plain symbol
            // again.
            atom.setAliasstr(null);
            atom.removeProperty(key);
        } else {
            atom.setAliasstr(plain);
            // The alias holds the plain text and the property holds the markup with styling; both
            // are written together.
            atom.putProperty(key, toMarkup(doc));
        }
        return true;
    }

    private static int elementOf(String s) {
        try {
            return PeriodicSystem.findAtomicNumber(s);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** @return the document as short TeX markup: bold, italic, subscript and superscript runs in braces */
    static String toMarkup(StyledDocument doc) {
        StringBuilder sb = new StringBuilder();
        ElementIterator it = new ElementIterator(doc);
        for (Element e = it.first(); e != null; e = it.next()) {
            if (!e.isLeaf()) {
                continue;
            }
            String text;
            try {
                // The last leaf reaches one past the document length, because of the implicit
                // final newline; clamping keeps getText in range.
                int end = Math.min(e.getEndOffset(), doc.getLength());
                text = doc.getText(e.getStartOffset(), Math.max(0, end - e.getStartOffset()));
            } catch (BadLocationException ex) {
                throw new IllegalStateException(ex);
            }
            if (text.isEmpty()) {
                continue;
            }
            // Escaping comes first so that the wrappers added below are not escaped.
            String run = AbstractTeXDocument.escape(text);
            AttributeSet a = e.getAttributes();
            // Subscript wins over superscript. Nesting runs script innermost, then italic, then
            // bold: a bold italic subscript "2" gives \b{\i{_{2}}}.
            if (StyleConstants.isSubscript(a)) {
                run = "_{" + run + "}";
            } else if (StyleConstants.isSuperscript(a)) {
                run = "^{" + run + "}";
            }
            if (StyleConstants.isItalic(a)) {
                run = "\\i{" + run + "}";
            }
            if (StyleConstants.isBold(a)) {
                run = "\\b{" + run + "}";
            }
            sb.append(run);
        }
        return sb.toString();
    }
}
