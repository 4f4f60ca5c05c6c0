package beldetia.calculations.ui;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copies a whole table, whatever is selected, as tab separated text: the column names, then one
 * line per row.
 */
public class FullTableTransferHandler extends TransferHandler {

    @Override
    protected Transferable createTransferable(JComponent c) {
        if (!(c instanceof JTable)) {
            return null;
        }
        JTable table = (JTable) c;
        StringBuilder sb = new StringBuilder();
        for (int col = 0; col < table.getColumnCount(); col++) {
            sb.append(col == 0 ? "" : "\t").append(text(table.getModel().getColumnName(col)));
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            sb.append('\n');
            for (int col = 0; col < table.getColumnCount(); col++) {
                sb.append(col == 0 ? "" : "\t").append(text(table.getValueAt(row, col)));
            }
        }
        return new StringSelection(sb.toString());
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    private static String text(Object o) {
        return o == null ? "" : o.toString();
    }
}
