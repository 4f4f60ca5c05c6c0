package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Chooses how templates are placed: as defined (0), cleaned in 2D (1) or in 3D (2); for the set
 * chosen in the library, or as the default of all sets.
 */
public class TemplateOptionsDialogImpl extends AbstractDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Index i is behaviour code i, both as passed in and as returned.
     */
    private static final String[] CHOICES = {"As defined", "Clean in 2D", "Clean in 3D"};

    private final int behaviour;
    private final boolean forSet;
    private final JRadioButton[] buttons = new JRadioButton[CHOICES.length];

    /**
     * @param behaviour the behaviour chosen at the start
     * @param forSet true when the choice is for the selected set, false for the default
     */
    public TemplateOptionsDialogImpl(TemplateLibraryManagerDialogImpl owner, SketchPanel panel, int behaviour,
            boolean forSet) {
        // Always modal over the library dialog.
        super(owner, "Template Options", true);
        this.behaviour = behaviour;
        this.forSet = forSet;
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel p = new JPanel(new GridLayout(0, 1, 2, 2));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        p.add(new JLabel(forSet ? "Templates of the selected set are placed:" : "Templates are placed by default:"));
        ButtonGroup g = new ButtonGroup();
        for (int i = 0; i < CHOICES.length; i++) {
            // A starting behaviour outside 0 to 2 leaves every button unselected.
            buttons[i] = new JRadioButton(CHOICES[i], i == behaviour);
            g.add(buttons[i]);
            p.add(buttons[i]);
        }
        return p;
    }

    /** The chosen behaviour, or -1 if none is chosen. */
    public int getSelectedBehaviour() {
        // The buttons stay null until buildContentPanel has run.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null && buttons[i].isSelected()) {
                return i;
            }
        }
        // Gives -1 when nothing was built, or when the starting behaviour matched no button and
        // none was chosen since.
        return -1;
    }
}
