package beldetia.common.swing.io.ui.accessory;

import java.beans.PropertyChangeListener;

/**
 * Accessory component of a molecule file chooser. It listens to the chooser's property changes (the
 * selected file, the file filter) to update itself.
 */
public interface MoleculeFileChooserAccessory extends PropertyChangeListener {
}
