/*
 * Edits the metabolizer's exclude condition in a dialog: the text pane is filled with the current
 * condition, and only when the dialog is accepted is the edited text passed to
 * setExcludeCondition.
 */
package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Shows a dialog for entering an exclude condition for the metabolizer.
 */
public class ShowExcludeConditionDialogAction extends AbstractConditionDialogAction {

    private static final long serialVersionUID = -424394722201952977L;
    
    private static final String DEFAULT_HELP_TEXT = "Type a Chemical Terms condition to specify which metabolites should "
            + "be excluded. Excluded metabolites are blacklisted, they do not appear in the output.";

    @Override
    public void actionPerformed(final ActionEvent e) {
        getTextPane().setText(getApplication().getExcludeCondition());
        if (DialogFactory.Operation.Accept.equals((DialogFactory.showDialog("Exclude Condition", getPanel())))) {
            try {
                // An IllegalArgumentException from setExcludeCondition is logged at WARNING
                // together with the rejected text and reported to the user in an error dialog
                // instead of being propagated.
                getApplication().setExcludeCondition(getTextPane().getText());
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(ShowExcludeConditionDialogAction.class.getName()).log(
                        Level.WARNING, "Invalid Exlude condition: " + getTextPane().getText(), ex);
                JOptionPane.showMessageDialog(
                        getApplication().getApplicationFrame(),
                        "Exclude Condition is invalid, restoring previous value.",
                        "Invalid Exclude Condition",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Overrides the default help text with one describing what exclude conditions do.
     */
    @Override
    protected String getDefaultHelpText() {
        return DEFAULT_HELP_TEXT;
    }
}
