package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Chooses the kind of a PubChem search of the sketched structure: 0 identity, 1 similarity (with
 * the threshold of {@link #getPercentage()}), 2 substructure, 3 superstructure.
 */
public class PubChemDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;
    /**
     * The index of each label is the code getChoice returns, so reordering these changes the codes
     * callers get.
     */
    private static final String[] CHOICES = {"Identity search", "Similarity search",
        "Substructure search", "Superstructure search"};

    private final ButtonGroup group = new ButtonGroup();
    private final JRadioButton[] buttons = new JRadioButton[CHOICES.length];
    /**
     * Starts at 90 and keeps the threshold between 1 and 100, in steps of 1.
     */
    private final JSpinner percentage = new JSpinner(new SpinnerNumberModel(90, 1, 100, 1));

    public PubChemDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public PubChemDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    @Override
    protected JComponent buildContentPanel() {
        // One column with as many rows as are added. The similarity button shares its row with the
        // spinner and the " %" label.
        JPanel p = new JPanel(new GridLayout(0, 1, 2, 2));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        for (int i = 0; i < CHOICES.length; i++) {
            buttons[i] = new JRadioButton(CHOICES[i], i == 0);
            group.add(buttons[i]);
            if (i == 1) {
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
                row.add(buttons[i]);
                row.add(percentage);
                row.add(new JLabel(" %"));
                p.add(row);
            } else {
                p.add(buttons[i]);
            }
        }
        return p;
    }

    /** The chosen search kind (see the class comment). */
    public int getChoice() {
        // The buttons are null until buildContentPanel has run.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null && buttons[i].isSelected()) {
                return i;
            }
        }
        // When nothing is built or selected, the answer is identity search.
        return 0;
    }

    /** The similarity threshold in percent. */
    public int getPercentage() {
        return ((Number) percentage.getValue()).intValue();
    }
}
