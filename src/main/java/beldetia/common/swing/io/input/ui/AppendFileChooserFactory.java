package beldetia.common.swing.io.input.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;

/** The open dialog of "Append": like the open dialog, titled and labelled for appending. */
public class AppendFileChooserFactory extends OpenFileChooserFactory {

    public AppendFileChooserFactory(String format) {
        super(format);
    }

    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        // The open setup runs first, so these settings replace its title, button text and
        // mnemonic.
        super.setUpChooser(chooser);
        chooser.setDialogTitle("Append file");
        chooser.setApproveButtonText("Append");
        chooser.setApproveButtonMnemonic('A');
    }
}
