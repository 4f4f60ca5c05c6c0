package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.util.SaveType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The choice between appending to the selected file and overwriting it. Appending is offered only when
 * the selected file exists. A change of the choice is fired as {@code "saveTypeChangeEvent"} with the
 * new {@link SaveType}.
 */
public class MoleculeSaveTypeOptions extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private final JRadioButton overwrite = new JRadioButton("Overwrite", true);
    private final JRadioButton append = new JRadioButton("Append", false);
    private SaveType type = SaveType.OVERWRITE;

    public MoleculeSaveTypeOptions() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ButtonGroup g = new ButtonGroup();
        g.add(overwrite);
        g.add(append);
        add(overwrite);
        add(append);
        overwrite.addActionListener(e -> setType(SaveType.OVERWRITE));
        append.addActionListener(e -> setType(SaveType.APPEND));
        // No file is selected at first, so appending starts disabled.
        append.setEnabled(false);
    }

    private void setType(SaveType t) {
        SaveType old = type;
        type = t;
        (t == SaveType.APPEND ? append : overwrite).setSelected(true);
        // firePropertyChange sends nothing when old equals t, so clicking the already selected
        // button fires no event.
        firePropertyChange("saveTypeChangeEvent", old, t);
    }

    /** Follows the chooser's selected file: appending needs an existing file. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // This literal equals JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.
        if ("SelectedFileChangedProperty".equals(evt.getPropertyName())) {
            File f = (File) evt.getNewValue();
            // A null selection, a directory or a file that does not exist cannot be appended to.
            boolean exists = f != null && f.isFile();
            append.setEnabled(exists);
            // Falling back to overwrite means the current type never needs a file that is not
            // there.
            if (!exists && type == SaveType.APPEND) {
                setType(SaveType.OVERWRITE);
            }
        }
    }

    public SaveType getSaveType() {
        return type;
    }

    /** True when the selected file exists, so the structures can be appended to it. */
    public boolean isAppendPossible() {
        return append.isEnabled();
    }

    /** Chooses a type; appending only if it is possible. */
    public void setPreferredType(SaveType t) {
        setType(t == SaveType.APPEND && !isAppendPossible() ? SaveType.OVERWRITE : t);
    }
}
