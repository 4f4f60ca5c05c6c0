package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.result.StructureCheckerResult;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * Shows a checker result in a checker table row opened for editing: the checker's error message
 * and the number of atoms and bonds concerned. The result itself is not changed.
 */
public class DefaultCheckerResultEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final JTextArea text = new JTextArea();
    /**
     * The result is kept and returned as is; this editor never changes it.
     */
    private Object value;

    public DefaultCheckerResultEditor() {
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
    }

    public Component getTableCellEditorComponent(JTable table, Object v, boolean isSelected, int row, int column) {
        value = v;
        // Any other value is shown through String.valueOf, so null shows as "null".
        text.setText(v instanceof StructureCheckerResult ? describe((StructureCheckerResult) v) : String.valueOf(v));
        return text;
    }

    static String describe(StructureCheckerResult r) {
        // For example, a result with description D, two atoms and one bond gives "D", then "2
        // atom(s), 1 bond(s)" on a second line.
        return r.getDescription() + "\n" + r.getAtoms().size() + " atom(s), " + r.getBonds().size() + " bond(s)";
    }

    public Object getCellEditorValue() {
        return value;
    }

    /** The row height the text needs. */
    public int getPreferredHeight() {
        // At least 40 pixels, even for a single line of text.
        return Math.max(text.getPreferredSize().height, 40);
    }
}
