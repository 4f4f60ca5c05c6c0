package com.beldetia.alchemist.configbuilder.actions;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.utils.StreamHelper;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Saves a plugin configuration.
 */
public class SaveConfigurationAction extends ConfigBuilderAction {

    private static final long serialVersionUID = -7906879278124375467L;

    /**
     * When the action needs to be performed, the current configuration
     * will be written to the file specified in the file
     * chooser. If the file chooser was cancelled, no writing is done and the
     * action terminates.
     *
     * @param e the occurring event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        File file = getApplication().
                getFeature(FileSupport.class).
                showSaveDialog(ConfigBuilderPanel.class.getName());

        if (file != null) {
            try {
                // If saveConfiguration throws, the next line is skipped and the stream stays open.
                OutputStream output = new FileOutputStream(file);
                getConfigBuilderPanel().saveConfiguration(output);
                // The stream is closed here, after the whole configuration has been written.
                StreamHelper.closeStream(output);
            } catch (FileNotFoundException ex) {
                getApplication().getLogger().log(
                        Level.WARNING,
                        "Can not save configuration",
                        ex);
            }
        }
    }
}
