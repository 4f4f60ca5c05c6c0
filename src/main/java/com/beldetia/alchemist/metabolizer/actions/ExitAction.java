package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.metabolizer.MetabolizerApplication;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Action to exit from the {@code Metabolizer} application.
 * <p>The confirmation dialog can be customized by setting the
 * <i>confirmation-title</i> and <i>confirmation-message</i> properties of the
 * action.
 * </p>
 *
 */
public class ExitAction extends MetabolizerAction {

    private static final long serialVersionUID = 1857992881752042236L;

    private static final String DEFAULT_CONFIRMATION_TITLE = "Exit Application";
    private static final String DEFAULT_CONFIRMATION_MESSAGE = "Do you want to exit?";

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerApplication application = getApplication();
        // Action properties override the default title and message. Both must be String values, or
        // the cast fails.
        String confirmTitle = (String) getValue("confirmation-title");
        String confirmMessage = (String) getValue("confirmation-message");
        if (JOptionPane.showConfirmDialog(application.getApplicationFrame(),
                confirmMessage == null ? DEFAULT_CONFIRMATION_MESSAGE : confirmMessage,
                confirmTitle == null ? DEFAULT_CONFIRMATION_TITLE : confirmTitle,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Only disposes the frame. Whether the JVM exits depends on whether other windows and
            // non-daemon threads remain.
            application.getApplicationFrame().dispose();
        }
    }
}
