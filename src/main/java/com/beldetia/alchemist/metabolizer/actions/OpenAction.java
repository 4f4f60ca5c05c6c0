/*
 * Loads a saved metabolizer document from a file the user picks. When the current document is
 * dirty the user is first asked whether to save it; the chosen file is then passed to
 * loadMetabolism, and read failures are logged and reported in an error dialog rather than
 * propagated.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Action for loading a previously saved metabolizer document.
 */
public class OpenAction extends MetabolizerAction {

    private static final long serialVersionUID = -6007236999454310048L;

    private static final String DEFAULT_CONFIRMATION_TITLE = "Load Metabolism";
    private static final String DEFAULT_CONFIRMATION_MESSAGE = "The current metabolism is not saved.\nDo you want to save it?";
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final FileSupport fileSupport = getApplication().getFeature(FileSupport.class);
        if (getApplication().isDirty()) {
            // These action values override the default confirmation text when present; null falls
            // back to the constants.
            final String confirmTitle = (String) getValue("confirmation-title");
            final String confirmMessage = (String) getValue("confirmation-message");
            final int confirmation = JOptionPane.showConfirmDialog(getApplication().getApplicationFrame(),
                    confirmMessage == null ? DEFAULT_CONFIRMATION_MESSAGE : confirmMessage,
                    confirmTitle == null ? DEFAULT_CONFIRMATION_TITLE : confirmTitle, JOptionPane.YES_NO_CANCEL_OPTION);
            // Only YES and NO continue, YES running the "save" action first; cancel or closing the
            // prompt returns before the file dialog opens.
            switch (confirmation) {
            case JOptionPane.YES_OPTION:
                getApplication().getFeature(ActionSupport.class).getAction("save").actionPerformed(actionEvent);
                break;
            case JOptionPane.NO_OPTION:
                break;
            default:
                return;
            }
        }
        
        final File file = fileSupport.showOpenDialog("open");
        // A null file means the open dialog was dismissed; a save done just before is kept.
        if (file == null) {
            return;
        }

        try {
            getApplication().loadMetabolism(file);
        } catch (IOException e) {
            // The IOException is logged at SEVERE with its stack trace, and the user sees a
            // generic corrupt-file message.
            Logger.getLogger(OpenAction.class.getName()).log(Level.SEVERE, "Failed to open file", e);
            JOptionPane.showMessageDialog(getApplication().getApplicationFrame(),
                    "File is corrupt or not a valid metabolizer file.", "Metabolizer error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
