/*
 * Configures the file chooser used for Save As, supplying a file view, the export filters derived
 * from the molecule, and a save accessory. setUpChooser turns the chooser into a save dialog and
 * registers listeners that keep the approve button, the confirmation step and filter changes in
 * step with the accessory. It also tells the accessory whether the molecule is a reaction or
 * carries R-groups.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.output.ui.util.SaveTypeEventHandler;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.DefaultSaveMoleculeAccessory;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.ui.fileview.DefaultMoleculeFileView;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Dialog which is seen when Save As... is selected.
 *
 *
 */
public class SaveAsFileChooserFactory extends AbstractFileChooserFactory {

    protected final Molecule mol;

    /**
     * Constructor for SaveAsFileChooser for molecules.
     *
     * @param mol Molecule witch has to save
     */
    public SaveAsFileChooserFactory(Molecule mol) {
        // Keeps the result of cloneMoleculeWithDocument rather than the caller's instance; the
        // export filters and the special-molecule check both read this field.
        this.mol = mol.cloneMoleculeWithDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MoleculeFileView createFileView() {
        return  new DefaultMoleculeFileView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection<FileFilter> createFileFilters() {
        // The offered export formats are derived from this molecule.
        return MoleculeFilterUtil.generateExportFileFilters(mol);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createAccessory() {
        return new DefaultSaveMoleculeAccessory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        // Expects the accessory to be installed already, because the listener setup below reads it
        // from the chooser and casts it to Component.
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setDialogTitle("Save as");
        chooser.setApproveButtonText("Save as");
        chooser.setApproveButtonMnemonic(KeyEvent.VK_S);
        // With accept-all off, the active filter is one of the export filters, which
        // ConfirmHandler casts to MolFileFilter to read the extension.
        chooser.setAcceptAllFileFilterUsed(false);
        //Sofisticated extension handler
        chooser.addPropertyChangeListener(chooser.getMoleculeFileChooserAccessory());

        ((Component)chooser.getMoleculeFileChooserAccessory()).addPropertyChangeListener(new SaveTypeEventHandler(chooser));
        // Runs on the approve action, where it may ask whether to overwrite or append, or cancel
        // the selection.
        chooser.addActionListener(new ConfirmHandler(chooser));
        chooser.addPropertyChangeListener(new FileFilterChangeHandler(chooser));
        chooser.setSpecialMolecule(isSpecialMolecule());
    }

    /**
     * A reaction is always special; an RgMolecule that is not a reaction is special only with at
     * least one R-group. For example, an RgMolecule with zero R-groups gives false.
     */
    private boolean isSpecialMolecule() {
        if (mol.isReaction()) {
            return true;
        }
        if (mol instanceof RgMolecule) {
            return ((RgMolecule)mol).getRgroupCount() > 0;
        }
        return false;
    }
}
