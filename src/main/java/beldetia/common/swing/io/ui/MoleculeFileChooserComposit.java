package beldetia.common.swing.io.ui;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.common.swing.io.ui.accessory.output.MoleculeFileChooserOutputAccessory;
import beldetia.common.swing.io.ui.filesystemview.MoleculeFileSystemView;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 *
 * Basic component witch wraps  JFileChooser.
 *
 * @see JFileChooser
 *
 * 
 */
public class MoleculeFileChooserComposit  {

    /**
     * Mirrors the filters added through addChoosableFileFilter, without the accept-all filter.
     * getFileFilters hands out this live list.
     */
    private List<FileFilter> filters;

    private JFileChooser chooser;

    /**
     * Creates a new MoleculeFileChooserComposit wrapping a new JFileChooser.
     */
    public MoleculeFileChooserComposit() {
        super();
        filters = new ArrayList<FileFilter>();
        chooser = new JFileChooser();
    }

    /**
     * Gets the text of the approve button.
     *
     * @return Approve button text
     */

    public String getApproveButtonText() {
        return chooser.getApproveButtonText();
    }

    /**
     * Gets the accessory of the file chooser.
     *
     * @return Current accessory
     */
    public MoleculeFileChooserAccessory getMoleculeFileChooserAccessory() {
        return (MoleculeFileChooserAccessory)chooser.getAccessory();
    }
    /**
     * Setting an accessory to JFileChooser.
     *
     * @param newAccessory New accessory component
     */
    public void setAccessory(MoleculeFileChooserAccessory newAccessory) {
        chooser.setAccessory((JComponent)newAccessory);
    }

    /**
     * Showing is the file chooser.
     *
     * @param parent Parent comopnent of the dialog
     * @return True if successful file selection.
     *
     * @throws HeadlessException
     */
    public boolean showDialog(Component parent) throws HeadlessException {
        // A null approve text keeps the dialog type and approve button text set beforehand. A
        // non-null text would make JFileChooser switch to a custom dialog.
        return chooser.showDialog(parent, null) == JFileChooser.APPROVE_OPTION;
    }

    /**
     * Gets the current selected file.
     *
     * @return Current selected file
     */
    public File getSelectedFile() {
        return chooser.getSelectedFile();
    }

    /**
     * Sets the current directory for the file chooser.
     *
     * @param dir New Current directory
     */
    public void setCurrentDirectory(File dir) {
        chooser.setCurrentDirectory(dir);
    }

    /**
     * Sets a FileView object to the file chooser.
     *
     * @param fileView New fileView object
     */
    public void setFileView(MoleculeFileView fileView) {
        chooser.setFileView((FileView)fileView);

    }

    /**
     * Enables/disabels the All file filter option.
     *
     * @param b True if enabled
     */
    public void setAcceptAllFileFilterUsed(boolean b) {
        chooser.setAcceptAllFileFilterUsed(b);
    }

    /**
     * Sets a new file filter to JFileChooser and save it to an internal list.
     *
     * @param filter New file filter
     */
    public void addChoosableFileFilter(FileFilter filter) {
        chooser.addChoosableFileFilter(filter);
        filters.add(filter);
    }

    /**
     * Set a new MoleculeFileSystemView for file chooser.
     *
     * @param fsv New fsv
     */
    public void setFileSystemView(MoleculeFileSystemView fsv) {
        chooser.setFileSystemView((FileSystemView)fsv);
    }

    /**
     * Sets the title of opened dialog.
     *
     * @param dialogTitle New title
     */
    public void setDialogTitle(String dialogTitle) {
        chooser.setDialogTitle(dialogTitle);
    }

    /**
     * Sets dialog type of JFileChooser.
     *
     * @param dialogType New dialogType
     */
    public void setDialogType(int dialogType) {
        chooser.setDialogType(dialogType);
    }

    /**
     * Sets  textMnemonic  key mnemonic for the Approve button.
     *
     * @param mnemonic Menomic
     */
    public void setApproveButtonMnemonic(char mnemonic) {
        // The whole component tree of the chooser is searched, and the button text must be the very
        // same String instance. Does nothing if no button carrying the approve text is found.
        AbstractButton button = findButton(chooser);
        if (null != button) {
            button.setMnemonic(mnemonic);
        }
    }

    /**
     * Sets the mnemonic evet of the Approve Button.
     * See {@link java.awt.event.KeyEvent}
     *
     * @param mnemonic Approve Buttons mnemonic
     */
    public void setApproveButtonMnemonic(int mnemonic) {
        // Does nothing if no button carrying the approve text is found.
        AbstractButton button = findButton(chooser);
        if (null != button) {
            button.setMnemonic(mnemonic);
        }
    }

    // Searches the component tree recursively for the approve button.
    private AbstractButton findButton(Container com) {
        Component[] comps = com.getComponents();
        for (Component comp : comps) {
            // Matches by reference, so the button must hold the same String instance the chooser
            // returns as its approve text. The first match in depth-first order wins.
            if ((comp instanceof AbstractButton) && (chooser.getApproveButtonText() == ((AbstractButton)comp).getText())) {
                return  (AbstractButton)comp;
            } else {
                if (comp instanceof Container) {
                    AbstractButton o = findButton((Container)comp);
                    if (null != o) {
                        return  o;
                    }
                }
            }
        }
        return  null;
    }

    /**
     * Sets the new approveButtonText property that describes the text
     * displayed on approve button of JFileChooser.
     * @param approveButtonText Newtext of the approve button
     */
    public void setApproveButtonText(String approveButtonText) {
        chooser.setApproveButtonText(approveButtonText);
    }

    /**
     * Sets the new  text for approveButtonToolTip.
     * @param toolTipText New toottip text
     */
    public void setApproveButtonToolTipText(String toolTipText) {
        chooser.setApproveButtonToolTipText(toolTipText);
    }

    /**
     * Listener when file chooser's property has changed.
     * @param listener New listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        chooser.addPropertyChangeListener(listener);
    }

    /**
     * Listener when file chooser's one property has changed.
     * @param propertyName Property thich change
     * @param listener New listener
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        chooser.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Veto listener to the File chooser.
     * @param listener New listener
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        chooser.addVetoableChangeListener(listener);
    }

    /**
     * Removes listener from file chooser.
     * @param listener Listener to be removed.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        chooser.removePropertyChangeListener(listener);
    }

    /**
     * Removes  specific listener of one property.
     * @param propertyName Property of the listener
     * @param listener Listener to be rempved
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        chooser.removePropertyChangeListener(propertyName, listener);
    }

    /**
     *  Removes vetoable change listener.
     * @param listener Listenr to be removed
     */
    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        chooser.removeVetoableChangeListener(listener);
    }

    /**
     * Sets the size of JFileChooser.
     *
     * @param d New size
     */
    public void setSize(Dimension d) {
        chooser.setSize(d);
    }

    /**
     * Sets the size of JFileChooser.
     *
     * @param width Width
     * @param height Height
     */
    public void setSize(int width, int height) {
        chooser.setSize(width, height);
    }

    /**
     * Sets preffered size of JFileChooser.
     * @param preferredSize New Dimension of the dialog
     */
    public void setPreferredSize(Dimension preferredSize) {
        chooser.setPreferredSize(preferredSize);
    }

    /**
     * Gets the current directory of selected file .
     *
     * @return Current Direcory
     */
    public File getCurrentDirectory() {
        return chooser.getCurrentDirectory();
    }

    /**
     * Generates a unique filename in current directory.
     *
     * @param name Genereated name
     * @return Generated name
     */
    public File generateEmptyFileNameForName(String name) {
        // Uses "mrv" as the extension.
        return generateEmptyFileNameForName(name, "mrv");
    }

    /**
     * Feneral method to procuce a suitable filename.
     * @param name Prebase name of the name
     * @param format Extension of the file
     * @return Generated file
     */
    public File generateEmptyFileNameForName(String name, String format) {
        // Tries name.format, then name_(1).format, name_(2).format and so on in the current
        // directory, and returns the first that does not exist. For "mol" with "mol.mrv" and
        // "mol_(1).mrv" present, the result is "mol_(2).mrv".
        File f = null;
        int i = 0;
        do {
            f = new File(getCurrentDirectory().getAbsolutePath(),name+intToFileNamePattern(i)+"."+format);
            i++;
        } while(f.exists());
        return f;
    }

    private String intToFileNamePattern(int i) {
        if (0 == i) {
            return "";
        } else {
            return "_("+i+")";
        }
    }

    /**
     * Lisener to be used for Approve and Cancel action.
     * @param listener Lisetener
     */
    public void addActionListener(ActionListener listener) {
        chooser.addActionListener(listener);
    }

    /**
     * Setting a selected file for JFileChooser.
     * @param file Selected file
     */
    public void setSelectedFile(File file) {
        // If the current filter rejects the file, the first added filter that accepts it becomes
        // current. When none does, the filter stays as it is and the file is still selected.
        if (chooser.accept(file)) {
            chooser.setSelectedFile(file);
        } else {
            List<FileFilter> fs = getFileFilters();
            boolean found = false;
            for(int i = 0; i<fs.size() && !found; i++) {
                FileFilter mff = fs.get(i);
                if (mff.accept(file)) {
                    chooser.setFileFilter(mff);
                    found = true;
                }
            }
            chooser.setSelectedFile(file);
        }
    }

    /**
     * Events for cange when frag count changes for the file.
     * Usefull when we have to save more files.
     * @param fragCount New frag count
     */
    public void setFragCount(final int fragCount) {
        // The old value is always -1, so listeners cannot use it. A fragCount of -1 fires no
        // event, because old and new are equal.
        chooser.firePropertyChange("fragCountChange", -1, fragCount);
    }

    /**
     * Gets the wrapped file chooser component.
     *
     * @return The file chooser
     */
    public Component getComponent() {
        return chooser;
    }

    /**
     * Gets the parent of the file chooser.
     *
     * @return Parent container
     */
    public Container getParent() {
        return chooser.getParent();
    }

    /**
     * Approves the current selection.
     */
    public void approveSelection() {
        chooser.approveSelection();
    }

    /**
     * Cancels the current selection.
     */
    public void cancelSelection() {
        chooser.cancelSelection();
    }

    /**
     * Method for getting the structure type. Valid only for output
     * components.
     *
     * @return Structure type
     */

    public SaveStructure getStructuryType() {
        // These output-only getters need an output accessory. Another accessory type throws
        // ClassCastException, and no accessory at all throws NullPointerException.
        return ((MoleculeFileChooserOutputAccessory)chooser.getAccessory()).getStructuryType();
    }

    /**
     * Method for getting the save type. Valid onlt for output components.
     *
     * @return The punched save type
     */
    public SaveType getSaveType() {
        return ((MoleculeFileChooserOutputAccessory)chooser.getAccessory()).getSaveType();
    }

    /**
     * Tells whether appending to an existing file is possible. Valid only for output components.
     *
     * @return True if append is possible
     */
    public boolean isAppendPossible() {
        return ((MoleculeFileChooserOutputAccessory)chooser.getAccessory()).isAppendPossible();
    }

    /**
     * Method for getting current choosed file filter.
     *
     * @return Current choosed file
     */
    public FileFilter getFileFilter() {
        return chooser.getFileFilter();
    }

    /**
     * Gets all applied file filters for JFileChooser, but the AcceptAllFileFilter.
     *
     * @return All available file filters
     */
    public List<FileFilter> getFileFilters() {
        return filters;
    }

    /**
     * Gets the fragent count of molecule saving.
     * Valid only for output components.
     *
     * @return Frag count
     */
    public int getFragCount() {
        return ((MoleculeFileChooserOutputAccessory)chooser.getAccessory()).getFragCount();
    }

    /**
     * Sets a file filter for JFileChooser.
     *
     * @param filter File filter to be set
     */
    public void setFileFilter(FileFilter filter) {
        // A MolFileFilter whose format matches an added filter is replaced by that added instance.
        // This way the chooser selects the instance already in its list rather than an equal copy.
        MolFileFilter presetFilter = foundSamePresetMolFileFilter(filter);
        if (presetFilter != null) {
            chooser.setFileFilter(presetFilter);
        } else {
            chooser.setFileFilter(filter);
        }
    }

    private MolFileFilter foundSamePresetMolFileFilter(FileFilter filter) {
        MolFileFilter presetFilter = null;
        if (filter instanceof MolFileFilter) {
            MolFileFilter mFilter = (MolFileFilter)filter;
            List<FileFilter> ffilters = getFileFilters();
            for (int i=0; i<ffilters.size() && presetFilter == null; i++) {
                // Every added filter must be a MolFileFilter, otherwise this cast throws
                // ClassCastException. The first filter with an equal format wins.
                MolFileFilter f = (MolFileFilter)filters.get(i);
                if (f.getFormat().equals(mFilter.getFormat())) {
                    presetFilter = f;
                }
            }
        }
        return presetFilter;
    }

    /**
     * This method is only responsible to guess the suitable save type
     * for approve button anad the OutputHandler.
     *
     * @param saveType New save type
     */
    public void setPreferredSaveType(SaveType saveType) {
        ((MoleculeFileChooserOutputAccessory)chooser.getAccessory()).setPreferredSaveType(saveType);
    }

    /**
     * Sets the advanced option visible or not.
     *
     * @param advanced Advanced option visibility
     */
    public void setAdvanced(boolean advanced) {
        ((MoleculeFileChooserOutputAccessory)chooser.getAccessory()).setAdvanced(advanced);
    }

    /**
     * Getting
     * @return True if advanced option visible
     */
    public boolean isAdvanced() {
        return ((MoleculeFileChooserOutputAccessory)chooser.getAccessory()).isAdvanced();
    }

    /**
     * Gets files filter that accept all file types.
     *
     * @return All files filter
     */
    public FileFilter getAcceptAllFileFilter() {
        return chooser.getAcceptAllFileFilter();
    }

    /**
     * Selects all molecules. Valid only for input components.
     */
    public void setAllMoleculeSelected() {
        // Valid only with an input accessory; any other accessory type makes this cast throw.
        MoleculeFileChooserInputAccessory accessory = (MoleculeFileChooserInputAccessory) chooser.getAccessory();
        accessory.setAllMoleculeSelected();
    }

    /**
     * Sets whether the molecule to save is special. Valid only for output components.
     *
     * @param isSpecial True if the molecule is special
     */
    public void setSpecialMolecule(boolean isSpecial) {
        MoleculeFileChooserOutputAccessory accessory = (MoleculeFileChooserOutputAccessory) chooser.getAccessory();
        accessory.setSpecialMolecule(isSpecial);
    }
}
