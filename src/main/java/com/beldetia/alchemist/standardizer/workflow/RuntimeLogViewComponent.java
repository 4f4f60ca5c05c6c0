package com.beldetia.alchemist.standardizer.workflow;

import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.concurrent.StandardizerResult;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeCellRenderer;
import com.beldetia.alchemist.utils.collections.NullSelectionModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Live view of a running standardization: the latest results (input
 * structure, applied actions, standardized structure), newest first. Results
 * are only taken while logging is enabled; {@link #log} may be called from any
 * thread.
 */
public class RuntimeLogViewComponent extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Number of results kept in the view.
     */
    static final int MAXIMUM_ROWS = 50;

    private final DefaultTableModel model = new DefaultTableModel(
            new Object[]{"#", "Input Structure", "Applied Actions", "Standardized Structure"}, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Volatile because log reads it on worker threads while the UI may change it.
     */
    private volatile boolean loggingEnabled = true;
    /**
     * Touched only on the event dispatch thread, so it needs no lock.
     */
    private long count = 0;

    public RuntimeLogViewComponent() {
        super(new BorderLayout());
        JTable table = new JTable(model);
        table.setName("runtimelogtable");
        table.setRowHeight(100);
        table.setSelectionModel(new NullSelectionModel());
        MoleculeCellRenderer renderer = new MoleculeCellRenderer();
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        table.getColumnModel().getColumn(3).setCellRenderer(renderer);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Adds a result to the view if logging is enabled.
     *
     * @param result the result of one input record
     */
    public void log(final StandardizerResult result) {
        // Checked when log is called. Results queued before logging was disabled still appear.
        if (!loggingEnabled) {
            return;
        }
        // Built on the calling thread, before the handoff to the event dispatch thread.
        final String actions = describe(result);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The numbering keeps counting while old rows are trimmed: the 60th result shows
                // 60 even though only 50 rows remain.
                count++;
                // Row 0 holds the newest result. A failed result leaves the standardized column
                // empty.
                model.insertRow(0, new Object[]{count, result.getOriginal(), actions,
                    result.isExceptionOccured() ? null : result.getStandardized()});
                // Drops the oldest rows from the bottom, keeping at most MAXIMUM_ROWS.
                while (model.getRowCount() > MAXIMUM_ROWS) {
                    model.removeRow(model.getRowCount() - 1);
                }
            }
        });
    }

    /**
     * @param result a result
     * @return the applied action names, or the error message of a failed
     * result
     */
    static String describe(StandardizerResult result) {
        if (result.isExceptionOccured()) {
            // A null exception message shows as "Error: null".
            return "Error: " + result.getOccurredException().getMessage();
        }
        StringBuilder builder = new StringBuilder();
        for (StandardizerAction action : result.getAppliedActions()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(action.getID());
        }
        // Two applied actions with IDs A and B give "A, B". None applied gives "No change".
        return builder.length() == 0 ? "No change" : builder.toString();
    }

    /**
     * Empties the view and restarts the numbering.
     */
    public void clear() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs after log calls queued earlier; results queued later are numbered from 1.
                model.setRowCount(0);
                count = 0;
            }
        });
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * @param loggingEnabled false to ignore the results logged, e.g. while
     * the view is hidden
     */
    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }
}
