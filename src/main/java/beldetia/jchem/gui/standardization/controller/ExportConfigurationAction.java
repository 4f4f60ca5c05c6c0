/*
 * Saves the panel's configuration to a file chosen in the view's shared file chooser, and also
 * stores the same configuration in the model. The panel is saved twice: once to the file, and once
 * to a memory buffer that a Standardizer parses back for the model. I/O failures are shown in an
 * error dialog.
 */
package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;
import beldetia.standardizer.Standardizer;

import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Handles the exporting of a standardization configuration
 */
public final class ExportConfigurationAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private StandardizationConfigEditorModel model;
    private StandardizationConfigEditorView view;


    /**
     * Constructs an {@code ExportConfigurationAction} for the model and view of the given controller.
     * @param controller the editor controller
     */
    public ExportConfigurationAction(final StandardizationConfigEditorController controller) {
        super();
        
        view = controller.getView();
        model = controller.getModel();

        putValue(Action.SHORT_DESCRIPTION, "Export configuration XML to file");
        putValue(Action.NAME, "Save");
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent event) {
        final JFileChooser fc = view.getFileChooser();
        final ConfigBuilderPanel panel = view.getConfigBuilderPanel();

        fc.setDialogTitle("Save Standardizer configuration");
        // Nothing is written or changed in the model unless the user approves the save dialog.
        if (fc.showSaveDialog(panel) == JFileChooser.APPROVE_OPTION) {
            try {
                // Opening the stream creates or truncates the chosen file before anything is
                // written.
                FileOutputStream fileOutputStream = new FileOutputStream(fc.getSelectedFile());
                try {
                    panel.saveConfiguration(fileOutputStream);
                    
                    // A second save into memory lets the same configuration be parsed into a
                    // StandardizerConfiguration for the model, so exporting also commits the edit.
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    panel.saveConfiguration(output);
                    model.setConfigElements(
                            new Standardizer(new ByteArrayInputStream(output.toByteArray())).getConfiguration()
                    );
                    
                } finally {
                    // Closed in finally, so the file handle is released even if saving or parsing
                    // throws.
                    fileOutputStream.close();
                }
            } catch (final IOException e) {
                // Only IOException reaches this dialog; the message names the cause, for example
                // when the file cannot be opened.
                JOptionPane.showMessageDialog(panel,
                        "Could not save configuration: " + e.getMessage(),
                        "Save Standardizer configuration", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
