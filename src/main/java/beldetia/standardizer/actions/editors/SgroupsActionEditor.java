/*
 * Provides a Swing editor with one labelled text field for editing the exclude string of an
 * AbstractSgroupAction. getEditorComponent stores the action it is given, copies that action's
 * current exclude string into the field, and returns the panel. The label, field and panel are
 * each built on first request and reused afterwards. Every insert, removal or attribute change in
 * the field's document writes the whole field text back to the action stored most recently, so one
 * editor instance can be pointed at different actions in turn.
 */
package beldetia.standardizer.actions.editors;

import beldetia.standardizer.actions.AbstractSgroupAction;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SgroupsActionEditor implements ActionEditor<AbstractSgroupAction> {
    JLabel titleLabel = null;
    JLabel excludeLabel = null;
    JTextField excludeField = null;
    /**
     * Target of the document listener's writes; it must be assigned before any text reaches the
     * field.
     */
    private AbstractSgroupAction sgroupAction = null;
    private JPanel editor = null;

    private JLabel getExcludeLabel() {
        if (excludeLabel == null) {
            excludeLabel = new JLabel("Exclude");

        }
        return excludeLabel;
    }

    private JTextField getExcludeField() {
        if (excludeField == null) {
            excludeField = new JTextField() {
                private static final long serialVersionUID = 4425495382931515902L;

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // The grey hint is painted only while the field is empty and is not part of
                    // the document, so it never reaches the action.
                    if (excludeField.getText().length() == 0) {
                        // Draws on a copy of the graphics context so the grey colour does not leak
                        // into later painting; the copy is disposed after drawing.
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);
                        String text = "<Comma separated list of group names to be exluded. Ex: 'Ph' or 'Ph,Tos'>";
                        Font font = excludeField.getFont();
                        float height = excludeField.getFontMetrics(font).getLineMetrics(text, g2).getHeight();
                        // Centres the hint: with a field height of 24 and a line height of 16, top
                        // is 4 and the baseline is drawn at 4 + 16 - 4 = 16; left becomes negative
                        // when the hint is wider than the field, so it is clipped on both sides.
                        float top = (excludeField.getHeight() - height) / 2;
                        float left = (excludeField.getWidth() -
                                excludeField.getFontMetrics(font).stringWidth(text)) / 2f;
                        g2.drawString(text, left, top + height - 4);
                        g2.dispose();
                    }
                }
            };
            excludeField.getDocument().addDocumentListener(new DocumentListener() {

                // Ignores the event details and copies the full current text, so every kind of
                // edit has the same effect.
                private void handleChanges(DocumentEvent e) {
                    sgroupAction.setExcludeString(excludeField.getText());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

            });
        }
        return excludeField;
    }


    private JPanel getEditor() {
        if (editor == null) {
            CellConstraints cc = new CellConstraints();
            // Three columns (label at preferred width, a 2dlu gap, then a field that fills and
            // grows) in one row; the field is placed in column 3 to skip the gap.
            editor = new JPanel(new FormLayout("pref, 2dlu, fill:pref:grow", "min"));
            editor.add(getExcludeLabel(), cc.xy(1, 1));
            editor.add(getExcludeField(), cc.xy(3, 1));
        }
        return editor;
    }


    @Override
    public JComponent getEditorComponent(AbstractSgroupAction value) {
        // The action is stored before setText because setText fires document events that call
        // setExcludeString; in the reverse order, the previously edited action would receive the
        // new text.
        sgroupAction = value;
        (getExcludeField()).setText(value.getExcludeString());
        return getEditor();
    }


}
