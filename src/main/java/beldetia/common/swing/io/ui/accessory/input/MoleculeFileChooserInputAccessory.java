package beldetia.common.swing.io.ui.accessory.input;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;

/**
 * Accessory of an open dialog that lets the user choose which records of a multi-record file to read.
 */
public interface MoleculeFileChooserInputAccessory extends MoleculeFileChooserAccessory {

    /**
     * The 0-based indices of the chosen records in increasing order, or null when no choice was made
     * (every record is read).
     * @throws IllegalArgumentException if the typed selection is not a valid range
     */
    int[] getSelectedStructureIndicies();

    /** Selects every record of the current file. */
    void setAllMoleculeSelected();

    /** True when nothing is typed in the selection, that is every record will be read. */
    boolean isSelected();

    /** The number of records in the selected file. */
    int getNumberOfMolecules();
}
