package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks the user to choose one of some options with radio buttons; the first option is chosen at
 * the start. {@link #getSelectedIndex()} tells the choice after the dialog was accepted.
 */
public class RadioChooserDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final List<String> options;
    private final ButtonGroup group = new ButtonGroup();
    /**
     * Created in buildContentPanel, one per option, and null before that.
     */
    private JRadioButton[] buttons;

    /**
     * @param message text shown above the options, or null
     * @param options the option labels, in index order
     */
    public RadioChooserDialog(String message, List<String> options, Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        this.message = message;
        this.options = options;
    }

    public RadioChooserDialog(String message, List<String> options, Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        this.message = message;
        this.options = options;
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel p = new JPanel(new GridLayout(0, 1, 2, 2));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // The message takes a grid row of its own but no index, so option i stays button i.
        if (message != null) {
            p.add(new JLabel(message));
        }
        buttons = new JRadioButton[options.size()];
        for (int i = 0; i < buttons.length; i++) {
            // Only the first option starts selected. An empty list leaves nothing to select.
            buttons[i] = new JRadioButton(options.get(i), i == 0);
            group.add(buttons[i]);
            p.add(buttons[i]);
        }
        return p;
    }

    /** The index of the chosen option, or -1 if none is chosen. */
    public int getSelectedIndex() {
        // Before the panel is built, or with no options, this finds nothing and gives -1.
        for (int i = 0; buttons != null && i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
