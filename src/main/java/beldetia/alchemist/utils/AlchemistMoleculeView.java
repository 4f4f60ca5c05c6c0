package beldetia.alchemist.utils;

import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * A grid of molecule cells (rows x columns) paging through the records of a molecule file or
 * stream with a vertical scroll bar: the scroll bar value is the first molecule row shown
 * ({@link #currentRowNum}), and only the molecules of the visible cells are read, by seeking the
 * importer. {@link #importMolecules(String)} counts the records (the count can be stopped with
 * {@link #stopLoading()} from another thread) and fires the property "LoadingStateChanged" true
 * at the start and false at the end. With the toolbar visible, a top panel shows the molecule
 * count and the grid size.
 */
public class AlchemistMoleculeView extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Property fired with true when an import starts and false when it ends. */
    public static final String PROPERTY_KEY_LOADING_STATE = "LoadingStateChanged";

    /** The table of the visible cells. Its name is the card name of the grid in {@link #holderPanel}. */
    protected JTable view;
    /** The model of {@link #view}, one molecule (or null) a cell. */
    protected DefaultTableModel dataModel;
    /** Card layout panel holding the grid (and, in editors, other cards). */
    protected JPanel holderPanel;
    /** Vertical scroll bar over the molecule rows. */
    protected JScrollBar scrollBar;
    /** Importer of the current source, null when empty. */
    protected MolImporter importer;
    /** The current source stream (marked at its start), null for a file or none. */
    protected InputStream inputStream;
    /**
     * Visible grid size, kept within 1 to maxRowNum and 1 to maxColNum.
     */
    protected int rowNum;
    protected int colNum;
    /**
     * Upper bounds of the grid size; also the spinner maxima.
     */
    protected int maxRowNum;
    protected int maxColNum;
    /** Number of molecules. */
    protected int maxMolecules;
    /** Index of the first molecule row shown. */
    protected int currentRowNum;
    /** Progress of the current load or write, 0-100. */
    protected volatile int percent;
    /** True when the top panel (molecule count, grid size) is shown. */
    protected boolean isToolbarVisible;

    /**
     * Volatile because stopLoading() sets it from another thread while records are counted.
     */
    private volatile boolean stopRequested;
    private JPanel topPanel;
    private JLabel countLabel;
    private JSpinner rowSpinner;
    private JSpinner colSpinner;

    /** A view of at most 15 x 15 cells. */
    public AlchemistMoleculeView(int rowNum, int colNum, boolean isToolbarVisible) {
        this(rowNum, colNum, 15, 15, isToolbarVisible);
    }

    public AlchemistMoleculeView(int rowNum, int colNum, int maxRowNum, int maxColNum, boolean isToolbarVisible) {
        super(new BorderLayout());
        this.maxRowNum = maxRowNum;
        this.maxColNum = maxColNum;
        // Clamped: 0 gives 1, and 20 with a maximum of 15 gives 15.
        this.rowNum = Math.max(1, Math.min(rowNum, maxRowNum));
        this.colNum = Math.max(1, Math.min(colNum, maxColNum));
        this.isToolbarVisible = isToolbarVisible;

        dataModel = new DefaultTableModel(this.rowNum, this.colNum) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // Cells only display molecules, so editing is off.
                return false;
            }
        };
        view = new JTable(dataModel);
        // The name doubles as the card name of the grid in holderPanel.
        view.setName("moleculeView");
        view.setTableHeader(null);
        view.setCellSelectionEnabled(true);
        view.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        view.setDefaultRenderer(Object.class, new MoleculeTableCellRenderer());

        // Empty range until something is imported.
        scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
        scrollBar.addAdjustmentListener(e -> {
            // Only a real change reloads. refreshGridLayout sets currentRowNum before setValues,
            // so it does not trigger a second refresh.
            if (scrollBar.getValue() != currentRowNum) {
                currentRowNum = scrollBar.getValue();
                refreshView();
            }
        });

        JPanel grid = new JPanel(new BorderLayout());
        grid.add(view, BorderLayout.CENTER);
        grid.add(scrollBar, BorderLayout.EAST);
        grid.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Row height follows the grid height so the rows fill it.
                fitRowHeight();
            }
        });
        holderPanel = new JPanel(new CardLayout());
        holderPanel.add(grid, view.getName());
        add(holderPanel, BorderLayout.CENTER);
        if (isToolbarVisible) {
            add(getTopPanel(), BorderLayout.NORTH);
        }
    }

    /** Returns the panel with the molecule count and the grid size spinners. */
    public JPanel getTopPanel() {
        if (topPanel == null) {
            topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            countLabel = new JLabel();
            rowSpinner = new JSpinner(new SpinnerNumberModel(rowNum, 1, maxRowNum, 1));
            colSpinner = new JSpinner(new SpinnerNumberModel(colNum, 1, maxColNum, 1));
            // The spinner is set back by updateTopPanel, but setRowCount ignores an unchanged
            // count, so this does not loop.
            rowSpinner.addChangeListener(e -> setRowCount((Integer) rowSpinner.getValue()));
            colSpinner.addChangeListener(e -> setColCount((Integer) colSpinner.getValue()));
            topPanel.add(countLabel);
            topPanel.add(new JLabel("  Rows:"));
            topPanel.add(rowSpinner);
            topPanel.add(new JLabel("Columns:"));
            topPanel.add(colSpinner);
            updateTopPanel();
        }
        return topPanel;
    }

    private void updateTopPanel() {
        if (topPanel != null) {
            // For example, "1 structure" or "12 structures".
            countLabel.setText(maxMolecules + (maxMolecules == 1 ? " structure" : " structures"));
            rowSpinner.setValue(rowNum);
            colSpinner.setValue(colNum);
        }
    }

    private void fitRowHeight() {
        // Before the grid is shown its height is 0, giving rows 1 pixel high. Height 600 with 4
        // rows gives 150.
        int h = view.getParent() == null ? 0 : view.getParent().getHeight();
        view.setRowHeight(Math.max(1, h / rowNum));
    }

    /** Reads the molecules of a file; see the class comment. */
    public void importMolecules(String fileName) {
        startLoading();
        try {
            importer = new MolImporter(fileName);
            // Counting reads past the records, so the file is opened again to leave the importer
            // at the first record.
            countRecords();
            importer.close();
            importer = new MolImporter(fileName);
        } catch (IOException ex) {
            // The source is dropped on failure; endLoading still runs, so the view empties and the
            // loading state ends.
            AlchemistErrorDialog.showError("Cannot read " + fileName, ex);
            closeImporter();
        }
        // Runs on every path, so listeners always get the false state after the true one.
        endLoading();
    }

    /**
     * Reads the molecules of a stream; a stream without mark support is buffered, so that the
     * view can go back to its start to read the cells shown.
     */
    public void importMolecules(InputStream aInputStream) {
        startLoading();
        // A mark limit of Integer.MAX_VALUE keeps reset() working after the whole stream is read.
        // A BufferedInputStream then holds all bytes read in memory.
        inputStream = aInputStream.markSupported() ? aInputStream : new BufferedInputStream(aInputStream);
        inputStream.mark(Integer.MAX_VALUE);
        try {
            importer = new MolImporter(inputStream);
            countRecords();
            // Back to the mark after counting, with a new importer reading from the start.
            inputStream.reset();
            importer = new MolImporter(inputStream);
        } catch (IOException ex) {
            AlchemistErrorDialog.showError("Cannot read the molecules", ex);
            closeImporter();
        }
        endLoading();
    }

    private void startLoading() {
        // Clears a stop requested during an earlier load.
        stopRequested = false;
        percent = 0;
        // The previous source is released before the new one is opened.
        closeImporter();
        maxMolecules = 0;
        firePropertyChange(PROPERTY_KEY_LOADING_STATE, false, true);
    }

    private void countRecords() throws IOException {
        int n = 0;
        int estimate = -1;
        while (!stopRequested && importer.skipRecord()) {
            n++;
            // The estimate is refreshed at records 1, 51, 101 and so on. Example: 30 records of an
            // estimated 60 give 50.
            if (n % 50 == 1) {
                estimate = importer.estimateNumRecords();
            }
            if (estimate > 0) {
                // Capped at 99 so that 100 is reached only in endLoading.
                percent = Math.min(99, n * 100 / estimate);
            }
        }
        // After a stop, only the records counted so far are shown.
        maxMolecules = n;
    }

    private void endLoading() {
        view.clearSelection();
        resetScrollBar();
        refreshView();
        updateTopPanel();
        percent = 100;
        firePropertyChange(PROPERTY_KEY_LOADING_STATE, true, false);
    }

    /** Stops counting the records of an import running on another thread; the records counted are kept. */
    public void stopLoading() {
        stopRequested = true;
    }

    /** Returns the progress of the current load or write, 0-100. */
    public int getProgressPercentage() {
        return percent;
    }

    private void closeImporter() {
        if (importer != null) {
            try {
                importer.close();
            } catch (IOException ex) {
                // the source is dropped anyway
            }
        }
        importer = null;
        inputStream = null;
    }

    /** Puts the scroll bar to the first row, its range covering all molecule rows. */
    protected void resetScrollBar() {
        currentRowNum = 0;
        // The range is the number of molecule rows, rounded up: 23 molecules in 5 columns give 5
        // rows.
        scrollBar.setValues(0, rowNum, 0, (maxMolecules + colNum - 1) / colNum);
    }

    /** Reads the molecules of the visible cells into the table model. */
    protected void refreshView() {
        // First molecule of the page: row 3 with 5 columns gives record 15.
        int first = currentRowNum * colNum;
        try {
            if (importer != null && first < maxMolecules) {
                // A stream source is read again from its mark with a new importer before each
                // seek.
                if (inputStream != null) {
                    inputStream.reset();
                    importer = new MolImporter(inputStream);
                }
                importer.seekRecord(first, null);
            }
        } catch (IOException ex) {
            AlchemistErrorDialog.showError(ex);
            // After a failure the source is dropped and the count is zeroed, so every cell below
            // is emptied.
            closeImporter();
            maxMolecules = 0;
        }
        // Every cell is written, null where there is no molecule, so nothing from the previous
        // page remains. Cell i = 7 with 5 columns is row 1, column 2.
        for (int i = 0; i < rowNum * colNum; i++) {
            Object m = null;
            // Records past the counted number are never read.
            if (importer != null && first + i < maxMolecules) {
                try {
                    MDocument doc = importer.nextDoc();
                    m = doc == null ? null : doc.getPrimaryMolecule();
                } catch (IOException ex) {
                    // A record that fails leaves its cell empty; the other cells are still read.
                    AlchemistErrorDialog.showError(ex);
                }
            }
            dataModel.setValueAt(m, i / colNum, i % colNum);
        }
    }

    /** Rebuilds the table for the current row and column counts and shows the molecules again. */
    protected void refreshGridLayout() {
        dataModel.setRowCount(rowNum);
        dataModel.setColumnCount(colNum);
        fitRowHeight();
        int rows = (maxMolecules + colNum - 1) / colNum;
        // Keeps the page inside the data: 5 molecule rows with 3 rows shown allow at most row 2.
        // Fewer molecule rows than shown rows give 0.
        currentRowNum = Math.max(0, Math.min(currentRowNum, rows - rowNum));
        scrollBar.setValues(currentRowNum, rowNum, 0, rows);
        updateTopPanel();
        refreshView();
    }

    /** Empties the view and drops its source. */
    public void clear() {
        // Stopped first so that a running count ends instead of reading from the closed importer.
        stopLoading();
        closeImporter();
        maxMolecules = 0;
        view.clearSelection();
        resetScrollBar();
        refreshView();
        updateTopPanel();
    }

    /** Stops a running load and releases the source. */
    public void close() {
        stopLoading();
        closeImporter();
    }

    public int getRowCount() {
        return rowNum;
    }

    /** Sets the number of visible rows (1 to the maximum row count). */
    public void setRowCount(int rowCount) {
        // Clamped like the constructor's values; an unchanged count does nothing.
        int n = Math.max(1, Math.min(rowCount, maxRowNum));
        if (n != rowNum) {
            rowNum = n;
            refreshGridLayout();
        }
    }

    public int getColCount() {
        return colNum;
    }

    /** Sets the number of columns (1 to the maximum column count). */
    public void setColCount(int colCount) {
        int n = Math.max(1, Math.min(colCount, maxColNum));
        if (n != colNum) {
            colNum = n;
            refreshGridLayout();
        }
    }

    public int getMaxRowCount() {
        return maxRowNum;
    }

    public int getMaxColCount() {
        return maxColNum;
    }

    public JScrollBar getScrollBar() {
        return scrollBar;
    }

    /** Listens to the cell selection (both the row and the column selection of the table). */
    public void addListSelectionListerer(ListSelectionListener listener) {
        view.getSelectionModel().addListSelectionListener(listener);
        // Cell selection spans both models, and moving within a row changes only the column
        // selection.
        view.getColumnModel().getSelectionModel().addListSelectionListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        view.setEnabled(enabled);
        scrollBar.setEnabled(enabled);
    }
}
