/*
 * Runs one standardization job over the state's input files in two passes. The first pass only
 * counts records with skipRecord and fires moleculeCount events. The second pass feeds molecules
 * through InputIterator into StandardizerRunner's result iterator, logs each result, writes the
 * standardized molecule to the exporter and fires currentMoleculeIndex events. The volatile
 * canceled flag and errorList are shared by both passes and by InputIterator, and either can stop
 * the run. run() resets every counter first, so the same task can be run again while getters read
 * the fields it writes.
 */
package com.beldetia.alchemist.standardizer.workflow;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.standardizer.concurrent.StandardizerResult;
import beldetia.standardizer.concurrent.StandardizerRunner;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.alchemist.utils.StreamHelper;
import com.beldetia.alchemist.utils.filtering.FilteredIndexMap;
import com.beldetia.util.concurrent.Processor;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.SwingPropertyChangeSupport;

class StandardizerTask implements Runnable {

    /**
     * Property fired during the second pass, with the number of results processed so far as its
     * new value.
     */
    static final String CURRENT_MOLECULE_INDEX = "currentMoleculeIndex";

    /**
     * Property fired during the counting pass, with the running record count as its new value.
     */
    static final String MOLECULE_COUNT = "moleculeCount";

    private final StandardizerState state;

    /**
     * Chains all input files into one Molecule stream with one molecule of lookahead. Only one
     * importer is open at a time: the previous file's importer is closed before the next file is
     * opened.
     */
    private final class InputIterator implements Iterator<Molecule>, Closeable {

        /**
         * Index into inputFiles of the file the current importer reads; -1 before the first file
         * is opened.
         */
        private int index = -1;

        private MolImporter importer = null;

        private Molecule next = null;

        /**
         * True when next already holds the lookahead for the following next() call (null meaning
         * the end); next() clears it so the following hasNext reads again.
         */
        private boolean prepared = false;

        private final File[] inputFiles;

        /**
         * File index and offset of the last read failure, used by hasNext to tell a reader that no
         * longer advances from one that skips past a bad record.
         */
        private long lastFailedOffset = -1l;

        private int lastFailedInputIndex = -1;

        InputIterator(final File[] inputFiles) {
            this.inputFiles = inputFiles;
        }

        /**
         * Reads one molecule ahead unless that is already done. On the first call importer is
         * null, so the loop opens file 0. While read returns null and more files remain, the loop
         * closes the current importer and opens the next file, so empty files are passed over.
         * Example: files A (empty) and B (two molecules) give A opened, null read, B opened, first
         * molecule of B in next.
         */
        private synchronized void prepareNext() throws Exception {
            if (!prepared) {
                // Set before reading so a repeated call does not read twice; hasNext resets it if
                // the read throws.
                prepared = true;
                next = importer == null ? null : importer.read();
                while (importer == null
                        || (next == null && index + 1 < inputFiles.length)) {
                    if (index + 1 < inputFiles.length) {
                        if (importer != null) {
                            try {
                                importer.close();
                            } catch (IOException ioe) {
                                Logger.getLogger(StandardizerTask.class.getName()).log(
                                        Level.WARNING, "Failed to close importer", ioe);
                            }
                        }
                        importer = new MolImporter(new FileInputStream(inputFiles[++index]));
                    }
                    next = importer.read();
                }
            }
        }

        @Override
        public synchronized boolean hasNext() {
            try {
                prepareNext();
            } catch (Exception e) {
                // A failed read is retried on the next call from the importer's current position.
                // If the same file and offset fail twice in a row, the reader is stuck, so the
                // whole task is canceled and the message gives a 1-based file number. Example:
                // failure at index 0, offset 1200 is remembered; a second failure at 0/1200
                // cancels. Any other failure is only remembered and rethrown.
                prepared = false;
                long offset = lastFailedOffset;
                try {
                    // If tell fails, offset keeps the previous failure's value, so the repeat
                    // check then rests on the file index alone.
                    offset = importer.tell();
                } catch (IOException e1) {
                }
                if (lastFailedInputIndex == index && lastFailedOffset == offset) {
                    StandardizerTask.this.cancel();
                    throw new IllegalStateException(
                            "Can not pass molecule in file " + (index + 1) + " at offset " + offset + ", terminating.", e);
                } else {
                    lastFailedInputIndex = index;
                    lastFailedOffset = offset;
                }
                throw new IllegalStateException(e);
            }
            return next != null;
        }

        @Override
        public synchronized Molecule next() {
            // Returns the lookahead and clears prepared so the following call reads a fresh
            // molecule.
            if (hasNext()) {
                prepared = false;
                return next;
            }
            throw new NoSuchElementException("No more items.");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported.");
        }

        /**
         * Besides closing the importer, it leaves prepared true and next null, so any later
         * hasNext returns false without reopening a file.
         */
        @Override
        public synchronized void close() {
            try {
                if (importer != null) {
                    try {
                        importer.close();
                    } catch (IOException ioe) {
                        Logger.getLogger(StandardizerTask.class.getName()).log(Level.WARNING,
                                "Failed to close importer", ioe);
                    }
                }
            } finally {
                importer = null;
                prepared = true;
                next = null;
            }
        }
    }

    private final PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(
            this);

    /**
     * Volatile because cancel() may be called from other threads while run() polls the flag in
     * both passes.
     */
    private volatile boolean canceled = false;

    /**
     * Gets record-count, standardization and export errors. A file that cannot be opened is only
     * logged, not added here.
     */
    private final List<Throwable> errorList = new ArrayList<>();

    private StandardizerResultLoggerImpl resultLogger = null;

    private RuntimeLogViewComponent logView = null;

    private File logFile = null;

    /**
     * Total found by the counting pass; the time estimate divides the remaining part of it by the
     * processed count.
     */
    private long moleculeCount = 0l;

    private long currentMolecule = 0l;

    /**
     * Results with at least one applied action, whether or not they also carry an exception.
     */
    private long standardizedMolecules = 0l;

    /**
     * Milliseconds, volatile so other threads polling getEstimatedTimeLeft see updates.
     */
    private volatile long estimatedTimeLeft = 0l;

    StandardizerTask(final StandardizerState state) {
        this.state = state;
    }

    @Override
    public void run() {
        canceled = false;
        moleculeCount = 0l;
        currentMolecule = 0l;
        standardizedMolecules = 0l;
        estimatedTimeLeft = 0l;

        // Closes the previous run's logger before a new one replaces it.
        StreamHelper.close(resultLogger);

        try {
            // The result log goes to a temporary file deleted when the JVM exits. If it cannot be
            // created, logFile and resultLogger are left null and a warning is logged.
            logFile = File.createTempFile("sclog", ".mrv");
            logFile.deleteOnExit();
            resultLogger = new StandardizerResultLoggerImpl(new FileOutputStream(logFile), 2);
        } catch (IOException ex) {
            logFile = null;
            resultLogger = null;
            Logger.getLogger(getClass().getName()).log(Level.WARNING,
                    "Can not create log file", ex);
        }

        final File[] inputFiles = state.getInputFiles();

        errorList.clear();

        // A null old value makes the reset events reach listeners even when they already hold
        // zero.
        propertyChangeSupport.firePropertyChange(CURRENT_MOLECULE_INDEX, null, 0.0d);
        propertyChangeSupport.firePropertyChange(MOLECULE_COUNT, null, 0.0d);
        long lastCount = 0l;
        // Counting pass: records are skipped rather than parsed. A record that fails to skip is
        // recorded in errorList and ends counting for that file only. Cancel stops the current
        // file, and later files open but stop before their first record.
        for (File inputFile : inputFiles) {
            MolImporter importer = null;
            try {
                importer = new MolImporter(new FileInputStream(inputFile));
                while (!canceled) {
                    try {
                        if (importer.skipRecord()) {
                            moleculeCount++;
                            // Throttles reports to more than 50 new records. Example: with
                            // lastCount 0 the report fires at 51 and lastCount becomes 51.
                            if (lastCount + 50l < moleculeCount) {
                                propertyChangeSupport.firePropertyChange(MOLECULE_COUNT,
                                        lastCount, moleculeCount);
                                lastCount = moleculeCount;
                            }
                        } else {
                            break;
                        }
                    } catch (Exception ex) {
                        errorList.add(ex);
                        Logger.getLogger(StandardizerTask.class.getName()).log(Level.WARNING,
                                "Can not import file", ex);
                        break;
                    }
                    propertyChangeSupport.firePropertyChange(MOLECULE_COUNT, lastCount,
                            moleculeCount);
                }
            } catch (IOException e) {
                Logger.getLogger(StandardizerTask.class.getName()).log(Level.WARNING,
                        "Can not import file", e);
            } finally {
                if (importer != null) {
                    try {
                        importer.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        // After counting, the task is canceled if it was canceled while counting, or if errors are
        // not ignored and errors were collected.
        canceled = canceled || !state.isIgnoringErrors() && !errorList.isEmpty();

        if (!canceled) {
            byte[] configBytes = null;
            try {
                // The configuration is passed to the XML reader as UTF-8 bytes, or in the platform
                // encoding if UTF-8 is refused.
                configBytes = state.getConfiguration().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "Falling back to default encoding for configuration", e1);
                configBytes = state.getConfiguration().getBytes();
            }

            final InputIterator inputIterator = new InputIterator(inputFiles);

            InputStream configInputStream = new ByteArrayInputStream(configBytes);

            MolExporter exporter = null;
            try {
                exporter = new MolExporter(new FileOutputStream(state.getOutputFile()),
                        state.getOutputFormat());
            } catch (IOException ex) {
                // If the output cannot be opened, the run is canceled before any molecule is read.
                errorList.add(ex);
                canceled = true;
                Logger.getLogger(StandardizerTask.class.getName()).log(Level.SEVERE,
                        "Could not create exporter", ex);
            }

            if (exporter != null && !canceled) {
                // The runner is sized to the number of available processors and pulls its input
                // from inputIterator.
                Iterator<StandardizerResult> resultIterator = StandardizerRunner.resultIterator(
                        inputIterator, new StandardizerXMLReader(new ByteArrayInputStream(configBytes)).getConfiguration(),
                        Runtime.getRuntime().availableProcessors(), "StandardizerResult", false);

                long lastReportedIndex = 0l;
                final long checkStartTime = System.currentTimeMillis();
                long lastReportTime = System.currentTimeMillis();
                while (resultIterator.hasNext() && !canceled) {
                    StandardizerResult result = resultIterator.next();
                    resultLogger.log(result);
                    if (logView != null) {
                        logView.log(result);
                    }

                    // Counted before the exception check, so a failed result with applied actions
                    // still counts.
                    if (!result.getAppliedActions().isEmpty()) {
                        standardizedMolecules++;
                    }

                    currentMolecule++;
                    // A failed molecule is not written. It cancels at once only when errors are
                    // not ignored. Write failures are only collected here, and the check below
                    // decides whether they stop the run.
                    if (result.isExceptionOccured()) {
                        errorList.add(result.getOccurredException());
                        if (!state.isIgnoringErrors()) {
                            canceled = true;
                        }
                    } else {
                        try {
                            exporter.write(result.getStandardized());
                        } catch (Exception ex) {
                            errorList.add(ex);
                        }
                    }

                    if (currentMolecule > 10l) {
                        // This estimate is elapsed time multiplied by left count over processed
                        // count. Example: 20 s for 100 of 1000 molecules gives 180000 ms. It
                        // is only computed after more than 10 molecules, so early noise is
                        // smoothed out.
                        estimatedTimeLeft = (int) ((System.currentTimeMillis() - checkStartTime) * ((float) (moleculeCount - currentMolecule) / (float) currentMolecule));
                    }

                    // A report fires after more than 10 new results or more than 1000 ms since the
                    // last one. Example: last report at 20 fires again at 31, or earlier if a
                    // second has passed.
                    if (lastReportedIndex + 10l < currentMolecule
                            || lastReportTime + 1000l < System.currentTimeMillis()) {
                        propertyChangeSupport.firePropertyChange(CURRENT_MOLECULE_INDEX,
                                lastReportedIndex, currentMolecule);
                        lastReportedIndex = currentMolecule;
                        lastReportTime = System.currentTimeMillis();
                    }

                    // Same rule as after counting, so collected write errors also stop the run
                    // when errors are not ignored.
                    canceled = canceled || !state.isIgnoringErrors() && !errorList.isEmpty();

                    if (canceled) {
                        break;
                    }
                }

                // Stops the runner's remaining work when it is a Processor, then drops the
                // reference.
                if (canceled) {
                    if (resultIterator instanceof Processor) {
                        ((Processor) resultIterator).cancel();
                    }
                    resultIterator = null;
                }

                // Final report so listeners see the last count even when throttling skipped it.
                propertyChangeSupport.firePropertyChange(CURRENT_MOLECULE_INDEX,
                        lastReportedIndex, currentMolecule);

                StreamHelper.close(resultLogger);
                try {
                    exporter.close();
                } catch (IOException ioe) {
                    Logger.getLogger(StandardizerTask.class.getName()).log(Level.WARNING,
                            "Failed to close exporter", ioe);
                }
                StreamHelper.close(configInputStream);
                StreamHelper.close(inputIterator);
            }
        }
    }

    /**
     * Checked by both passes of run(); InputIterator also calls it when reading is stuck at one
     * offset.
     */
    void cancel() {
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }

    long getEstimatedTimeLeft() {
        return estimatedTimeLeft;
    }

    PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    /**
     * Read-only view backed by the live list, so it shows errors added later by a running task.
     */
    List<Throwable> getErrors() {
        return Collections.unmodifiableList(errorList);
    }

    long getMoleculeCount() {
        return moleculeCount;
    }

    long getCurrentMoleculeIndex() {
        return currentMolecule;
    }

    long getStandardizedMolecules() {
        return standardizedMolecules;
    }

    File getLogFile() {
        return logFile;
    }

    /**
     * Needs a run to have created the result logger, and delegates to it.
     */
    FilteredIndexMap<MoleculeGraph> getFilteredIndexMap() {
        return resultLogger.getFilteredIndexMap();
    }

    void setLogView(final RuntimeLogViewComponent logView) {
        this.logView = logView;
    }
}
