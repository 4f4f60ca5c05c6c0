/*
 * Runs when the editor window is being closed: it reads the panel's current configuration through
 * a memory buffer and a Standardizer. If that configuration is not empty, it asks the user whether
 * to keep it, and only a Yes stores it in the model.
 */
package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JOptionPane;

/**
* 
*
* Handles window events
*/
public final class WindowEventListener extends WindowAdapter {
    private final StandardizationConfigEditorView view;
    private final StandardizationConfigEditorModel model;

    /**
     * Constructs a {@code WindowEventListener} for the model and view of the given controller.
     * @param controller the controller
     */
    public WindowEventListener(final StandardizationConfigEditorController controller) {
        super();
        
        this.view = controller.getView();
        this.model = controller.getModel();
    }

    @Override
    public void windowClosing(final WindowEvent event) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Same save-and-reparse step as the OK and export actions, so the check sees the panel's
        // state at the moment of closing.
        view.getConfigBuilderPanel().saveConfiguration(output);
        StandardizerConfiguration config = new Standardizer(new ByteArrayInputStream(output.toByteArray())).getConfiguration();
        // The empty check comes first, so an empty configuration is dropped with no prompt.
        if (!config.isEmpty()
                && JOptionPane.showConfirmDialog(
                        view,
                        "Do you want to save the current configuration?",
                        "",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // On No, or if the prompt is dismissed, the model keeps its earlier configuration.
            model.setConfigElements(config);
        }
    }
}
