package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Changes the extension of the file name in a save dialog when the user chooses another format filter,
 * so "a.mol" becomes "a.sdf" when SDfile is chosen.
 */
public class FileFilterChangeHandler implements PropertyChangeListener {

    private final MoleculeFileChooserComposit chooser;

    public FileFilterChangeHandler(MoleculeFileChooserComposit chooser) {
        this.chooser = chooser;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only a structure format filter carries an extension. Any other filter leaves the typed
        // name alone.
        if (!JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())
                || !(evt.getNewValue() instanceof MolFileFilter)) {
            return;
        }
        File f = chooser.getSelectedFile();
        // No name has been chosen yet, so there is nothing to rename.
        if (f == null) {
            return;
        }
        String ext = ((MolFileFilter) evt.getNewValue()).getExtension();
        String name = FileUtil.getFileNameWithoutExtension(f.getName());
        // Only the last extension is replaced: "a.b.mol" becomes "a.b.sdf", and a name without one
        // gets the extension appended ("a" becomes "a.sdf").
        chooser.setSelectedFile(new File(f.getParentFile(), name + "." + ext));
    }
}
