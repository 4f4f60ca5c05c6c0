/*
 * Saves the current document to the file and format it already has. When either is missing, the
 * work goes to the registered "saveas" action, which is invoked with the same event, and this
 * method returns without saving anything itself.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Action for saving the current {@code Metabolizer} document. 
 */
public class SaveAction extends MetabolizerAction {

    private static final long serialVersionUID = 6326275369480240838L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        final File file = getApplication().getDocumentFile();
        final String format = getApplication().getDocumentFormat();
        if (file == null || format == null) {
            getApplication().getFeature(ActionSupport.class).getAction("saveas").actionPerformed(e);
            return;
        }
        try {
            getApplication().saveMetabolism(file, format);
        } catch (IOException ex) {
            // Write failures are logged at SEVERE and shown in an error dialog; the exception is
            // not rethrown to the caller.
            Logger.getLogger(OpenAction.class.getName())
                .log(Level.SEVERE, "Failed to save metabolism", ex);
            JOptionPane.showMessageDialog(
                getApplication().getApplicationFrame(),
                "Metabolism could not be saved to the specified file.",
                "Metabolizer error",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
