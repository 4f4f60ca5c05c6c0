/*
 * Loads a configuration file chosen in the view's shared file chooser into the config builder
 * panel. The model is not changed here; the loaded content reaches it only through a later OK,
 * save or confirmed close. Any failure during the load is caught and the panel is left as the load
 * left it.
 */
package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

/**
 * Handles the importing of a standardization configuration
 */
public final class ImportConfigurationAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private final StandardizationConfigEditorView view;

    private static final Logger LOGGER = Logger.getLogger(ImportConfigurationAction.class.getName());

    /**
     * Constructs an {@code ImportConfigurationAction} for the view of the given controller.
     * @param controller the controller
     */
    public ImportConfigurationAction(final StandardizationConfigEditorController controller) {
        super();
        view = controller.getView();
        
        putValue(Action.SHORT_DESCRIPTION, "Import configuration XML from file");
        putValue(Action.NAME, "Load");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent event) {
        final JFileChooser fc = view.getFileChooser();
        final ConfigBuilderPanel panel = view.getConfigBuilderPanel();

        fc.setDialogTitle("Open Standardizer configuration file");
        // The panel is the dialog's parent, so the chooser opens over the editor.
        int returnVal = fc.showOpenDialog(panel);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File selectedFile = fc.getSelectedFile();
                // Logged at FINE, so it only appears when that level is enabled for this logger.
                LOGGER.fine("Importing standardizer configuration file: " + selectedFile.getPath());
                FileInputStream fileInputStream = new FileInputStream(selectedFile);
                try {
                    // The panel reads and applies the stream itself; this action does not check
                    // what the file holds.
                    panel.loadConfiguration(fileInputStream);
                } finally {
                    // Closed in finally, so the file is released whether or not the panel's load
                    // succeeds.
                    fileInputStream.close();
                }
            }  catch (Exception e) {
                // ignored
            }
        }
    }
}
