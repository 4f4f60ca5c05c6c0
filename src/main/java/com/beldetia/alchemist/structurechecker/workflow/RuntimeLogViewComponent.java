package com.beldetia.alchemist.structurechecker.workflow;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.logger.StructureCheckerLogger;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeCellRenderer;
import com.beldetia.alchemist.utils.collections.NullSelectionModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Live view of a running structure check, taking the checker's logger
 * callbacks: the latest records, newest first, with the input structure and
 * its issues and, in comparing mode (fixing), the applied fixers, the output
 * structure and the remaining issues. Records are only taken while logging is
 * enabled; the callbacks may come from any thread.
 */
public class RuntimeLogViewComponent extends JPanel implements StructureCheckerLogger {

    private static final long serialVersionUID = 1L;

    /**
     * Number of records kept in the view.
     */
    static final int MAXIMUM_ROWS = 50;

    /**
     * The last three columns are shown only in comparing mode.
     */
    private static final String[] COLUMNS = {"#", "Input Structure", "Identified Issues", "Applied Fixers", "Output Structure", "Remaining Issues"};

    private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    /**
     * Columns 3 to 5, kept so they can be removed and added back.
     */
    private final TableColumn[] fixColumns = new TableColumn[3];
    private final JLabel checkerLabel = new JLabel(" ");
    /**
     * Volatile because it is read and written outside the lock.
     */
    private volatile boolean loggingEnabled = true;
    /**
     * Starts true, matching the table built with all columns.
     */
    private boolean comparingViewMode = true;
    /**
     * Touched only on the event thread.
     */
    private long count = 0;
    private List<StructureChecker> checkerList = Collections.emptyList();

    // The record being logged: set by onFirstCheck, completed by onLastCheck.
    private Molecule pendingOriginal = null;
    private String pendingIssues = null;
    private final List<String> pendingFixers = new ArrayList<String>();

    public RuntimeLogViewComponent() {
        super(new BorderLayout());
        table.setName("runtimelogtable");
        // Tall rows leave room for structure drawings.
        table.setRowHeight(100);
        table.setSelectionModel(new NullSelectionModel());
        MoleculeCellRenderer renderer = new MoleculeCellRenderer();
        table.getColumnModel().getColumn(1).setCellRenderer(renderer);
        table.getColumnModel().getColumn(4).setCellRenderer(renderer);
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        for (int i = 0; i < fixColumns.length; i++) {
            fixColumns[i] = table.getColumnModel().getColumn(3 + i);
        }
        add(checkerLabel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    @Override
    public synchronized void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        if (!loggingEnabled) {
            return;
        }
        // Cloned so later fixing does not change the input shown.
        pendingOriginal = molecule.cloneMolecule();
        pendingIssues = describe(resultList);
        // Fixers of the previous record are dropped.
        pendingFixers.clear();
    }

    @Override
    public synchronized void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
            StructureFixer appliedFixer, boolean fixResult) {
        // Only fixers that succeeded are listed.
        if (loggingEnabled && fixResult && appliedFixer != null) {
            pendingFixers.add(appliedFixer.getName());
        }
    }

    @Override
    public synchronized void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // With no pending input the record is dropped rather than shown half. This happens when
        // logging was off at the first check or the view was reset.
        if (!loggingEnabled || pendingOriginal == null) {
            return;
        }
        // Values are captured now because the pending fields are reused for the next record.
        final Object[] row = {null, pendingOriginal, pendingIssues, join(pendingFixers),
            molecule.cloneMolecule(), describe(resultList)};
        // Marks the record done, so a second last check adds no row.
        pendingOriginal = null;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Numbered on the event thread, so numbers follow insertion order.
                count++;
                row[0] = count;
                // Newest first. The oldest rows are cut from the bottom to keep MAXIMUM_ROWS.
                model.insertRow(0, row);
                while (model.getRowCount() > MAXIMUM_ROWS) {
                    model.removeRow(model.getRowCount() - 1);
                }
            }
        });
    }

    /**
     * @param resultList checker results of a molecule
     * @return the names of the issues found, "No issues" if none
     */
    static String describe(List<StructureCheckerResult> resultList) {
        List<String> names = new ArrayList<String>();
        if (resultList != null) {
            for (StructureCheckerResult result : resultList) {
                if (result != null) {
                    names.add(result.getName());
                }
            }
        }
        // A null list, an empty one or one holding only nulls gives "No issues".
        return names.isEmpty() ? "No issues" : join(names);
    }

    private static String join(List<String> names) {
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * Empties the view before a new run.
     */
    public synchronized void resetView() {
        // A record in progress is dropped so it does not show after the reset.
        pendingOriginal = null;
        pendingFixers.clear();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The count is reset together with the rows on the event thread.
                model.setRowCount(0);
                count = 0;
            }
        });
    }

    /**
     * Sets the checkers of the run, named above the records.
     *
     * @param checkers the checkers
     */
    public void setCheckerList(final List<StructureChecker> checkers) {
        // Copied, so later changes to the caller's list do not affect it.
        this.checkerList = checkers == null ? Collections.<StructureChecker>emptyList() : new ArrayList<StructureChecker>(checkers);
        final List<String> names = new ArrayList<String>();
        for (StructureChecker checker : checkerList) {
            names.add(checker.getDescriptor().getName());
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A single space keeps the label's height when no checker is named.
                checkerLabel.setText(names.isEmpty() ? " " : "Checking: " + join(names));
            }
        });
    }

    public List<StructureChecker> getCheckerList() {
        return Collections.unmodifiableList(checkerList);
    }

    /**
     * Shows or hides the fixing columns (applied fixers, output structure,
     * remaining issues).
     *
     * @param comparing true when the run fixes the structures
     */
    public void setComparingViewMode(final boolean comparing) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Adding columns already shown would repeat them, so an unchanged mode does
                // nothing.
                if (comparing == comparingViewMode) {
                    return;
                }
                comparingViewMode = comparing;
                for (TableColumn column : fixColumns) {
                    if (comparing) {
                        // The fixing columns are last, so appending them restores their place.
                        table.addColumn(column);
                    } else {
                        table.removeColumn(column);
                    }
                }
            }
        });
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * @param loggingEnabled false to ignore the records logged, e.g. while the
     * view is hidden
     */
    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }
}
