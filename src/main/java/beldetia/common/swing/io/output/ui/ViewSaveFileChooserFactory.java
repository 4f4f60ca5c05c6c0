package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.struc.Molecule;

/**
 * The save dialog of a viewer: it saves every structure the viewer shows (the molecule given stands for
 * them, with one fragment per structure).
 */
public class ViewSaveFileChooserFactory extends SaveAsFileChooserFactory {

    public ViewSaveFileChooserFactory(Molecule mol) {
        super(mol);
    }

    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        // Everything but the title comes from the "Save as" setup, which runs first.
        super.setUpChooser(chooser);
        chooser.setDialogTitle("Save structures");
    }
}
