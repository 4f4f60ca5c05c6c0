package beldetia.common.swing.io.output.ui.util;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.SaveType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This class is responsible to change the Approve buttons
 * title and tooltip text when the save type  is changed.
 *
 *
 */
public class SaveTypeEventHandler implements PropertyChangeListener {

    private final MoleculeFileChooserComposit mfcc;

    /**
     * Creates a new SaveTypeEventHandler.
     *
     * @param mfcc JFileChooser wich need to change if the saveType is changes
     */
    public SaveTypeEventHandler(MoleculeFileChooserComposit mfcc) {
        this.mfcc = mfcc;
    }

    /**
     * This method listens on changes of component's one property.
     * Concretly this class listens on {@link MoleculeFileChooserOutputAccessory}
     * and lights if the SaveType property changes. If does, it sets the
     * texts and tooltip texts of the ApproveButton according to the new
     * SaveType.
     *
     * @param evt Contains property if the component has changed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Other property names are ignored. For this one, the new value must be a SaveType.
        if (evt.getPropertyName().equals("saveTypeChangeEvent")) {
            handleSaveType((SaveType)evt.getNewValue());
        }
    }

    protected void handleSaveType(final SaveType st) {
        // A null save type throws NullPointerException here. Any enum value other than OVERWRITE
        // and APPEND throws RuntimeException.
        switch(st) {
            case OVERWRITE : 
            case APPEND : 
                mfcc.setApproveButtonText(st.getButtonText());
                mfcc.setApproveButtonMnemonic(st.getKeyEvent());
                mfcc.setApproveButtonToolTipText(st.getToolTip());
                break;
            default: throw new RuntimeException("SaveType: "+st+" is not supported!");
        }
    }
}
