/*
 * Shows the structures of a possibly large molecule file in a grid, loading them in the background
 * and keeping only part of them in memory. setFile closes any previous importer; a single worker
 * thread then unpacks zip or gzip input, counts records into dataCount while filling an
 * access-ordered cache up to two thirds of its limit, records failed positions, and posts progress
 * and the first screenful to the Swing thread. DefaultUpdateStrategy maps the scroll position held
 * in index to record positions per cell and, on a cache miss, reads that record through the shared
 * importer on another thread while it blocks. The mutex serializes closing, loading and record
 * reads; a change of index marks results as stale.
 */
package com.beldetia.alchemist.marvin.utils.ui;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.struc.MoleculeGraph;

import com.beldetia.alchemist.components.DataGrid;
import com.beldetia.alchemist.utils.FileUtils;

import java.awt.event.AdjustmentEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * {@link MoleculeGrid} implementation for performing massive molecule file
 * operations. Default {@link DefaultUpdateStrategy} caches the molecules in a LRU caching
 */
public class MoleculeFileView extends MoleculeGrid {

    /**
     * Property name of the file
     */
    public static final String FILE = "file";
    /**
     * Property name of the maximum cache size
     */
    public static final String MAXIMUM_CACHE_SIZE = "maximumCacheSize";
    /**
     * Currently displayed file
     */
    private volatile File file = null;
    /**
     * Importer for the currently displayed file
     */
    private volatile MolImporter importer = null;
    /**
     * Mutex object for thread synchronization
     */
    private final Object mutex = new Object();
    /**
     * Signals whether loading is running currently
     */
    protected volatile boolean loading = false;
    /**
     * Signals whether loading was canceled
     */
    private volatile boolean canceled = false;
    /**
     * Maximum cache size
     */
    private int maximumCacheSize = 1000;
    /**
     * Signal if the initial structures were already loaded
     */
    private boolean initialStructuresDisplayed = false;
    /**
     * The result of the last read from file
     */
    protected MoleculeGraph lastSearchResult = null;
    /**
     * The molecule cache
     */
    protected final Map<Integer, MoleculeGraph> moleculeCache = Collections.synchronizedMap(new LinkedHashMap<Integer, MoleculeGraph>(100, .75f, true) {

        private static final long serialVersionUID = -5723411572258119171L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, MoleculeGraph> eldest) {
            // Keeps at most maximumCacheSize entries; since the map is in access order, the least
            // recently used position goes first, so with the limit of 1000 the 1001st insert
            // evicts the oldest-used entry.
            return size() > MoleculeFileView.this.maximumCacheSize;
        }
    });
    /**
     * Failed molecule set
     */
    private final Set<Integer> failureSet = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Fills the grid from the cache or the importer, treating index as the position of the first
     * visible molecule; scrollBarValueChanged moves index and updateGrid redraws from it.
     */
    protected class DefaultUpdateStrategy implements DataGrid.UpdateStrategy {
        /**
         * Index offset
         */
        protected int index = -1;

        /**
         * Updates a cell if a molecule object is available.
         * @param molecule molecule
         * @param row row number of the cell
         * @param col column number of the cell
         */
        protected void updateCell(final MoleculeGraph molecule, final int row, final int col) {
            setValueAt(molecule, row, col);
        }

        /**
         * Updates a cell if molecule object is not available. It uses
         * {@link #updateCell(MoleculeGraph, int, int)} if the
         * molecule is available in the cache.
         * @param position position number of the molecule
         * @param row row number of the cell
         * @param col column number of the cell
         */
        protected void updateCell(final int position, final int row, final int col) {

            // Checked in this order: positions that failed during loading, cached structures,
            // positions below dataCount that need a blocking read, and anything past dataCount,
            // which empties the cell.
            if (failureSet.contains(position)) {
                setValueAt(new MoleculeTableCellRenderer.NotDisplayable("Invalid molecule"), row, col);
            } else if (moleculeCache.containsKey(position)) {
                updateCell(moleculeCache.get(position), row, col);
            } else if (position < dataCount) {

                // Captured before the blocking read, after which the Loading... placeholder is
                // set; if a scroll changes index meanwhile, the result belongs to an older view
                // and the placeholder stays.
                final int lastIndex = index;
                setValueAt(new MoleculeTableCellRenderer.NotDisplayable("Loading..."), row, col);
                final MoleculeGraph molecule = getMolecule(position);
                if (lastIndex == index) {
                    // Null means the read failed or the position was out of range; the cell shows
                    // as invalid, but the position is not added to failureSet, so a later update
                    // tries the read again.
                    if (molecule == null) {
                        setValueAt(new MoleculeTableCellRenderer.NotDisplayable("Invalid molecule"), row, col);
                    } else {
                        updateCell(molecule, row, col);
                    }
                }

            } else {
                setValueAt(null, row, col);
            }
        }

        /**
         * Returns molecule at the requested position either from the cache or
         * from file import. Blocking call.
         * @param position position number of the molecule
         * @return the requested molecule or <code>null</code> if importing the
         * molecule failed
         */
        protected MoleculeGraph getMolecule(final int position) {
            if (moleculeCache.containsKey(position)) {
                return moleculeCache.get(position);
            }
            if (position >= 0 && position < dataCount) {
                // Locking the strategy lets one caller at a time submit a read and wait for it, so
                // lastSearchResult is not overwritten by another read before it is returned.
                synchronized (DefaultUpdateStrategy.this) {
                    final int lastIndex = index;
                    // Each miss starts a new single-thread executor; the read task takes mutex, so
                    // during a load it waits until the loader finishes or is canceled.
                    final ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (mutex) {
                                if (lastIndex == index) {
                                    MoleculeGraph molecule = null;
                                    try {

                                        // While index is still -1, before any scroll event, a
                                        // blank structure is returned and nothing is cached.
                                        if (index >= 0) {
                                            // Seeking moves the same importer the loader reads
                                            // sequentially; both run under mutex, so they do not
                                            // interleave.
                                            importer.seekRecord(position, null);
                                            molecule = importer.read();
                                            // Structures reporting dimension 0, or every structure
                                            // when isCleanForced is true, are cleaned in two
                                            // dimensions before caching, the same rule the loader
                                            // applies.
                                            if (molecule != null && (isCleanForced() || molecule.getDim() == 0)) {
                                                Cleaner.clean(molecule, 2, null);
                                            }
                                            moleculeCache.put(position, molecule);
                                        } else {
                                            molecule = new MoleculeGraph();
                                        }

                                        lastSearchResult = molecule;
                                    } catch (IOException e) {
                                        Logger.getLogger(MoleculeFileView.class.getName()).log(Level.WARNING, "Can not read molecule " + position + " from " + getFile().getAbsolutePath(), e);
                                        lastSearchResult = null;
                                    }
                                }
                            }
                        }
                    });
                    // shutdown plus an unbounded awaitTermination makes the call synchronous: the
                    // caller waits until the read task ends.
                    executorService.shutdown();
                    try {
                        executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not read molecule " + position + " from " + getFile().getAbsolutePath(), e);
                        lastSearchResult = null;
                    }
                    return lastSearchResult;
                }
            }
            return null;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public void updateGrid() {

            // With no importer open, as after setFile(null) or a failed open, the grid is cleared
            // on the Swing thread instead of filled.
            if (importer != null) {
                final int lastIndex = index;
                // Orientation 0 is JScrollBar.HORIZONTAL, where positions run down each column
                // before moving right; otherwise they run across each row. With 3 rows, 4 columns
                // and index 12, the vertical case puts position 12 + 1*4 + 2 = 18 in row 1, column
                // 2.
                if (0 == getScrollBarOrientation()) {
                    // Both loops stop once index changes, abandoning a pass that a scroll has made
                    // stale.
                    for (int j = 0; j < getVisibleColumnsCount() && lastIndex == index; j++) {
                        for (int i = 0; i < getVisibleRowsCount() && lastIndex == index; i++) {
                            updateCell(index + j * getVisibleRowsCount() + i, i, j);
                        }
                    }
                } else {
                    for (int i = 0; i < getVisibleRowsCount() && lastIndex == index; i++) {
                        for (int j = 0; j < getVisibleColumnsCount() && lastIndex == index; j++) {
                            updateCell(index + i * getVisibleColumnsCount() + j, i, j);
                        }
                    }
                }
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    /**
                     * {@inheritDoc }
                     */
                    @Override
                    public void run() {
                        clear();
                    }
                });
            }
            getMainPanel().validate();
            getMainPanel().invalidate();
            getMainPanel().repaint();
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public void updateScrollBar() {
            // count is the cells in one scroll step, other the number of lines already visible;
            // while loading, the cache size stands in for the total.
            final int count = (1 == getScrollBarOrientation()) ? getVisibleColumnsCount() : getVisibleRowsCount();
            final int other = (0 == getScrollBarOrientation()) ? getVisibleColumnsCount() : getVisibleRowsCount();
            final int base = (loading) ? moleculeCache.size() : dataCount;
            // Rounds up the lines needed for base and subtracts the visible lines less one:
            // vertical with 4 columns, 3 rows and 50 molecules gives 13 lines, so maxValue is 11
            // and values run 0 to 10, the last showing positions 40 to 51.
            int maxValue = base / count + ((base % count > 0) ? 1 : 0);
            maxValue -= other - 1;

            // Hidden when all molecules fit on one screen, as 12 or fewer do in a 3 by 4 grid.
            getScrollBar().setVisible(base > count * other);
            // The current value is clamped into 0 to maxValue - 1 and the extent is 1, so each
            // step moves one line of cells.
            getScrollBar().getModel().setRangeProperties(Math.max(Math.min(getScrollBar().getValue(), maxValue - 1), 0), 1, 0, maxValue, true);
            getScrollBar().setValueIsAdjusting(false);
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public void scrollBarValueChanged(AdjustmentEvent e) {
            // The new first position is the step number times the cells per line, so value 5 with
            // 4 columns gives 20.
            final int targetIndex = e.getValue() * ((1 == getScrollBarOrientation()) ? getVisibleColumnsCount() : getVisibleRowsCount());
            // For a one-line vertical scroll, moving the table selection one row the other way
            // keeps it on the same molecule; it stops at the first and last rows.
            if (targetIndex < index && getTable().getSelectedRow() < getTable().getRowCount() - 1) {
                final int target = getTable().getSelectedRow() + 1;
                getTable().setRowSelectionInterval(target, target);
            } else if (targetIndex > index && getTable().getSelectedRow() > 0) {
                final int target = getTable().getSelectedRow() - 1;
                getTable().setRowSelectionInterval(target, target);
            }
            if (targetIndex != index) {
                index = targetIndex;

                if (index < 0) {
                    index = 0;
                }
            }
        }
    }

    /**
     * Creates new instance with vertical scroll bar orientation
     * @param rows number of rows
     * @param columns number of columns
     */
    public MoleculeFileView(int rows, int columns) {
        this(rows, columns, JScrollBar.VERTICAL);
    }

    /**
     * Creates new instance
     * @param rows number of rows
     * @param columns number of columns
     * @param scrollBarOrientation scroll bar orientation
     */
    public MoleculeFileView(int rows, int columns, int scrollBarOrientation) {
        super(rows, columns, scrollBarOrientation);
        // The default strategy makes the grid read its cells from this view's cache and importer.
        setUpdateStrategy(new DefaultUpdateStrategy());
    }

    /**
     * Returns currently displayed file
     * @return current file
     */
    public File getFile() {
        return file;
    }

    /**
     * Sets current file for display. If a file already in process its process
     * will be interrupted.
     * @param file file object, null will close the current file
     */
    public void setFile(File file) {
        // Raised before taking mutex so a running load loop exits and releases it; the old
        // importer is then closed and cleared under the lock.
        canceled = true;
        synchronized (mutex) {
            if (importer != null) {
                try {
                    importer.close();
                } catch (IOException e) {
                    Logger.getLogger(MoleculeFileView.class.getName()).log(Level.WARNING, "Failed to close importer", e);
                }
                importer = null;
            }
        }
        // Lowered only after the old load has released mutex, so the new load starts uncanceled.
        canceled = false;
        loading = true;
        // The scroll bar returns to the start, and the cache, failures and first-screen flag are
        // reset so nothing from the old file shows.
        getScrollBar().setValue(0);
        final File oldValue = getFile();
        this.file = file;
        clearCache();
        failureSet.clear();
        initialStructuresDisplayed = false;
        if (file != null) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    tableContainerLayout.show(getTableContainer(), "waitConstraint");
                    getScrollBar().setVisible(false);
                }
            });
            // A new single-thread executor runs the whole load; shutting it down right away lets
            // its thread end after the load, and setFile returns without waiting.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    // The loader holds mutex for the whole load, so cache-miss reads and a later
                    // setFile wait until it ends or sees canceled.
                    synchronized (mutex) {
                        long t1 = System.currentTimeMillis();
                        try {
                            // Zip and gzip input is extracted first and the file field then points
                            // at the extracted file, so getFile reports that file, not the chosen
                            // archive.
                            if (FileUtils.isZipFile(getFile())) {
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        getProgressLabel().setText("Extracting...");
                                        getProgressLabel().setValue(0);
                                        getProgressLabel().setVisible(true);
                                    }
                                });
                                MoleculeFileView.this.file = FileUtils.extractZipFile(getFile());
                            } else if (FileUtils.isGZipFile(getFile())) {
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        getProgressLabel().setText("Extracting...");
                                        getProgressLabel().setValue(0);
                                        getProgressLabel().setVisible(true);
                                    }
                                });
                                MoleculeFileView.this.file = FileUtils.extractGZipFile(getFile());
                            }
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    getProgressLabel().setText("Loading...");
                                    // The maximum is the file length in bytes, compared later with
                                    // the importer's position from tell.
                                    getProgressLabel().setMaximum((getFile() == null) ? 0 : getFile().length());
                                    getProgressLabel().setVisible(true);
                                }
                            });
                            importer = new MolImporter(getFile(), null);

                            dataCount = 0;

                            boolean done = false;

                            while (!done && !canceled) {
                                try {
                                    // Records are read into the cache only while it is under two
                                    // thirds of its limit; with the default 1000, reading goes on
                                    // while the size is below 666.6, so 667 records are cached and
                                    // later ones are only skipped and counted, ending when
                                    // skipRecord returns false.
                                    if (moleculeCache.size() < getMaximumCacheSize() * 0.6666f) {
                                        final MoleculeGraph molecule = importer.read();
                                        if (molecule != null) {
                                            if (isCleanForced() || molecule.getDim() == 0) {
                                                Cleaner.clean(molecule, 2, null);
                                            }

                                            moleculeCache.put(dataCount, molecule);
                                        } else {
                                            done = true;
                                        }
                                    } else {
                                        done = !importer.skipRecord();
                                    }
                                } catch (Exception e) {
                                    Logger.getLogger(MoleculeFileView.class.getName()).log(Level.WARNING, "Can not read molecule " + dataCount + " from " + getFile().getAbsolutePath(), e);
                                    // A record that throws is logged and its position goes into
                                    // failureSet, so the grid shows it as invalid; done stays
                                    // false, so it is still counted.
                                    failureSet.add(dataCount);
                                }
                                if (!done) {
                                    dataCount++;
                                }
                                // Once more records than one screen holds are counted, the first
                                // screen is shown once while loading goes on; a file with fewer
                                // records waits for the update posted in finally.
                                if (dataCount > getVisibleColumnsCount() * getVisibleRowsCount() && !initialStructuresDisplayed) {
                                    updateViewWithFirstCacheData();
                                }
                                // Progress, count and scroll bar are posted at most about every
                                // 200 ms rather than once per record.
                                if (t1 + 200 < System.currentTimeMillis()) {
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            getProgressLabel().setText("Molecules found: " + dataCount);
                                            try {
                                                // Progress is set only while not canceled and below
                                                // the maximum; a NullPointerException, as when
                                                // setFile has already cleared importer, is ignored.
                                                if (!canceled && importer.tell() < getProgressLabel().getMaximum()) {
                                                    getProgressLabel().setValue(importer.tell());
                                                }
                                            } catch (IOException e) {
                                                Logger.getLogger(MoleculeFileView.class.getName()).log(Level.WARNING, "Failed to determine progress status", e);
                                            } catch (NullPointerException e) {
                                                //NOOP
                                            }
                                            updateScrollBar();
                                        }
                                    });
                                    t1 = System.currentTimeMillis();
                                }
                            }

                        } catch (IOException e) {
                            // If the file cannot be extracted or opened, importer stays null and
                            // dataCount 0, so updateGrid clears the grid.
                            importer = null;
                            dataCount = 0;
                            Logger.getLogger(MoleculeFileView.class.getName()).log(Level.WARNING, "Failed to create importer for file", e);
                        } finally {
                            // Runs whether the load finished, was canceled or failed: the table
                            // card returns, progress hides, and the scroll bar and view are
                            // refreshed with the final dataCount.
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    tableContainerLayout.show(getTableContainer(), "tableConstraint");
                                    getProgressLabel().setVisible(false);
                                    updateScrollBar();
                                    updateView();
                                }
                            });
                            // Once false, updateScrollBar sizes the bar from dataCount instead of
                            // the cache size.
                            loading = false;
                        }
                    }
                }
            });
            executorService.shutdown();
        } else {
            loading = false;
        }
        updateView();
        propertyChangeSupport.firePropertyChange(FILE, oldValue, this.file);
    }

    /**
     * Clears the cache
     */
    public void clearCache() {
        moleculeCache.clear();
    }

    /**
     * Returns maximum cache size
     * @return maximum cache size
     */
    public int getMaximumCacheSize() {
        return maximumCacheSize;
    }

    /**
     * Sets maximum cache size.
     * @param maximumCacheSize new maximum cache size
     */
    public void setMaximumCacheSize(int maximumCacheSize) {
        final int oldValue = getMaximumCacheSize();
        // The limit is read on each put, so a smaller one evicts at most one entry per later
        // insert rather than shrinking the cache at once.
        this.maximumCacheSize = maximumCacheSize;
        propertyChangeSupport.firePropertyChange(MAXIMUM_CACHE_SIZE, oldValue, maximumCacheSize);
    }

    /**
     * Cancels the current loading process, does nothing if no file loading is
     * in progress
     */
    public void cancel() {
        // Only raises the flag; the load loop sees it before its next record and ends.
        if (loading) {
            canceled = true;
        }
    }

    /**
     * Cancels the current loading process if any and set the file to null.
     */
    public void close() {
        cancel();
        setFile(null);
    }

    /**
     * Updates view with the initial cache data.
     */
    protected void updateViewWithFirstCacheData() {
        // Set before posting so the loader triggers this at most once per file.
        initialStructuresDisplayed = true;
        // The Swing thread switches to the table card and redraws from what the cache holds so
        // far.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                tableContainerLayout.show(getTableContainer(), "tableConstraint");
                updateView();
            }
        });
    }
}
