package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.struc.Molecule;

/**
 * The save dialog of a structure that has no file yet: the "Save as" dialog titled "Save".
 */
public class SaveFileChooserFactory extends SaveAsFileChooserFactory {

    public SaveFileChooserFactory(Molecule mol) {
        super(mol);
    }

    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        // The "Save as" setup runs first, and only its title is replaced.
        super.setUpChooser(chooser);
        chooser.setDialogTitle("Save");
    }
}
