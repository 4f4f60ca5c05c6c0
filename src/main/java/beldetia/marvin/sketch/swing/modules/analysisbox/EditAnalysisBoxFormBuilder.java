package beldetia.marvin.sketch.swing.modules.analysisbox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lays out the analysis box editor: a header, one line per term (calculate, show name, decimals,
 * and buttons moving the term up or down) and the button bar.
 */
public class EditAnalysisBoxFormBuilder {

    /** Moves the term of its row one up. */
    public static class UpButton extends JButton {
        private static final long serialVersionUID = 1L;
        /**
         * This is the index of the term row, not the grid row, which is one higher because of the
         * header.
         */
        private final int index;

        UpButton(int index) {
            super("\u2191");
            this.index = index;
        }

        /** The row the button belongs to. */
        public int getIndex() {
            return index;
        }
    }

    /** Moves the term of its row one down. */
    public static class DownButton extends JButton {
        private static final long serialVersionUID = 1L;
        private final int index;

        DownButton(int index) {
            super("\u2193");
            this.index = index;
        }

        /** The row the button belongs to. */
        public int getIndex() {
            return index;
        }
    }

    private final ResourceBundle resources;
    private final JPanel form = new JPanel(new GridBagLayout());
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    /**
     * The next free grid row, shared by the header and all term rows. Calling addRows again
     * continues below.
     */
    private int row;

    /** @param resources the labels (may be null: English labels are used) */
    public EditAnalysisBoxFormBuilder(ResourceBundle resources) {
        this.resources = resources;
        form.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    }

    /**
     * Falls back when there is no bundle or the key is missing from it.
     */
    private String text(String key, String fallback) {
        try {
            return resources != null ? resources.getString(key) : fallback;
        } catch (MissingResourceException e) {
            return fallback;
        }
    }

    /**
     * Adds the rows; the up button of the first row and the down button of the last are left out.
     * @param listener told when a move button is pressed
     */
    public void addRows(List<TermRow> rows, ActionListener listener) {
        // On a fresh builder the header takes grid row 0, in columns 0 to 2.
        cell(new JLabel(text("term", "Term")), 0);
        cell(new JLabel(text("showName", "Show name")), 1);
        cell(new JLabel(text("decimals", "Decimals")), 2);
        row++;
        for (int i = 0; i < rows.size(); i++) {
            TermRow r = rows.get(i);
            cell(r.getCalculateCheckBox(), 0);
            cell(r.getShowNameCheckBox(), 1);
            cell(r.getPrecisionField(), 2);
            // The first row has no up button and the last has no down button. A single row has
            // neither, so those cells stay empty.
            if (i > 0) {
                UpButton up = new UpButton(i);
                // One listener serves all rows and tells them apart by the button class and
                // getIndex.
                up.addActionListener(listener);
                cell(up, 3);
            }
            if (i < rows.size() - 1) {
                DownButton down = new DownButton(i);
                down.addActionListener(listener);
                cell(down, 4);
            }
            row++;
        }
    }

    private void cell(JComponent c, int column) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = column;
        g.gridy = row;
        g.anchor = GridBagConstraints.WEST;
        // Every cell is left-aligned, with a small gap around it.
        g.insets = new Insets(1, 3, 1, 3);
        form.add(c, g);
    }

    /** Adds the OK, Cancel and Restore Defaults buttons. */
    public void addButtonBar(Action ok, Action cancel, Action restoreDefaults) {
        // Restore Defaults is added first, so with right alignment OK and Cancel end up at the
        // right edge.
        buttons.add(new JButton(restoreDefaults));
        buttons.add(new JButton(ok));
        buttons.add(new JButton(cancel));
    }

    public JComponent build() {
        JPanel p = new JPanel(new BorderLayout());
        p.add(form, BorderLayout.CENTER);
        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }
}
