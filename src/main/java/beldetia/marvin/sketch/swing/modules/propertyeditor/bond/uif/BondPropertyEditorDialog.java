package beldetia.marvin.sketch.swing.modules.propertyeditor.bond.uif;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.uif.AbstractPropertyEditorDialog;
import beldetia.struc.MolBond;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Edits the properties of a bond as a table of keys and text values.
 */
public class BondPropertyEditorDialog extends AbstractPropertyEditorDialog {

    public BondPropertyEditorDialog(JComponent parent, final MolBond bond) {
        super(parent, new PropertyContainer() {
            public Set<Map.Entry<String, Object>> propertySet() {
                // A new set over the bond's entries, in the bond's order.
                return new LinkedHashSet<Map.Entry<String, Object>>(bond.propertySet());
            }

            public int propertyCount() {
                return bond.propertyCount();
            }

            public Object getProperty(String key) {
                return bond.getProperty(key);
            }

            public void putProperty(String key, Object value) {
                bond.putProperty(key, value);
            }

            public void clearProperties() {
                // Iterates that copy, so removing properties from the bond does not change the set
                // being walked; the bond is emptied one key at a time.
                for (Map.Entry<String, Object> e : propertySet()) {
                    bond.removeProperty(e.getKey());
                }
            }
        });
    }

    @Override
    protected JTable createTable() {
        return new JTable(createTableModel());
    }

    /** Bonds have no reserved properties. */
    @Override
    protected void setUpReservedProperties(JTable table) {
    }

    @Override
    protected String getTitle() {
        return "Bond Properties";
    }
}
