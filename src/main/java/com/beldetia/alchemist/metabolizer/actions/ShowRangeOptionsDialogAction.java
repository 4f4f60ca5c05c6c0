/*
 * Edits the two percentage limits of the likelihood range. actionPerformed loads both fields from
 * the application, shows the dialog and, on Accept, parses the text and stores the limits only
 * when likely > unlikely, unlikely >= 0 and likely <= 100. A document listener shared by both
 * fields checks the same rule after every edit and fires "valid" changes on the panel. For
 * example, 80 and 20 pass, while 20 and 80, or text such as "abc", leave the panel invalid.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ShowRangeOptionsDialogAction extends MetabolizerAction {

    private static final long serialVersionUID = 7149876150223579587L;
    private static final String DEFAULT_HELP_TEXT =
            "Specify the limits of the global accumulation range for the " +
            "likelihood calculation. Likely metabolites are highlighted " +
            "with blue color, probable ones with light blue.";

    private JPanel panel = null;
    private JTextField likelyLimit = null;
    private JTextField unlikelyLimit = null;

    /**
     * A single listener shared by both text fields, so an edit in either one re-checks the pair.
     */
    private final DocumentListener documentListener = new DocumentListener() {

        private void handleUpdate() {
            // Reports invalid first, so if either field fails to parse the panel stays invalid.
            getPanel().firePropertyChange("valid", true, false);
            try {
                final float likely = Float
                        .parseFloat(getLikelyLimit().getText());
                final float unlikely = Float
                        .parseFloat(getUnlikelyLimit().getText());
                // Example: likely 70 and unlikely 30 is valid; 30 and 30 is not, since likely must
                // be strictly greater; unlikely -5 or likely 120 is out of range.
                final boolean valid = likely > unlikely &&
                                unlikely >= 0f && likely <= 100f;
                getPanel().firePropertyChange("valid", !valid, valid);
            } catch (final NumberFormatException nfe) {
                /* NOOP JUST DO NOT FIRE A VALID EVENT */
            }
        }

        // All three document events run the same check.
        @Override
        public void removeUpdate(final DocumentEvent e) {
            handleUpdate();
        }

        @Override
        public void insertUpdate(final DocumentEvent e) {
            handleUpdate();
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            handleUpdate();
        }
    };

    /**
     * Action to set the prediction range options.
     */
    public ShowRangeOptionsDialogAction() {
        super();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Setting the text fires document events, so the listener computes validity for the loaded
        // values before the dialog opens.
        getLikelyLimit().setText(String.valueOf(getApplication().getLikelyLimit()));
        getUnlikelyLimit().setText(String.valueOf(getApplication().getUnlikelyLimit()));

        if (DialogFactory.Operation.Accept
                == DialogFactory.showDialog("Range Options", getPanel())) {
            // The rule is checked again here on the final text; limits that break it are logged
            // and the application's limits are left unchanged.
            try {
                final float likely = Float
                        .parseFloat(getLikelyLimit().getText());
                final float unlikely = Float
                        .parseFloat(getUnlikelyLimit().getText());
                if (likely > unlikely && unlikely >= 0f && likely <= 100f) {
                    getApplication().setLikelyLimit(likely);
                    getApplication().setUnlikelyLimit(unlikely);
                } else {
                    Logger.getLogger(ShowRangeOptionsDialogAction.class.getName()).log(
                            Level.WARNING, "Invalid limits set");
                }
            } catch (final NumberFormatException nfe) {
                Logger.getLogger(ShowRangeOptionsDialogAction.class.getName()).log(
                        Level.WARNING, "Invalid limits set", nfe);
            } catch (final IllegalArgumentException iae) {
                // NumberFormatException is caught above, so this branch receives other
                // IllegalArgumentExceptions, such as one thrown by the limit setters.
                Logger.getLogger(ShowRangeOptionsDialogAction.class.getName()).log(
                        Level.WARNING, "Invalid limits set", iae);
            }
        }
    }

    /**
     * Created once, right-aligned for numbers, with the shared listener attached only at creation
     * so it is never added twice.
     */
    private JTextField getLikelyLimit() {
        if (likelyLimit == null) {
            likelyLimit = new JTextField();
            likelyLimit.setHorizontalAlignment(SwingConstants.RIGHT);
            likelyLimit.getDocument().addDocumentListener(documentListener);
        }
        return likelyLimit;
    }

    private JTextField getUnlikelyLimit() {
        if (unlikelyLimit == null) {
            unlikelyLimit = new JTextField();
            unlikelyLimit.setHorizontalAlignment(SwingConstants.RIGHT);
            unlikelyLimit.getDocument().addDocumentListener(documentListener);
        }
        return unlikelyLimit;
    }

    /**
     * Four columns: a growing label column, a gap, a 30dlu text field and a " %" suffix; the help
     * text spans all four.
     */
    private JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel(
                    new FormLayout("fill:min:grow, 2dlu, 30dlu, pref",
                            "default, 2dlu, default, "
                            + "2dlu, default, 2dlu, default"));
            final CellConstraints cc = new CellConstraints();

            final String help = (String) getValue(LONG_DESCRIPTION);
            final JTextPane helpArea = new JTextPane();
            helpArea.setText(help == null ? DEFAULT_HELP_TEXT : help);
            helpArea.setEditable(false);
            helpArea.setFocusable(false);
            helpArea.setOpaque(false);
            panel.add(helpArea, cc.xyw(1, 1, 4));

            panel.add(new JLabel("<html><body><b>Likelihood</b></body></html>"),
                    cc.xy(1, 3));
            panel.add(new JLabel("Likely if the global accumulation is above:"),
                    cc.xy(1, 5));
            panel.add(new JLabel("Unlikely if the global accumulation is below:"),
                    cc.xy(1, 7));
            panel.add(getLikelyLimit(), cc.xy(3, 5));
            panel.add(getUnlikelyLimit(), cc.xy(3, 7));
            panel.add(new JLabel(" %"), cc.xy(4, 5));
            panel.add(new JLabel(" %"), cc.xy(4, 7));
            panel.setPreferredSize(new Dimension(500, 200));
        }
        return panel;
    }

}
