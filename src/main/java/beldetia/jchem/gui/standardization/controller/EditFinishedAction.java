/*
 * Ends an edit session on OK: it saves the panel's current configuration into memory, parses it
 * back through a Standardizer, passes the result to the model, and closes the dialog.
 */
package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;
import beldetia.standardizer.Standardizer;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.AbstractAction;

/**
 * 
 *
 * Handles the completion of standardization configuration editing
 *
 */
public class EditFinishedAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;
    
    private StandardizationConfigEditorModel model;
    private StandardizationConfigEditorView view;


    /**
     * Constructs an {@code EditFinishedAction} for the model and view of the given controller.
     * @param controller the editor controller
     */
    public EditFinishedAction(StandardizationConfigEditorController controller)
    {

        model = controller.getModel();
        view = controller.getView();
        putValue(AbstractAction.NAME, "OK");
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The panel can only write its state to a stream, so it goes through an in-memory buffer
        // before it can be read back as a StandardizerConfiguration.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        view.getConfigBuilderPanel().saveConfiguration(output);
        // Building a Standardizer from the saved bytes turns the panel's output into the
        // configuration object the model takes.
        StandardizerConfiguration configuration = new Standardizer(new ByteArrayInputStream(output.toByteArray())).getConfiguration(); 
        model.setConfigElements(configuration);

        // Disposed only after the model is updated, so the edit is stored before the window goes.
        view.dispose();
    }


}
