/*
 * Opens the application's help through the AppHelp feature and, when showHelp reports failure by
 * returning false, shows a warning dialog over the application frame instead.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.framework.features.apphelp.AppHelp;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Shows application documentation.
 */
public class HelpAction extends MetabolizerAction {

    private static final long serialVersionUID = 2197930944960512936L;

    @Override
    public void actionPerformed(ActionEvent e) {
        final AppHelp appHelp = getApplication().getFeature(AppHelp.class);
        // A false result is the only failure checked here; the dialog is the sole report to the
        // user.
        if (!appHelp.showHelp()) {
            JOptionPane.showMessageDialog(getApplication().getApplicationFrame(),
                    "Can not access help documentation.", "Help not found", JOptionPane.WARNING_MESSAGE);
        }
    }
}
