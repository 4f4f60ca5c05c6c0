package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * 
 *
 * Handles the cancellation of standardization configuration editing
 *
 */
public class EditCancelledAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;
    private StandardizationConfigEditorView view;
    
    /**
     * Constructs an {@code EditCancelledAction} for the view of the given controller.
     * @param controller the controller
     */
    public EditCancelledAction(StandardizationConfigEditorController controller) {
        super();
        view = controller.getView();
        putValue(AbstractAction.NAME, "Cancel");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Cancel only disposes the dialog, so edits are not written to the model.
        view.dispose();
    }
}
