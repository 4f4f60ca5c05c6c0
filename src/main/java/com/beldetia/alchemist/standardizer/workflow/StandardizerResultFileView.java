package com.beldetia.alchemist.standardizer.workflow;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeFileView;
import com.beldetia.alchemist.utils.collections.NullSelectionModel;
import com.beldetia.alchemist.utils.filtering.FilteredIndexMap;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the result log of a Standardizer run: for each record the input
 * structure, the applied actions and the standardized structure. The log file
 * (written by {@link StandardizerResultLoggerImpl}) holds the standardized
 * molecules with the input structure and the applied actions as properties.
 * Rows can be filtered to changed or unchanged records.
 */
public class StandardizerResultFileView extends MoleculeFileView {

    /**
     * Record filters of the result view.
     */
    public enum Filter implements com.beldetia.alchemist.utils.filtering.Filter<MoleculeGraph> {
        /** Every record. */
        None,
        /** Records changed by at least one action. */
        Changed,
        /** Records no action changed. */
        Unchanged;

        @Override
        public boolean check(MoleculeGraph molecule) {
            // A null molecule passes every filter, and with None every record passes.
            if (molecule == null || this == None) {
                return true;
            }
            String actions = MPropHandler.convertToString(molecule.properties(), APPLIED_ACTIONS_PROPERTY);
            // An action list that is null, blank or the text "null" counts as unchanged. Any other
            // text counts as changed.
            boolean changed = actions != null && !actions.trim().isEmpty() && !NULL_STRING.equalsIgnoreCase(actions);
            return this == Changed ? changed : !changed;
        }
    }

    /**
     * Property of the logged molecule holding the input structure (MRV).
     */
    static final String ORIGINAL_STRUCTURE_PROPERTY = "Original Structure";
    /**
     * Property of the logged molecule holding the applied action names.
     */
    static final String APPLIED_ACTIONS_PROPERTY = "Applied Actions";

    private static final String NULL_STRING = "null";

    private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    private FilteredIndexMap<MoleculeGraph> filteredIndexMap = null;
    /**
     * Maps a filtered row position to the record index shown there.
     */
    private final Map<Integer, Integer> indexCache = Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>(100, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        // Access order with this bound keeps the 100 most recently used row positions. An evicted
        // row shows no label until it is filled again.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
            return size() > 100;
        }
    });

    private class ResultUpdateStrategy extends DefaultUpdateStrategy {

        private Filter filter = Filter.None;

        @Override
        protected void updateCell(MoleculeGraph molecule, int row, int col) {
            // A null molecule clears all three columns of the row.
            if (molecule == null) {
                super.updateCell(null, row, col);
                setValueAt(null, row, col + 1);
                setValueAt(null, row, col + 2);
            } else if (col == 0 && molecule instanceof Molecule) {
                // If the input structure cannot be imported, the input cell is left empty and the
                // row is still shown.
                Molecule original = null;
                try {
                    original = MolImporter.importMol(String.valueOf(((Molecule) molecule).getPropertyObject(ORIGINAL_STRUCTURE_PROPERTY)));
                    // Structures without coordinates are cleaned in 2D so they can be drawn.
                    if (original.getDim() == 0) {
                        Cleaner.clean(original, 2, null);
                    }
                } catch (MolFormatException e) {
                    Logger.getLogger(StandardizerResultFileView.class.getName()).log(Level.WARNING, "Can not import original structure data", e);
                }
                // Column col holds the input, col + 1 the actions and col + 2 the standardized
                // molecule.
                super.updateCell(original, row, col);
                // String.valueOf turns a missing property into "null", which toHTML shows as an
                // empty cell.
                setValueAt(toHTML(String.valueOf(((Molecule) molecule).getPropertyObject(APPLIED_ACTIONS_PROPERTY))), row, col + 1);
                setValueAt(molecule, row, col + 2);
            }
        }

        @Override
        protected void updateCell(int position, int row, int col) {
            // The call for column 0 fills the whole row, so the other columns need no work.
            if (col != 0) {
                return;
            }
            if (filter == null || Filter.None.equals(filter)) {
                // Without a filter, the row shows record index + row directly.
                updateCell(getMolecule(index + row), row, col);
                return;
            }
            // Walks the records from the nearest mapped point until the (index + row)-th record
            // passing the filter.
            long[] start = filteredIndexMap != null ? filteredIndexMap.getStartPointForSearch(filter, index + row) : new long[]{0, -1};
            // start[0] is the record to search from and start[1] is the zero-based count of
            // passing records before it. With no map, the search starts at record 0 with count -1.
            long position0 = start[0];
            long filtered = start[1];
            while (position0 < dataCount) {
                MoleculeGraph molecule = getMolecule((int) position0);
                if (filter.check(molecule)) {
                    filtered++;
                    // Example: index 10 and row 2 stop at the 13th passing record, which has count
                    // 12.
                    if (filtered >= index + row) {
                        // The record index is cached for the row label.
                        indexCache.put(index + row, (int) position0);
                        updateCell(molecule, row, col);
                        return;
                    }
                }
                position0++;
            }
            // When fewer records pass than there are rows, the remaining rows are cleared.
            updateCell(null, row, col);
        }

        @Override
        public void scrollBarValueChanged(AdjustmentEvent event) {
            // Negative scroll values are clamped to 0.
            index = Math.max(event.getValue(), 0);
        }

        @Override
        public void updateScrollBar() {
            // While loading, only the records cached so far are counted. The filtered count is
            // used only once loading is done.
            int maxValue = loading ? moleculeCache.size() : dataCount;
            if (filteredIndexMap != null && !loading) {
                maxValue = (int) filteredIndexMap.getFilteredDataCount(filter);
            }
            getScrollBar().setVisible(maxValue > getVisibleRowsCount());
            // This leaves room for a full last page. With 10 records and 4 visible rows the
            // maximum becomes 7, and with extent 1 the top row goes up to record 6, showing
            // records 6 to 9.
            maxValue -= getVisibleRowsCount() - 1;
            getScrollBar().getModel().setRangeProperties(
                    Math.max(Math.min(getScrollBar().getValue(), maxValue - 1), 0), 1, 0, maxValue, true);
            getScrollBar().setValueIsAdjusting(false);
        }

        private int getIndex() {
            return index;
        }

        private void setFilter(Filter filter) {
            this.filter = filter;
            // Cached positions belong to the old filter.
            indexCache.clear();
            updateGrid();
            updateScrollBar();
        }
    }

    /**
     * @param visibleRowsCount number of rows shown at once
     */
    public StandardizerResultFileView(int visibleRowsCount) {
        // Three columns: input structure, applied actions and standardized structure.
        super(visibleRowsCount, 3, JScrollBar.VERTICAL);
        setUpdateStrategy(new ResultUpdateStrategy());
        setLabelVisible(true);
        getTable().getColumnModel().getColumn(0).setHeaderValue("Input Structure");
        getTable().getColumnModel().getColumn(1).setHeaderValue("Applied Actions");
        getTable().getColumnModel().getColumn(2).setHeaderValue("Standardized Structure");
    }

    /**
     * Action names are split on ", ", the separator the logger writes, and shown one per line.
     * Null or "null" gives an empty cell.
     */
    private static String toHTML(String actions) {
        if (actions == null || NULL_STRING.equalsIgnoreCase(actions)) {
            return "";
        }
        StringBuilder builder = new StringBuilder("<html><body><div style=\"font-size:7px;font-face:arial;\">");
        for (String line : actions.split(", ")) {
            if (!line.isEmpty()) {
                builder.append("&nbsp;-&nbsp;").append(line).append("<br>");
            }
        }
        return builder.append("</div></body></html>").toString();
    }

    @Override
    protected TableCellRenderer getCellRenderer(int row, int column) {
        // The actions column holds HTML text, which the default label renderer draws.
        return column == 1 ? defaultRenderer : super.getCellRenderer(row, column);
    }

    @Override
    protected String getLabelForCell(int row, int column) {
        if (column != 0) {
            return "";
        }
        ResultUpdateStrategy strategy = (ResultUpdateStrategy) getUpdateStrategy();
        if (Filter.None.equals(strategy.filter)) {
            // Unfiltered rows are numbered from 1 by record position.
            return String.valueOf(getScrollBar().getValue() + row + 1);
        }
        Integer position = indexCache.get(strategy.getIndex() + row);
        // Filtered rows take their number from the cache. A row not in it gets no label.
        return position == null ? "" : String.valueOf(position + 1);
    }

    @Override
    protected JPanel getTableContainer() {
        // Built once, on the first call.
        if (tableContainer == null) {
            tableContainer = new JPanel(tableContainerLayout);
            JPanel panel = new JPanel(new BorderLayout());
            // The table is not inside a scroll pane, so its header is added by hand.
            panel.add(getTable().getTableHeader(), BorderLayout.NORTH);
            panel.add(getTable(), BorderLayout.CENTER);
            tableContainer.add(panel, "tableConstraint");
            tableContainer.add(getWaitPanel(), "waitConstraint");
            // The table is shown first; the wait panel is the other view under the same layout.
            tableContainerLayout.show(tableContainer, "tableConstraint");
            // Rows are never highlighted as selected.
            getTable().setSelectionModel(new NullSelectionModel());
            getManualScrollKeyAdapter().enable();
        }
        return tableContainer;
    }

    /**
     * Shows only the records passing the filter.
     *
     * @param filter the filter
     */
    public void setFilter(Filter filter) {
        ((ResultUpdateStrategy) getUpdateStrategy()).setFilter(filter);
    }

    /**
     * Sets the index map of the log, made while it was written, which speeds up
     * finding filtered records.
     *
     * @param map the index map
     */
    public void setFilteredIndexMap(FilteredIndexMap<MoleculeGraph> map) {
        // With no map, filtered searches walk from the first record.
        this.filteredIndexMap = map;
    }

    @Override
    public JTable getTable() {
        return super.getTable();
    }
}
