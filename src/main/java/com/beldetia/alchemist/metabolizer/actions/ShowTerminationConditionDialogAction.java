/*
 * Edits the termination condition as text in a dialog built by the base class. The text pane
 * starts with the application's current condition, and on Accept the text is passed to
 * setTerminationCondition. If that throws IllegalArgumentException, the text is logged and an
 * error message is shown.
 */
package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ShowTerminationConditionDialogAction
        extends AbstractConditionDialogAction {

    private static final long serialVersionUID = -424394722201952977L;

    private static final String DEFAULT_HELP_TEXT =
            "Type a Chemical Terms condition to specify which metabolites " +
            "should be terminated. Terminated metabolites are displayed in " +
            "the output, but no child metabolites are enumerated for them.";

    /**
     * Opens up a dialog for termination condition definition.
     */
    public ShowTerminationConditionDialogAction() {
        super();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Reloaded on each opening, so edits from a cancelled dialog are discarded.
        getTextPane().setText(getApplication().getTerminationCondition());
        if (DialogFactory.Operation.Accept
                == DialogFactory.showDialog("Termination Condition", getPanel())) {
            try {
                // The application checks the condition when it is set; rejection comes back as
                // IllegalArgumentException.
                getApplication().setTerminationCondition(getTextPane().getText());
            } catch (final IllegalArgumentException iae) {
                Logger.getLogger(ShowTerminationConditionDialogAction.class.getName()).log(
                        Level.WARNING, "Invalid Termination condition: "
                                + getTextPane().getText(), iae);
                // The error message is shown over the application frame rather than the condition
                // panel.
                JOptionPane.showMessageDialog(getApplication().getApplicationFrame(),
                        "Termination Condition is invalid, restoring previous value.",
                        "Invalid Termination Condition",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Overrides the base class hook with this dialog's own help text.
     */
    @Override
    protected String getDefaultHelpText() {
        return DEFAULT_HELP_TEXT;
    }

}
