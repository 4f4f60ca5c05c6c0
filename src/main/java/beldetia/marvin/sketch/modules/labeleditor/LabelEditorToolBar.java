package beldetia.marvin.sketch.modules.labeleditor;

import beldetia.marvin.paint.internal.texgraphics.LabelPosition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * The formatting toolbar of the atom label editor: bold, italic, subscript and superscript
 * switches, the symbol chooser, and the label alignment (how the label extends from its atom).
 * The switches follow the style at the caret of the label being edited. The toolbar sits in the
 * sketch panel's main panel, on the side where the user left it last time.
 */
public class LabelEditorToolBar extends JToolBar implements CaretListener, FocusListener {

    private static final long serialVersionUID = 1L;

    private final JPanel host;
    private final JToggleButton bold;
    private final JToggleButton italic;
    private final JToggleButton subscript;
    private final JToggleButton superscript;
    /**
     * The choices are every LabelPosition value, in declaration order.
     */
    private final JComboBox<LabelPosition> alignment = new JComboBox<LabelPosition>(LabelPosition.values());
    /**
     * This is the side used until savePosition records another one.
     */
    private String position = BorderLayout.NORTH;

    /**
     * @param host the panel the toolbar is shown in (a BorderLayout panel)
     * @param largeIcons whether to draw the buttons large
     */
    public LabelEditorToolBar(JPanel host, boolean largeIcons) {
        // The toolbar is not floatable, so it always stays inside the host panel, where
        // savePosition can find it.
        super("Label");
        this.host = host;
        setFloatable(false);
        bold = toggle(new StyledEditorKit.BoldAction(), "B", Font.BOLD, "Bold (Ctrl+B)");
        italic = toggle(new StyledEditorKit.ItalicAction(), "I", Font.ITALIC, "Italic (Ctrl+I)");
        // These carry no accelerators; the shortcuts appear only in the tooltips.
        subscript = toggle(new ScriptAction(true), "x\u2082", Font.PLAIN, "Subscript (Ctrl+7)");
        superscript = toggle(new ScriptAction(false), "x\u00b2", Font.PLAIN, "Superscript (Ctrl+Shift+7)");
        JButton symbols = new JButton(new SymbolsAction());
        symbols.setText("\u03a9");
        symbols.setToolTipText("Symbols");
        // The toolbar's buttons cannot take focus, so the label editor keeps the focus and the
        // caret, and the styled-text actions find that editor.
        symbols.setFocusable(false);
        add(symbols);
        addSeparator();
        add(new JLabel("Alignment "));
        alignment.setFocusable(false);
        // The combo box is capped at its preferred size so the toolbar layout does not stretch it
        // over the free space.
        alignment.setMaximumSize(alignment.getPreferredSize());
        add(alignment);
        // This must run after every button is added, because it resizes only the buttons already
        // on the toolbar.
        setUseLargeIcons(largeIcons);
    }

    private JToggleButton toggle(javax.swing.Action action, String text, int style, String tip) {
        JToggleButton b = new JToggleButton(action);
        b.setText(text);
        // The style is set here, and the later size change in setUseLargeIcons keeps it.
        b.setFont(b.getFont().deriveFont(style));
        b.setToolTipText(tip);
        b.setFocusable(false);
        add(b);
        return b;
    }

    public AbstractButton getBoldButton() {
        return bold;
    }

    public AbstractButton getItalicButton() {
        return italic;
    }

    public AbstractButton getSubscriptButton() {
        return subscript;
    }

    public AbstractButton getSuperscriptButton() {
        return superscript;
    }

    /** Draws the buttons large (more padding, bigger text) or small. */
    public void setUseLargeIcons(boolean large) {
        // Only buttons are affected; the label and the combo box keep their size.
        int pad = large ? 6 : 2;
        for (Component c : getComponents()) {
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).setMargin(new Insets(pad, pad, pad, pad));
                c.setFont(c.getFont().deriveFont(large ? 16f : 12f));
            }
        }
    }

    /** Shows the alignment an atom's label has. */
    public void setAtomLabelAlignment(LabelPosition p) {
        alignment.setSelectedItem(p);
    }

    /** Shows the default alignment (centred on the atom). */
    public void resetAtomLabelAlignment() {
        alignment.setSelectedItem(LabelPosition.CENTER);
    }

    /** The side of the host panel (a BorderLayout constraint) the toolbar is put on. */
    public Object getPosition() {
        return position;
    }

    /** Remembers on which side of the host the toolbar is now. */
    public void savePosition() {
        LayoutManager lm = host.getLayout();
        // The side is recorded only while the toolbar sits in the host's BorderLayout, and only
        // when its constraint is a String; otherwise the old side is kept.
        if (lm instanceof BorderLayout && getParent() == host) {
            Object c = ((BorderLayout) lm).getConstraints(this);
            if (c instanceof String) {
                position = (String) c;
            }
        }
    }

    /** Sets the switches after the style at a position of the label text. */
    public void initAtPos(StyledDocument doc, int pos) {
        // This reads the character before the position, because that style is what typing there
        // continues, so position 3 reads character 2, and position 0 is clamped to character 0.
        show(doc.getCharacterElement(Math.max(pos - 1, 0)).getAttributes());
    }

    public void caretUpdate(CaretEvent e) {
        // Caret moves in components without a styled document are ignored.
        if (e.getSource() instanceof JTextComponent
                && ((JTextComponent) e.getSource()).getDocument() instanceof StyledDocument) {
            initAtPos((StyledDocument) ((JTextComponent) e.getSource()).getDocument(), e.getDot());
        }
    }

    public void focusGained(FocusEvent e) {
        // Every child is enabled as well, because enabling the toolbar does not enable its
        // components.
        setEnabled(true);
        for (Component c : getComponents()) {
            c.setEnabled(true);
        }
    }

    public void focusLost(FocusEvent e) {
        // the switches stay usable: pressing one moves the focus to the toolbar
    }

    private void show(AttributeSet a) {
        bold.setSelected(StyleConstants.isBold(a));
        italic.setSelected(StyleConstants.isItalic(a));
        subscript.setSelected(StyleConstants.isSubscript(a));
        superscript.setSelected(StyleConstants.isSuperscript(a));
    }

    /** Switches subscript (or superscript) on the selection or for the text typed next. */
    private static class ScriptAction extends StyledEditorKit.StyledTextAction {

        private static final long serialVersionUID = 1L;
        private final boolean sub;

        ScriptAction(boolean sub) {
            super(sub ? "subscript" : "superscript");
            this.sub = sub;
        }

        public void actionPerformed(ActionEvent e) {
            JEditorPane editor = getEditor(e);
            if (editor == null) {
                return;
            }
            // The toggle reads the input attributes (the style for the text typed next), so
            // pressing once switches the current state.
            MutableAttributeSet current = getStyledEditorKit(editor).getInputAttributes();
            boolean on = sub ? !StyleConstants.isSubscript(current) : !StyleConstants.isSuperscript(current);
            SimpleAttributeSet s = new SimpleAttributeSet();
            // Both flags are always written, so turning subscript on turns superscript off, and
            // turning either off clears both.
            StyleConstants.setSubscript(s, sub && on);
            StyleConstants.setSuperscript(s, !sub && on);
            // Passing false merges these attributes, so bold and italic are kept.
            setCharacterAttributes(editor, s, false);
        }
    }
}
