package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableCellEditor;

/**
 * Text cell editor for long values: the text is edited in an area that scrolls inside the cell
 * (lines longer than the cell, several lines). Editing starts with a double click or typing.
 */
public class ScrollableCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final JTextArea text = new JTextArea();
    private final JScrollPane scroll = new JScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    public ScrollableCellEditor() {
        // No border, so the editor fits the cell without an extra frame.
        scroll.setBorder(null);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column) {
        text.setFont(table.getFont());
        text.setText(value == null ? "" : value.toString());
        // The caret starts at the beginning, so a long text shows its start.
        text.setCaretPosition(0);
        return scroll;
    }

    @Override
    public Object getCellEditorValue() {
        // Always a String, whatever type the cell held before.
        return text.getText();
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        // Typing and other events that are not mouse events start editing at once; a single click
        // only selects.
        return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
    }
}
