package beldetia.calculations.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status bar of text fields side by side. The widths are given as relative weights, -1 for a
 * field that takes the space the others leave.
 */
public class TextStatusBar extends JPanel {

    private final JLabel[] fields;

    /**
     * @param widths relative width of each field, -1 for the field that takes the remaining space
     */
    public TextStatusBar(int[] widths) {
        super(new GridBagLayout());
        int sum = 0;
        for (int w : widths) {
            // Negative widths, i.e. the filling field, do not count toward the sum.
            sum += Math.max(0, w);
        }
        fields = new JLabel[widths.length];
        for (int i = 0; i < widths.length; i++) {
            fields[i] = new JLabel(" ");
            fields[i].setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                    BorderFactory.createEmptyBorder(0, 3, 0, 3)));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = i;
            c.fill = GridBagConstraints.HORIZONTAL;
            // Example: widths {30, 20, -1} give the last field weight 50; when the other weights
            // reach 100 or more, it still gets 1.
            c.weightx = widths[i] < 0 ? Math.max(1, 100 - sum) : widths[i];
            add(fields[i], c);
        }
    }

    /**
     * Sets the text of a field.
     * @param index field index
     * @param text the text
     */
    public void setComponentAt(int index, String text) {
        // An empty text is replaced by a space so the label keeps its height; the tooltip gets the
        // text as given, and null removes it.
        fields[index].setText(text == null || text.isEmpty() ? " " : text);
        fields[index].setToolTipText(text);
    }
}
