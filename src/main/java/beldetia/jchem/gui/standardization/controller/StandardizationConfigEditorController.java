package beldetia.jchem.gui.standardization.controller;

import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.jchem.gui.standardization.view.StandardizationConfigEditorView;

/**
 * 
 *
 * Controller for the {@link StandardizationConfigEditorView}
 *
 */
public class StandardizationConfigEditorController {
    
    private StandardizationConfigEditorModel model;
    private StandardizationConfigEditorView view;
    
    /**
     * Constructs a controller for the specified model and view
     */
    public StandardizationConfigEditorController(StandardizationConfigEditorView view,StandardizationConfigEditorModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * Sets the editor actions on the view
     */
    public void hookActions(){
        view.setSaveFileAction(new ExportConfigurationAction(this));
        view.setOpenFileAction(new ImportConfigurationAction(this));
        view.setOKAction(new EditFinishedAction(this));
        view.setCancelAction(new EditCancelledAction(this));
        view.registerWindowEventListener(new WindowEventListener(this));
    }

    /**
     * @return Returns the model.
     */
    public StandardizationConfigEditorModel getModel() {
        return model;
    }

    /**
     * @return Returns the view.
     */
    public StandardizationConfigEditorView getView() {
        return view;
    }

}
