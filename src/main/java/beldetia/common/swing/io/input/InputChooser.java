package beldetia.common.swing.io.input;

import beldetia.common.swing.io.ui.accessory.component.MoleculeViewComponent;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Modal dialog that shows a preview of a structure file and lets the user choose which of its records
 * to read. {@link #getValue()} is {@link JOptionPane#OK_OPTION} (0) when the user accepted.
 */
public class InputChooser implements MoleculeFileChooserInputAccessory {

    private final MoleculeViewComponent view;
    private final JOptionPane pane;
    private final JDialog dialog;

    /**
     * @param parent the component the dialog is placed over
     * @param file the file to preview
     * @param previewOn whether the records are drawn
     * @param withoutMolSelector true to hide the record selector
     */
    public InputChooser(Component parent, File file, boolean previewOn, boolean withoutMolSelector) {
        view = new MoleculeViewComponent(previewOn, withoutMolSelector);
        // The view reads a file only when told that the selected file changed, so it is sent the
        // same event a file chooser would send. This makes the record count known before
        // setVisible.
        view.propertyChange(new PropertyChangeEvent(this, JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, null, file));
        pane = new JOptionPane(view, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        dialog = pane.createDialog(parent, "Open " + file.getName());
        dialog.setResizable(true);
    }

    /**
     * Shows (modally) or hides the dialog. A file of at most one record needs no choice: the dialog is
     * then not shown and counts as accepted.
     */
    public void setVisible(boolean b) {
        // Skipping the dialog still sets the pane value, so getValue reports OK (0) as if the user
        // had accepted.
        if (b && view.getNumberOfMolecules() <= 1) {
            pane.setValue(JOptionPane.OK_OPTION);
            return;
        }
        dialog.setVisible(b);
    }

    /** The option the user closed the dialog with; -1 ({@link JOptionPane#CLOSED_OPTION}) if none. */
    public Integer getValue() {
        Object v = pane.getValue();
        // The value is not an Integer until a button is pressed (and is null if the window is
        // closed), so these cases give -1.
        return v instanceof Integer ? (Integer) v : JOptionPane.CLOSED_OPTION;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        view.propertyChange(evt);
    }

    @Override
    public int[] getSelectedStructureIndicies() {
        return view.getSelectedStructureIndicies();
    }

    @Override
    public void setAllMoleculeSelected() {
        view.setAllMoleculeSelected();
    }

    @Override
    public boolean isSelected() {
        return view.isSelected();
    }

    @Override
    public int getNumberOfMolecules() {
        return view.getNumberOfMolecules();
    }
}
