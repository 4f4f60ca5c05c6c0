/*
 * Edits the exclude setting of an AbstractSgroupsElement with a single text field under a title.
 * Every change to the field's document writes the whole text into the element. While the field is
 * empty, it paints a grey hint centred in the field. initialize sets the title to the bold tooltip
 * and loads the stored exclude value into the field.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.AbstractSgroupsElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SgroupsElementEditor extends AbstractConfigElementEditor {

    JLabel titleLabel = null;

    JLabel excludeLabel = null;

    /**
     * Built lazily by getExcludeField. Its own paintComponent refers back to this field, which is
     * already assigned by the time painting happens.
     */
    JTextField excludeField = null;

    /**
     * This method initializes excludeLabel
     *
     * @return javax.swing.JLabel
     */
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

                    // The hint is painted only while the field is empty, and after the normal
                    // paint so it appears over the background.
                    if (excludeField.getText().length() == 0) {

                        // Works on a copy of the graphics, so the grey colour does not leak into
                        // later painting; the copy is disposed once the hint is drawn.
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.GRAY);

                        String text = "<Comma separated list of gorup names to be exluded. Ex: 'Ph' or 'Ph,Tos'>";
                        Font font = excludeField.getFont();
                        float descend = excludeField.getFontMetrics(font).getLineMetrics(text, g2).getHeight();
                        // Centres the hint vertically. For example, with a 20-pixel field and a
                        // 14-pixel line height, ypos is 3 and the baseline is drawn at 3 - 4 + 14
                        // = 13.
                        float ypos = (excludeField.getHeight() - descend) / 2f;

                        float textWidth = excludeField.getFontMetrics(font).stringWidth(text);
                        // Centres horizontally. A hint wider than the field gives a negative xpos,
                        // so both ends are clipped.
                        float xpos = (excludeField.getWidth() - textWidth) / 2f;

                        g2.drawString(text, xpos, ypos - 4 + descend);
                        g2.dispose();
                    }
                }
            };
            // Every insert, removal or attribute change pushes the full current text. Typing "Ph"
            // writes "P" and then "Ph" into the element.
            excludeField.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    ((AbstractSgroupsElement) getElement()).setExclude(excludeField.getText());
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

    /**
     * This method initializes titleLabel
     *
     * @return javax.swing.JLabel
     */
    private JLabel getTitleLabel() {
        if (titleLabel == null) {
            titleLabel = getTitle(getElement().getTooltip());
        }
        return titleLabel;
    }

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#addComponents()
     */
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        mainPanel.add(getTitleLabel(), cc.xywh(2, 2, 3, 1));
        mainPanel.add(getExcludeLabel(), cc.xy(2, 4));
        mainPanel.add(getExcludeField(), cc.xy(4, 4));
    }

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#getMainLayout()
     */
    protected LayoutManager getMainLayout() {
        return new FormLayout("4dlu, pref, 2dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 4dlu");
    }

    /**
     * @see beldetia.alchemist.configbuilder.AbstractConfigElementEditor#initialize()
     */
    protected void initialize() {
        super.initialize();
        // Replaces the title built by getTitle with the tooltip in bold HTML.
        getTitleLabel().setText("<html><b>" + getElement().getTooltip() + "</b></html>");
        // setText fires the document listener, which writes the value back into the element. If
        // the field already held text, the removal step first writes an empty string.
        getExcludeField().setText(((AbstractSgroupsElement) getElement()).getExclude());
    }
}
