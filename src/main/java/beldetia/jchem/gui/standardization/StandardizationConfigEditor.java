package beldetia.jchem.gui.standardization;

import beldetia.jchem.gui.standardization.controller.StandardizationConfigEditorController;
import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

import java.awt.Window;
import java.io.FileNotFoundException;

import javax.swing.JDialog;

/**
 * 
 *
 * Allows the editing of a standardizer configuration
 *
 */
public class StandardizationConfigEditor
{
    private StandardizationConfigEditorView view;


    /**
     * Constructs a standardization configuration editor with the specified parent window
     */
    public StandardizationConfigEditor(Window parent,StandardizationConfigEditorModel model) throws FileNotFoundException
    {
        // The view must exist before the controller, which hooks its actions onto it.
        view = new StandardizationConfigEditorView(parent,model);
        StandardizationConfigEditorController controller = new StandardizationConfigEditorController(view,model);
        // Without this call the dialog's buttons and window closing have no behaviour.
        controller.hookActions();
    }

    /**
     * @return Returns the StandardizationConfigEditorView.
     */
    public JDialog getView()
    {
        return view;
    }

    /**
     * Shows the editor
     */
    public void show()
    {
        view.setVisible(true);
    }

}
