/*
 * Loads a configuration from a file the user picks in the open dialog into the bound panel, using
 * the file chooser that FileSupport holds under the ConfigBuilderPanel class name key.
 */
package com.beldetia.alchemist.configbuilder.actions;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.logging.Level;

/**
 * Opens a plugin configuration.
 */
public class OpenConfigurationAction extends ConfigBuilderAction {
    
    private static final long serialVersionUID = -498685078205806395L;

    // -----------------------------------------------------------------------
    // Overridden functions

    @Override
    public void actionPerformed(ActionEvent e) {
        File file = 
                getApplication().
                getFeature(FileSupport.class).
                showOpenDialog(ConfigBuilderPanel.class.getName());

        // On a null result nothing is loaded and the panel is left as it is.
        if (file != null) {
            try {
                getConfigBuilderPanel().loadConfiguration(new FileInputStream(file));
            } catch (FileNotFoundException ex) {
                // A file that cannot be opened is only logged as a warning; loadConfiguration is
                // never reached, so the panel keeps its current items.
                getApplication().getLogger().log(
                        Level.WARNING,
                        "Can not open configuration",
                        ex);
            }

        }
    }
}
