package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a checker result in a table cell: the icon and the error message of the checker that
 * found it, with its help text as tooltip.
 */
public class ResultCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The superclass sets colours, border and a text from the value first; for a result, its
        // own text, icon and tooltip then replace them.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof StructureCheckerResult) {
            StructureCheckerResult r = (StructureCheckerResult) value;
            setText(r.getDescription());
            setIcon(r.getIcon());
            setToolTipText(r.getHelpText());
        }
        return this;
    }
}
