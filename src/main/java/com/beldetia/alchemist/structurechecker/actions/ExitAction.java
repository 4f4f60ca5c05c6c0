/*
 * Asks the user to confirm exit, then hides the application frame and disposes the application
 * when they choose Yes. The dialog title and message come from the action's confirmation-title and
 * confirmation-message values, with the defaults used when a value is unset. The Application is
 * read from the value keyed by its class name.
 */
package com.beldetia.alchemist.structurechecker.actions;

import com.beldetia.alchemist.framework.application.Application;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Exit action with confirmation dialog.
 */
public class ExitAction extends AbstractAction {
    private static final long serialVersionUID = -2468824780289774660L;

    private static final String DEFAULT_CONFIRMATION_TITLE = "Exit Application";
    private static final String DEFAULT_CONFIRMATION_MESSAGE = "Do you want to exit?";

    @Override
    public void actionPerformed(ActionEvent e) {
        Application application = (Application) getValue(Application.class.getName());
        String title = (String) getValue("confirmation-title");
        String message = (String) getValue("confirmation-message");
        int result = JOptionPane.showConfirmDialog(
                application.getApplicationFrame(),
                message == null ? DEFAULT_CONFIRMATION_MESSAGE : message,
                title == null ? DEFAULT_CONFIRMATION_TITLE : title,
                JOptionPane.YES_NO_OPTION);
        // Choosing No or closing the dialog leaves the application running.
        if (result == JOptionPane.YES_OPTION) {
            application.getApplicationFrame().setVisible(false);
            application.dispose();
        }
    }

}
