package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.uif;

import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyContainer;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors.MBooleanPropEditor;
import beldetia.marvin.sketch.swing.modules.propertyeditor.uif.AbstractPropertyEditorDialog;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.MProp;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits the properties of a molecule (its data fields). Values the user types become string
 * properties; boolean properties are edited with a check box.
 */
public class MoleculePropertyEditorDialog extends AbstractPropertyEditorDialog {

    public MoleculePropertyEditorDialog(JComponent parent, final Molecule mol) {
        super(parent, new PropertyContainer() {
            public Set<Map.Entry<String, Object>> propertySet() {
                MPropertyContainer pc = mol.properties();
                // Entries hold the values read now; changing them does not write to the molecule.
                Set<Map.Entry<String, Object>> s = new LinkedHashSet<Map.Entry<String, Object>>();
                for (String k : pc.getKeys()) {
                    s.add(new AbstractMap.SimpleEntry<String, Object>(k, pc.get(k)));
                }
                return s;
            }

            public int propertyCount() {
                return mol.properties().size();
            }

            public Object getProperty(String key) {
                return mol.properties().get(key);
            }

            public void putProperty(String key, Object value) {
                // Typed text becomes a string property, so an edited value keeps its kind only
                // when the editor returned an MProp; null becomes an empty string.
                MProp p = value instanceof MProp ? (MProp) value
                        : new MStringProp(value == null ? "" : value.toString());
                mol.properties().set(key, p);
            }

            public void clearProperties() {
                mol.properties().clear();
            }
        });
    }

    /** Boolean values get the check box editor, the others the text editor of the table. */
    @Override
    protected JTable createTable() {
        // One editor instance serves every boolean cell of the table.
        final MBooleanPropEditor booleanEditor = new MBooleanPropEditor();
        return new JTable(createTableModel()) {
            private static final long serialVersionUID = 1L;

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                // Chosen per cell from its current value: column 1 holds the values, and only
                // boolean properties get the check box.
                if (column == 1 && getValueAt(row, 1) instanceof MBooleanProp) {
                    return booleanEditor;
                }
                return super.getCellEditor(row, column);
            }
        };
    }

    /** Molecules have no reserved properties. */
    @Override
    protected void setUpReservedProperties(JTable table) {
    }

    @Override
    protected String getTitle() {
        return "Molecule Properties";
    }
}
