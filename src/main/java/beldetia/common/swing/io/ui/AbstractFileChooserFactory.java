package beldetia.common.swing.io.ui;

import beldetia.common.swing.io.input.InputChooser;
import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;

import java.awt.Component;
import java.io.File;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

/**
 * Builds the molecule file choosers: a subclass gives the file view, the filters and the accessory, and
 * sets up the dialog (type, title, listeners) in {@link #setUpChooser}.
 */
public abstract class AbstractFileChooserFactory {

    /**
     * A dialog that previews {@code file} and asks which of its records to read.
     * @param previewOn whether the records are drawn
     * @param withoutMolSelector true to hide the record selector
     */
    public static InputChooser buildChooserGUI(Component parent, File file, boolean previewOn,
                                               boolean withoutMolSelector) {
        // This needs no factory instance. The dialog is built but not shown.
        return new InputChooser(parent, file, previewOn, withoutMolSelector);
    }

    /** A new chooser that starts in {@code cwd} (the default directory if null). */
    public MoleculeFileChooserComposit createFileChooser(File cwd) {
        MoleculeFileChooserComposit chooser = new MoleculeFileChooserComposit();
        chooser.setFileView(createFileView());
        for (FileFilter f : createFileFilters()) {
            chooser.addChoosableFileFilter(f);
        }
        // A subclass accessory that is not a MoleculeFileChooserAccessory makes this cast throw
        // ClassCastException.
        chooser.setAccessory((MoleculeFileChooserAccessory) createAccessory());
        if (cwd != null) {
            // A file given as cwd stands for its directory, so the chooser opens where that file
            // lies.
            chooser.setCurrentDirectory(cwd.isDirectory() ? cwd : cwd.getParentFile());
        }
        // Called last, so a subclass can change anything set above (file view, filters, accessory,
        // directory).
        setUpChooser(chooser);
        return chooser;
    }

    /** The file view of the chooser. */
    protected abstract MoleculeFileView createFileView();

    /** The filters offered, in order. */
    protected abstract Collection<FileFilter> createFileFilters();

    /** The accessory; it must implement {@link MoleculeFileChooserAccessory}. */
    protected abstract JComponent createAccessory();

    /** Sets the dialog type, title, buttons and listeners of a new chooser. */
    protected abstract void setUpChooser(MoleculeFileChooserComposit chooser);
}
