package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerResultEditor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor of the checker table: a checker row opens the checker's own editor (the
 * default editor when it names none), a result row shows the result.
 */
public class CheckerEditorWrapper extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final DefaultCheckerResultEditor resultEditor = new DefaultCheckerResultEditor();
    /**
     * This is the object last handed in, returned unchanged by getCellEditorValue, so the table
     * gets back the same checker or result instance.
     */
    private Object value;
    private Component component;

    public Component getTableCellEditorComponent(JTable table, Object v, boolean isSelected, int row, int column) {
        value = v;
        if (v instanceof StructureChecker) {
            StructureChecker c = (StructureChecker) v;
            CheckerEditor editor = CheckerEditorInstanceProvider.getEditor(c);
            if (editor == null) {
                editor = CheckerEditorInstanceProvider.getDefaultEditor();
            }
            component = editor.getEditorComponent(c);
        } else if (v instanceof StructureCheckerResult) {
            component = resultEditor.getTableCellEditorComponent(table, v, isSelected, row, column);
        } else {
            // Any value that is neither a checker nor a result goes to the table's own editor for
            // Object, so plain cells edit as usual.
            component = table.getDefaultEditor(Object.class).getTableCellEditorComponent(table, v, isSelected, row, column);
        }
        return component;
    }

    public Object getCellEditorValue() {
        return value;
    }

    /** The row height the editor component needs. */
    public int getPreferredHeight() {
        // Before any cell has been opened, component is null and DEFAULT_EDITOR_ROW_HEIGHT is
        // used; after that, the height is never below DEFAULT_ROW_HEIGHT.
        return component != null ? Math.max(component.getPreferredSize().height, CheckerTable.DEFAULT_ROW_HEIGHT)
                : CheckerTable.DEFAULT_EDITOR_ROW_HEIGHT;
    }
}
