package beldetia.marvin.sketch.swing.modules.propertyeditor.atom.uif;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.uif.AbstractPropertyEditorDialog;
import beldetia.struc.MolAtom;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Edits the properties of an atom as a table of keys and text values.
 */
public class AtomPropertyEditorDialog extends AbstractPropertyEditorDialog {

    /**
     * Adapts the atom to the dialog; every call goes straight to the atom.
     */
    public AtomPropertyEditorDialog(JComponent parent, final MolAtom atom) {
        super(parent, new PropertyContainer() {
            public Set<Map.Entry<String, Object>> propertySet() {
                // A fresh set of entries holding the values read now; setting an entry's value
                // does not change the atom.
                Set<Map.Entry<String, Object>> s = new LinkedHashSet<Map.Entry<String, Object>>();
                for (String k : atom.propertyKeySet()) {
                    s.add(new AbstractMap.SimpleEntry<String, Object>(k, atom.getProperty(k)));
                }
                return s;
            }

            public int propertyCount() {
                return atom.propertyCount();
            }

            public Object getProperty(String key) {
                return atom.getProperty(key);
            }

            public void putProperty(String key, Object value) {
                atom.putProperty(key, value);
            }

            public void clearProperties() {
                atom.clearProperties();
            }
        });
    }

    @Override
    protected JTable createTable() {
        // A plain table, so its cell editors come from the table defaults.
        return new JTable(createTableModel());
    }

    /** Atoms have no reserved properties. */
    @Override
    protected void setUpReservedProperties(JTable table) {
    }

    @Override
    protected String getTitle() {
        return "Atom Properties";
    }
}
