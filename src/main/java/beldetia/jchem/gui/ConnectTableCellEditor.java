/*
 * Supplies a combo box editor for a table that links each database field, given by row through
 * FieldConnectTableModel, to a source. The items offered depend on the kind of field in that row.
 * An ID field offers auto-incrementing or any file field. Structure, SMILES, fingerprint, hash,
 * flags, date and precalculated fields each offer one fixed label. Other fields offer a matching
 * CdTableField name if one exists; otherwise they get "not connected", "molecule name" for VARCHAR
 * types, and the file fields.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.FieldInfo;

import java.awt.Component;
import java.sql.Types;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ConnectTableCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = -3400070568388906617L;
    List<String> fileFields;
    FieldConnectTableModel model;

    public ConnectTableCellEditor(FieldConnectTableModel model, List<String> fileFields) {
        // A single combo box is reused for every row, so its items are rebuilt on each edit.
        super(new JComboBox());
        this.model = model;
        this.fileFields = fileFields;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
            Object value, boolean isSelected, int row, int column) {
        FieldInfo fieldInfo = model.fieldAt(row);
        int type = fieldInfo.getType();
        
        JComboBox combo = (JComboBox) editorComponent;
        // Clears the items from the previously edited row before adding those for this one.
        combo.removeAllItems();

        if (fieldInfo.isId()) {
            combo.addItem("[Auto incrementing]");
            for (String ff : fileFields) combo.addItem(ff);
        } else if (fieldInfo.isStructure()) {
            // DB Field = structure
            combo.addItem("[Structure]");
        } else if (fieldInfo.isSmiles()) {
            // DB Field = smiles
            combo.addItem("[Smiles]");
        } else if (fieldInfo.isFingerprint()) {
            // DB Field = fingerprint 
            combo.addItem("[Fingerprint]");
        } else if (fieldInfo.isHash()) {
            // DB Field = hash code 
            combo.addItem("[Hash code]");
        } else if (fieldInfo.isFlags()) {
            // DB Field = flags
            combo.addItem("[Flags]");
        } else if (fieldInfo.isDate()) {
            // DB Field = last modified date
            combo.addItem("[Timestamp]");
        } else if (fieldInfo.isPrecalculated()) {
            // DB Field = is precalculated
            combo.addItem("[Is precalculated]");
        } else {
            boolean found = false;
            // A column name may match more than one CdTableField; each match adds its own item.
            for (CdTableField cdTableField : CdTableField.values()) {
                // Only the column name is lowercased before comparing, so a match needs
                // getFieldName to return the same text in lower case.
                if (fieldInfo.getName().toLowerCase().equals(cdTableField.getFieldName())) {
                    // DB field is Chemical Terms result field 
                    combo.addItem(cdTableField.getOtherFieldName());
                    found = true;
                }
            }
            if (!found) {
                combo.addItem("[Not connected]");
                // For example, a VARCHAR column with no CdTableField match offers "[Not
                // connected]", "[Molecule name]" and then every file field.
                if (type == Types.VARCHAR || type == Types.LONGVARCHAR) {
                    combo.addItem("[Molecule name]");
                }
                for (String ff : fileFields) combo.addItem(ff);
            }
        }

        // Called after the items are filled so the combo can select the cell's current value;
        // calling it before removeAllItems would lose that selection.
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        return editorComponent;
    }

}
