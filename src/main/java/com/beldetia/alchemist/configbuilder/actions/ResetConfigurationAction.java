/*
 * Asks for confirmation and then clears every item of the bound panel; an empty panel is left
 * alone and no dialog is shown.
 */
package com.beldetia.alchemist.configbuilder.actions;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Removes all items and entries of a ConfigBuilderPanel.
 * Used ActionSupport property key values:
 * - confirmation-title: confirmation dialog's title
 * - confirmation-message: confirmation dialog's message
 */
public class ResetConfigurationAction extends ConfigBuilderAction {

    private static final long serialVersionUID = -3088145601801375312L;
    private static final String DEFAULT_CONFIRMATION_TITLE =
            "Remove all items";
    private static final String DEFAULT_CONFIRMATION_MESSAGE =
            "Do you want to remove all items?";

    // -----------------------------------------------------------------------
    // Overridden functions

    @Override
    public void actionPerformed(ActionEvent e) {
        ConfigBuilderPanel panel = getConfigBuilderPanel();

        // Action values override the dialog texts; a missing key yields null, which selects the
        // built-in default.
        String title = (String) getValue("confirmation-title");
        if (title == null) {
            title = DEFAULT_CONFIRMATION_TITLE;
        }

        String message = (String) getValue("confirmation-message");
        if (message == null) {
            message = DEFAULT_CONFIRMATION_MESSAGE;
        }

        // No dialog appears for an empty panel, because there is nothing to remove.
        if (!panel.isEmpty()) {
            int result = JOptionPane.showConfirmDialog(
                    getApplication().getApplicationFrame(),
                    message,
                    title,
                    JOptionPane.YES_NO_OPTION);

            // Only an explicit Yes clears the panel; No, or closing the dialog, returns a
            // different option and keeps the items.
            if (result == JOptionPane.YES_OPTION) {
                panel.clear();
            }
        }
    }
}
