package beldetia.standardizer.actions.editors;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.standardizer.advancedactions.StripSaltsAction;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Editor of the strip salts action: whether the built-in salt dictionary is used, whether the
 * last component is kept, and the custom salts (name and SMILES/SMARTS), which are used when the
 * dictionary is off.
 */
public class StripSaltsActionEditor implements ActionEditor<StripSaltsAction> {

    private final JCheckBox defaultBox = new JCheckBox("Use default salt dictionary");
    private final JCheckBox keepLastBox = new JCheckBox("Keep the last component");
    private final DefaultListModel<String> saltModel = new DefaultListModel<String>();
    private final JList<String> saltList = new JList<String>(saltModel);
    private final JTextField nameField = new JTextField(8);
    private final JTextField structureField = new JTextField(16);
    private JPanel panel;
    private StripSaltsAction action;
    /**
     * Set while the controls are filled from an action, so the listeners ignore those events.
     */
    private boolean updating;

    public StripSaltsActionEditor() {
        // Switching the dictionary also enables or disables the custom salt controls.
        defaultBox.addActionListener(e -> {
            if (action != null && !updating) {
                action.setUseDefaultSalts(defaultBox.isSelected());
                updateEnabled();
            }
        });
        keepLastBox.addActionListener(e -> {
            if (action != null && !updating) {
                action.setDontRemoveLastComponent(keepLastBox.isSelected());
            }
        });
    }

    /** The editor panel. */
    public JComponent getComponent() {
        // Built on the first call only; the Add and Remove buttons exist only from then on.
        if (panel == null) {
            JButton add = new JButton("Add");
            add.addActionListener(e -> addSalt());
            JButton remove = new JButton("Remove");
            remove.addActionListener(e -> removeSelected());
            CellConstraints cc = new CellConstraints();
            panel = new JPanel(new FormLayout("pref, 2dlu, fill:pref:grow, 2dlu, pref",
                    "min, 2dlu, min, 4dlu, fill:60dlu:grow, 2dlu, min, 2dlu, min"));
            panel.add(defaultBox, cc.xyw(1, 1, 5));
            panel.add(keepLastBox, cc.xyw(1, 3, 5));
            panel.add(new JScrollPane(saltList), cc.xyw(1, 5, 3));
            panel.add(remove, cc.xy(5, 5, "fill, top"));
            panel.add(new JLabel("Name"), cc.xy(1, 7));
            panel.add(nameField, cc.xy(3, 7));
            panel.add(new JLabel("Structure"), cc.xy(1, 9));
            panel.add(structureField, cc.xy(3, 9));
            panel.add(add, cc.xy(5, 9));
        }
        return panel;
    }

    @Override
    public JComponent getEditorComponent(StripSaltsAction value) {
        action = value;
        updating = true;
        try {
            defaultBox.setSelected(value.isUseDefaultSalts());
            keepLastBox.setSelected(value.isDontRemoveLastComponent());
            // Rebuilds the list from the action; it needs the action to be set first.
            refreshList();
            updateEnabled();
        } finally {
            updating = false;
        }
        return getComponent();
    }

    private void refreshList() {
        saltModel.clear();
        for (int i = 0; i < action.getSaltCount(); i++) {
            String smiles;
            try {
                // A salt that cannot be exported is shown as "?" rather than dropped. This keeps
                // list entry i equal to salt i, which removeSelected relies on.
                smiles = MolExporter.exportToFormat(action.getMolecule(i), "smarts");
            } catch (IOException e) {
                smiles = "?";
            }
            saltModel.addElement(action.getSaltID(i) + ": " + smiles);
        }
    }

    private void updateEnabled() {
        // Custom salt controls are enabled only while the default dictionary is off.
        boolean custom = !defaultBox.isSelected();
        saltList.setEnabled(custom);
        nameField.setEnabled(custom);
        structureField.setEnabled(custom);
    }

    private void addSalt() {
        // A blank structure is ignored. A blank name falls back to the structure text, so an empty
        // name with structure "[Na+]" is added under the name "[Na+]".
        if (action == null || structureField.getText().trim().isEmpty()) {
            return;
        }
        try {
            Molecule salt = MolImporter.importMol(structureField.getText().trim());
            String name = nameField.getText().trim();
            action.addSalt(name.isEmpty() ? structureField.getText().trim() : name, salt);
            // Fields are cleared only after a successful add; on a read error the dialog is shown
            // and the input stays for correction.
            nameField.setText("");
            structureField.setText("");
            refreshList();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(panel, "The structure can not be read: " + e.getMessage(),
                    "Strip Salts", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void removeSelected() {
        // Selected list positions equal salt indices, because refreshList adds exactly one entry
        // per salt, in order.
        if (action != null && saltList.getSelectedIndices().length > 0) {
            action.removeSalts(saltList.getSelectedIndices());
            refreshList();
        }
    }
}
