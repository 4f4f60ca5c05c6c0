/*
 * Saves the current document under a file chosen in a save dialog, taking the format from the file
 * name's extension and asking before an existing file is overwritten. A dismissed dialog, which
 * yields a null file, ends the action with nothing saved.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.framework.features.filesupport.FileSupport;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Action for saving the current {@code Metabolizer} document. 
 */
public class SaveAsAction extends MetabolizerAction {

    private static final long serialVersionUID = -6067143122188298587L;
    
    private static final String DEFAULT_CONFIRMATION_TITLE = "Save Metabolism";
    private static final String DEFAULT_CONFIRMATION_MESSAGE = "The selected file already exists.\nDo you want to overwrite it?";
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        final File file = getApplication().getFeature(FileSupport.class).showSaveDialog("save");
        // Format used when the chosen name has no usable extension.
        String format = "mrv";
        if (file != null) {
            // The extension is whatever follows the last dot, so "run.v2.rdf" gives "rdf", while a
            // name with no dot or only a leading dot, such as "data" or ".mrv", keeps "mrv"
            // because the index must be above zero.
            if (file.getName().lastIndexOf('.') > 0) {
                format = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            }
            if (file.exists()) {
                final String confirmTitle = (String)getValue("confirmation-title");
                final String confirmMessage = (String)getValue("confirmation-message");
                final int confirmation = JOptionPane.showConfirmDialog(getApplication().getApplicationFrame(),
                        confirmMessage == null ? DEFAULT_CONFIRMATION_MESSAGE : confirmMessage,
                        confirmTitle == null ? DEFAULT_CONFIRMATION_TITLE : confirmTitle,
                        JOptionPane.YES_NO_CANCEL_OPTION);
                // Only an explicit YES overwrites; NO, cancel and closing the prompt all return
                // without saving.
                if (JOptionPane.YES_OPTION != confirmation) {
                    return;
                }
            }
            
            try {
                getApplication().saveMetabolism(file, format);
            } catch (IOException ex) {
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
}
