/*
 * Asks the user to confirm, then hides the application frame and disposes the application. The
 * dialog title and message come from the action's confirmation-title and confirmation-message
 * values, with the built-in defaults used when either is null.
 */
package com.beldetia.alchemist.standardizer.actions;

import com.beldetia.alchemist.framework.application.Application;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Exit action for the standardizer.
 * 
 */
public class ExitAction extends AbstractAction {
    
    private static final long serialVersionUID = -2468824780289774660L;
    
    private static final String DEFAULT_CONFIRMATION_TITLE = "Exit Application";
    private static final String DEFAULT_CONFIRMATION_MESSAGE = "Do you want to exit?";
    
    @Override
    public void actionPerformed(ActionEvent e) {
        final Application application = (Application)getValue(Application.class.getName());
        final String confirmTitle = (String)getValue("confirmation-title");
        final String confirmMessage = (String)getValue("confirmation-message");
        // Any answer other than Yes, including closing the dialog, leaves the application running.
        if (JOptionPane.showConfirmDialog(
                application.getApplicationFrame(),
                confirmMessage == null ? DEFAULT_CONFIRMATION_MESSAGE : confirmMessage,
                confirmTitle == null ? DEFAULT_CONFIRMATION_TITLE : confirmTitle,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // The frame is hidden before dispose is called.
            application.getApplicationFrame().setVisible(false);
            application.dispose();
        }
    }
}
