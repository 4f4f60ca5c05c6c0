package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a checker in a table cell: its icon and name (greyed when the checker cannot run here),
 * with a tooltip of its description.
 */
public class CheckerCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The superclass sets colours and text from the value. The lines below overwrite text,
        // icon and state for checkers only.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof StructureChecker) {
            StructureChecker c = (StructureChecker) value;
            String custom = c.getDescriptor().getCustomName();
            // An empty custom name counts as none.
            setText(custom != null && !custom.isEmpty() ? custom : c.getDescriptor().getName());
            setIcon(c.getDescriptor().getIcon());
            // An unavailable checker is greyed out, not hidden.
            setEnabled(c.isAvailable());
            setToolTipText(getToolTipForItem(c));
        }
        return this;
    }

    /** The tooltip of a checker; subclasses may add a line. */
    protected String getToolTipForItem(StructureChecker checker) {
        return getToolTip(checker, null);
    }

    /**
     * A tooltip of the checker's description with an extra line below.
     * @param extra the extra line, or null
     */
    public String getToolTip(StructureChecker checker, Object extra) {
        String d = checker.getDescriptor().getDescription();
        // The extra line goes below in italics. Without a description the name is shown, and both
        // texts go into the HTML unchanged.
        return "<html>" + (d != null ? d : checker.getDescriptor().getName())
                + (extra != null ? "<br><i>" + extra + "</i>" : "") + "</html>";
    }
}
