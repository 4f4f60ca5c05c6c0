package beldetia.standardizer.actions.editors;

import beldetia.standardizer.actions.ReplaceAtomsAction;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor of the replace atoms action: the element symbols of the atom to replace and of its
 * replacement, and whether valence errors are allowed. A symbol that names no element is shown in
 * red and leaves the action unchanged.
 */
public class ReplaceAtomsActionEditor implements ActionEditor<ReplaceAtomsAction> {

    private final JTextField queryField = new JTextField(6);
    private final JTextField replaceField = new JTextField(6);
    private final JCheckBox valenceBox = new JCheckBox("Allow valence error");
    private JPanel panel;
    private ReplaceAtomsAction action;
    /**
     * Set while the fields are filled from an action, so the listeners do not write those values
     * back into it.
     */
    private boolean updating;

    public ReplaceAtomsActionEditor() {
        queryField.getDocument().addDocumentListener(new SymbolListener(queryField, true));
        replaceField.getDocument().addDocumentListener(new SymbolListener(replaceField, false));
        // Ignores clicks before an action is set and while its values are being loaded.
        valenceBox.addActionListener(e -> {
            if (action != null && !updating) {
                action.setAllowValenceError(valenceBox.isSelected());
            }
        });
    }

    /** The editor panel. */
    public JComponent getComponent() {
        // Built on the first call only; later calls return the same panel with the same fields.
        if (panel == null) {
            CellConstraints cc = new CellConstraints();
            panel = new JPanel(new FormLayout("pref, 2dlu, fill:pref:grow", "min, 2dlu, min, 2dlu, min"));
            panel.add(new JLabel("Atom to replace"), cc.xy(1, 1));
            panel.add(queryField, cc.xy(3, 1));
            panel.add(new JLabel("Replace with"), cc.xy(1, 3));
            panel.add(replaceField, cc.xy(3, 3));
            panel.add(valenceBox, cc.xyw(1, 5, 3));
        }
        return panel;
    }

    @Override
    public JComponent getEditorComponent(ReplaceAtomsAction value) {
        action = value;
        // setText fires the document listeners. Because updating is set, they neither read the
        // symbol nor change the action.
        updating = true;
        try {
            queryField.setText(symbol(value.getQueryAtom()));
            replaceField.setText(symbol(value.getReplaceAtom()));
            valenceBox.setSelected(value.isAllowValenceError());
        } finally {
            updating = false;
        }
        return getComponent();
    }

    private static String symbol(MolAtom atom) {
        // A missing atom is shown as an empty field.
        return atom == null ? "" : atom.getSymbol();
    }

    /** Copies a valid element symbol of its field into the action. */
    private class SymbolListener implements DocumentListener {
        private final JTextField field;
        private final boolean query;

        SymbolListener(JTextField field, boolean query) {
            this.field = field;
            this.query = query;
        }

        private void changed() {
            if (updating || action == null) {
                return;
            }
            // A result of zero or less, which includes empty text, means no element. The field
            // turns red and the action keeps its previous atom.
            int atno = PeriodicSystem.getAtomicNumber(field.getText().trim());
            if (atno <= 0) {
                field.setForeground(Color.RED);
                return;
            }
            field.setForeground(Color.BLACK);
            if (query) {
                // A new atom is set on every edit that forms a valid symbol. For example, typing
                // "Cl" sets carbon after "C", then chlorine.
                action.setQueryAtom(new MolAtom(atno));
            } else {
                action.setReplaceAtom(new MolAtom(atno));
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        /**
         * Attribute changes are handled like text changes; changed() rereads the whole field each
         * time.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
            changed();
        }
    }
}
