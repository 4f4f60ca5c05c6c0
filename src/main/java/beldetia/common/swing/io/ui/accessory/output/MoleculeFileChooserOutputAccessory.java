/*
 * Declares what an output accessory of a molecule file chooser must expose on top of
 * MoleculeFileChooserAccessory: the chosen save structure and type, a fragment count, append and
 * advanced flags, and setters for preferences.
 */
package beldetia.common.swing.io.ui.accessory.output;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;

public interface MoleculeFileChooserOutputAccessory extends MoleculeFileChooserAccessory {

    SaveStructure getStructuryType();
    
    SaveType getSaveType();
    
    int getFragCount();

    boolean isAppendPossible();
    
    void setPreferredSaveType(SaveType saveType);
    
    boolean isAdvanced();
    
    void setAdvanced(boolean value);
    
    void setSpecialMolecule(boolean value);
}
