/*
 * Runs a batch structure check over every input file in the shared state: a first pass counts
 * records so progress has a total, and a second pass reads each molecule, hands a clone to a
 * checker runner built from the XML configuration, and writes the result to an accepted or a
 * discarded exporter. The nested runner subclass picks automatic fixing, fix-then-ask, manual
 * editing through the sketch dialog handler, or check only, according to the checker mode. A
 * replay logger holds the callbacks of an automatic attempt and passes them on only when that
 * attempt is accepted. Progress, counts and the estimated time left are published through property
 * change events and getters, and cancel stops both the task loop and the runner.
 */
package com.beldetia.alchemist.structurechecker.workflow;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.logger.CheckerLogPattern;
import beldetia.checkers.logger.CheckerLoggerGroup;
import beldetia.checkers.logger.PropertyCheckerLogger;
import beldetia.checkers.logger.StructureCheckerLogger;
import beldetia.checkers.logger.TemplateBasedLogger;
import beldetia.checkers.result.ExternalStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.AdvancedCheckerRunner;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.alchemist.utils.StreamHelper;
import com.beldetia.alchemist.utils.filtering.FilteredIndexMap;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Runnable whose run method is synchronized, so two runs of the same instance never overlap; each
 * run resets the counters and builds a new runner and detailed log.
 */
class StructureCheckerTask implements Runnable {
    /**
     * Property name fired during the processing pass with the 1-based index of the molecule just
     * handled as the new value.
     */
    static final String CURRENT_MOLECULE_INDEX = "currentMoleculeIndex";
    /**
     * Property name fired during the counting pass with the running total of records found so far.
     */
    static final String MOLECULE_COUNT = "moleculeCount";
    private static final String EXPORTER_FAILED = "Could not create exporter";
    /**
     * Shared settings read throughout: checker mode, configuration text, input and output files
     * and formats, log mode and field names.
     */
    private final StructureCheckerState state;

    /**
     * Buffers the three logger callbacks in call order so they can be passed to another logger
     * later, or dropped by never replaying them.
     */
    private static final class ReplayLogger implements StructureCheckerLogger {
        /**
         * One recorded callback; only the fields that belong to its entry type are set, the rest
         * stay null.
         */
        private static final class Entry {
            private final EntryType entryType;
            private final Molecule molecule1;
            private final Molecule molecule2;
            private final List<StructureCheckerResult> resultList;
            private final StructureCheckerResult checkResult;
            private final StructureFixer fixer;
            private final Boolean fixResult;

            /**
             * Entry type for keeping track of the log callback methods.
             */
            enum EntryType {
                First, Fix, Last
            }

            /**
             * Used for First and Last callbacks, which carry one molecule and a result list.
             */
            Entry(EntryType entryType, Molecule molecule, List<StructureCheckerResult> resultList) {
                this(entryType, molecule, null, resultList, null, null, null);
            }

            /**
             * Used for Fix callbacks; the entry type is always Fix.
             */
            Entry(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult, StructureFixer appliedFixer,
                  boolean fixResult) {
                this(EntryType.Fix, originalMolecule, fixedMolecule, null, checkerResult, appliedFixer, fixResult);
            }

            Entry(EntryType entryType, Molecule molecule1, Molecule molecule2, List<StructureCheckerResult> resultList,
                  StructureCheckerResult checkResult, StructureFixer fixer, Boolean fixResult) {
                this.entryType = entryType;
                // Molecules are cloned so later changes to the passed objects do not alter the
                // record; the result lists, result and fixer are kept by reference.
                this.molecule1 = molecule1 == null ? null : molecule1.cloneMolecule();
                this.molecule2 = molecule2 == null ? null : molecule2.cloneMolecule();
                this.resultList = resultList;
                this.checkResult = checkResult;
                this.fixer = fixer;
                this.fixResult = fixResult;
            }
        }

        /**
         * Insertion order equals callback order, which replayLog keeps.
         */
        private final List<Entry> entryList = new ArrayList<Entry>();

        @Override
        public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
            entryList.add(new Entry(Entry.EntryType.First, molecule, resultList));
        }

        @Override
        public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult, StructureFixer appliedFixer,
                          boolean fixResult) {
            entryList.add(new Entry(originalMolecule, fixedMolecule, checkerResult, appliedFixer, fixResult));
        }

        @Override
        public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
            entryList.add(new Entry(Entry.EntryType.Last, molecule, resultList));
        }

        /**
         * Calls the matching method on the given logger for each entry in recorded order, passing
         * the stored clones rather than the runner's live molecules.
         */
        void replayLog(StructureCheckerLogger logger) {
            for (Entry entry : entryList) {
                switch (entry.entryType) {
                    case First:
                        logger.onFirstCheck(entry.molecule1, entry.resultList);
                        break;
                    case Fix:
                        logger.onFix(entry.molecule1, entry.molecule2, entry.checkResult, entry.fixer, entry.fixResult);
                        break;
                    case Last:
                        logger.onLastCheck(entry.molecule1, entry.resultList);
                        break;
                    default:
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "Replay log: Invalid entry type.");
                }
            }
        }
    }

    /**
     * Runner that applies the outer task's checker mode; it shares the dialog handler and the
     * waiting-time and accepted-with-errors counters of the enclosing task.
     */
    private final class AdvancedCheckerRunnerImpl extends AdvancedCheckerRunner {
        /**
         * Choice remembered across molecules: Accept, Discard and Cancel reset it to null so the
         * dialog is shown again for the next molecule with errors, while AcceptAll and DiscardAll
         * stay set so later molecules skip the dialog.
         */
        private SketchDialogHandler.ManualOperation manualOperation = null;
        /**
         * Returned by isFallBackToBasic; it is false only during the per-checker fix of a
         * FixAndAsk run.
         */
        private boolean fallBackToBasic = true;

        AdvancedCheckerRunnerImpl(ConfigurationReader configurationReader) {
            super(configurationReader);
            this.setIgnoreConfigurationErrors(true);
        }

        /**
         * Per-checker fix: Automatic delegates to the base runner; FixAndAsk fixes only checkers
         * whose descriptor has fix mode FIX; every other case reports the result as not fixed.
         */
        @Override
        protected boolean fix(StructureChecker checker, StructureCheckerResult result) {
            switch (state.getCheckerMode()) {
                case Automatic:
                    // Equivalent to returning the base result directly.
                    if (super.fix(checker, result)) {
                        return true;
                    }

                    return false;
                case FixAndAsk:
                    switch (checker.getDescriptor().getFixMode()) {
                        case FIX:
                            // Try to fix.
                            fallBackToBasic = false;

                            // Base fix runs while fallBackToBasic is false, so the base runner
                            // sees no fallback for this checker.
                            boolean superFix = super.fix(checker, result);
                            // Restored before returning so calls outside this branch see the
                            // default again.
                            fallBackToBasic = true;

                            return superFix;
                        default:
                            return false;
                    }
                default:
                    return false;
            }
        }

        @Override
        protected boolean isFallBackToBasic() {
            return fallBackToBasic;
        }

        @SuppressWarnings("PMD.PrematureDeclaration")
        @Override
        public boolean fix() {
            // Start time used to add dialog time to timeSpentWithWaiting, which run subtracts from
            // its elapsed time.
            final long t1 = System.currentTimeMillis();

            boolean result = false;
            switch (state.getCheckerMode()) {
                case Automatic:
                    result = super.fix();

                    break;
                case FixAndAsk:
                    // Create and support a replay-logger.
                    final StructureCheckerLogger logger1 = getLogger();
                    // Callbacks of the automatic attempt go into this buffer, so a failed attempt
                    // leaves no trace in the real logger.
                    final ReplayLogger replayLogger = new ReplayLogger();

                    setLogger(replayLogger);

                    // Cloned before the attempt so the unfixed molecule can be put back if the
                    // automatic fix fails.
                    final Molecule originalMolecule = getMolecule().cloneMolecule();

                    if (super.fix()) {
                        // Accepted
                        if (logger1 != null) {
                            replayLogger.replayLog(logger1);
                        }

                        setLogger(logger1);
                        result = true;

                        break;
                    }

                    // Not fixed automatically: restore the original and continue with the manual handling.
                    setLogger(logger1);
                    // No break here: after restoring the logger and molecule, control falls
                    // through into the Manual handling.
                    setMolecule(originalMolecule);
                case Manual:
                    final StructureCheckerLogger logger2 = getLogger();

                    // The logger is detached during the check, and this path calls onFirstCheck,
                    // onFix and onLastCheck on it directly instead.
                    setLogger(null);

                    // An empty list means the molecule has no errors and is accepted without the
                    // dialog.
                    List<StructureCheckerResult> resultList = checkAndWait();

                    if (logger2 != null) {
                        logger2.onFirstCheck(getMolecule(), resultList);
                    }

                    if (!resultList.isEmpty()) {
                        // The dialog receives a clone of the current molecule; its choice is kept
                        // for later molecules unless reset below.
                        if (manualOperation == null) {
                            manualOperation = dialogHandler.showSketchDialog(getMolecule().cloneMolecule());
                        }

                        // For every choice except Accept the final results are the same as the
                        // first check's.
                        List<StructureCheckerResult> finalResultList = resultList;

                        // For Accept the edited sketch is checked in place of the current
                        // molecule, then the current molecule is put back, so the runner state
                        // stays as before until the Accept branch sets it for good.
                        if (SketchDialogHandler.ManualOperation.Accept.equals(manualOperation)) {
                            // Make a check of the new structure.
                            final Molecule original = getMolecule();

                            setMolecule(dialogHandler.getMolecule());
                            finalResultList = checkAndWait();
                            setMolecule(original);
                        }

                        switch (manualOperation) {
                            case Accept:
                                if (logger2 != null) {
                                    // An original result counts as fixed when no final result
                                    // matches it; external results match by error code, others by
                                    // a non-null error type. E.g. original types A and B with
                                    // final type B gives onFix for A with true and for B with
                                    // false.
                                    for (StructureCheckerResult originalResult : resultList) {
                                        boolean fixed = true;

                                        for (StructureCheckerResult finalResult : finalResultList) {
                                            // When only one side is external the error types are
                                            // compared instead of error codes.
                                            if ((originalResult instanceof ExternalStructureCheckerResult)
                                                    && (finalResult instanceof ExternalStructureCheckerResult)) {
                                                if (((ExternalStructureCheckerResult) originalResult).getErrorCode().equals(
                                                        ((ExternalStructureCheckerResult) finalResult).getErrorCode())) {
                                                    fixed = false;

                                                    break;
                                                }
                                            } else if ((originalResult.getErrorType() != null)
                                                    && originalResult.getErrorType().equals(finalResult.getErrorType())) {
                                                fixed = false;

                                                break;
                                            }
                                        }

                                        // The applied fixer is null because the change came from
                                        // the edited sketch, not a fixer.
                                        logger2.onFix(getMolecule(), dialogHandler.getMolecule(), originalResult, null, fixed);
                                    }
                                }

                                // The edited sketch becomes the runner's molecule, so run writes
                                // it to the accepted output; no break follows, so Accept continues
                                // into AcceptAll.
                                setMolecule(dialogHandler.getMolecule());
                                manualOperation = null;
                            case AcceptAll:
                                // Accepted molecules that still have results are counted: for
                                // AcceptAll that is every molecule reaching this branch, since its
                                // list is non-empty; for Accept only when the edited sketch still
                                // fails.
                                if (!finalResultList.isEmpty()) {
                                    acceptedWithErrorsCount++;
                                }

                                result = true;
                                dialogHandler.clearSketch();
                                break;
                            // result stays false, so run writes the original input molecule to the
                            // discarded output; Discard falls through into DiscardAll.
                            case Discard:
                                manualOperation = null;
                            case DiscardAll:
                                dialogHandler.clearSketch();
                                break;
                            // Stops this runner and the outer task; result stays false, and run's
                            // loop ends before the next molecule.
                            case Cancel:
                                manualOperation = null;
                                cancel();
                                StructureCheckerTask.this.cancel();
                                break;
                            default:
                                break;
                        }

                        if (logger2 != null) {
                            logger2.onLastCheck(getMolecule(), finalResultList);
                        }

                        // Whole time of this call, checks included, counts as waiting, so the time
                        // estimate in run leaves it out.
                        timeSpentWithWaiting = timeSpentWithWaiting + (System.currentTimeMillis() - t1);
                    } else {
                        // No errors found: accepted without the dialog and without fix callbacks.
                        result = true;

                        if (logger2 != null) {
                            logger2.onLastCheck(getMolecule(), resultList);
                        }
                    }

                    // Reattaches the logger detached for the check.
                    setLogger(logger2);

                    break;
                default:
                    // Check-only modes: the molecule is accepted only when the check returns no
                    // results.
                    result = checkAndWait().isEmpty();

                    break;
            }

            return result;
        }

        @Override
        public Molecule getMolecule() {
            // run reads the runner's current molecule through this method after each fix call.
            return super.getMolecule();
        }
    }

    /**
     * Listeners are added through getPropertyChangeSupport and receive the progress and count
     * events fired from run.
     */
    private final PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
    /**
     * Volatile so a cancel from a thread other than the one in run is seen by both processing
     * loops.
     */
    private volatile boolean canceled = false;
    /**
     * Total records found by the counting pass; the denominator of progress and of the time
     * estimate.
     */
    private long moleculeCount = 0;
    private long acceptedMoleculeCount = 0;
    private long discardedMoleculeCount = 0;
    /**
     * 1-based index of the molecule being processed, raised before each molecule is handled.
     */
    private long currentMolecule = 0;
    /**
     * Raised by the runner subclass for accepted molecules that still had results.
     */
    private int acceptedWithErrorsCount = 0;
    /**
     * Temporary detailed log of the last run; null when it could not be created.
     */
    private File logFile = null;
    private final SketchDialogHandler dialogHandler;
    private final StructureCheckerLogger logger;
    /**
     * Replaced by every run, after closing the previous one.
     */
    private DetailedStructureCheckerLogger resultLogger;
    private final TemplateBasedLogger summaryLogger;

    /**
     * Summary log text is collected in memory and read back by getSummaryLog.
     */
    private final ByteArrayOutputStream summaryLogStream = new ByteArrayOutputStream();

    private CheckerRunner runner = null;
    /**
     * Milliseconds spent in manual handling; subtracted from elapsed time when estimating the time
     * left.
     */
    private long timeSpentWithWaiting = 0;
    /**
     * Volatile so getEstimatedTimeLeft sees the newest estimate while run is working.
     */
    private volatile long estimatedTimeLeft = 0;

    /**
     * Chooses the summary template by mode: Automatic, FixAndAsk and Manual use the fix pattern,
     * any other mode the check pattern; it also passes the configuration text to the dialog
     * handler.
     */
    StructureCheckerTask(StructureCheckerState state, SketchDialogHandler dialogHandler, StructureCheckerLogger logger) {
        this.state = state;
        this.logger = logger;

        CheckerLogPattern pattern = null;

        switch (state.getCheckerMode()) {
            case Automatic:
            case FixAndAsk:
            case Manual:
                pattern = CheckerLogPattern.FIX_MODE_PATTERN;
                break;
            default:
                pattern = CheckerLogPattern.CHECK_MODE_PATTERN;
                break;
        }

        summaryLogger = new TemplateBasedLogger(pattern, summaryLogStream);
        this.dialogHandler = dialogHandler;
        this.dialogHandler.setConfigString(state.getConfiguration());
    }

    @SuppressWarnings("PMD.PrematureDeclaration")
    @Override
    public synchronized void run() {
        if (logger instanceof RuntimeLogViewComponent) {
            ((RuntimeLogViewComponent) logger).resetView();
        }

        canceled = false;
        moleculeCount = 0;
        currentMolecule = 0;
        acceptedMoleculeCount = 0;
        discardedMoleculeCount = 0;
        estimatedTimeLeft = 0;
        timeSpentWithWaiting = 0;
        // Closes the detailed logger of the previous run before a new one replaces it.
        StreamHelper.close(resultLogger);

        long timeSpentWithChecking = 0;

        try {
            // Deleted when the JVM exits, so getLogFile is only valid while the process runs.
            logFile = File.createTempFile("sclog", ".mrv");
            logFile.deleteOnExit();
            resultLogger = new DetailedStructureCheckerLogger(new FileOutputStream(logFile), 2);
        } catch (IOException e) {
            logFile = null;
            resultLogger = null;
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not create log file", e);
        }

        File[] inputFiles = state.getInputFiles();
        List<Throwable> errorList = new ArrayList<Throwable>();

        // Listeners are reset to zero before counting begins.
        propertyChangeSupport.firePropertyChange(CURRENT_MOLECULE_INDEX, null, 0f);
        propertyChangeSupport.firePropertyChange(MOLECULE_COUNT, null, 0f);

        long lastCount = 0;

        // First pass only counts records so that progress and the time estimate have a total;
        // counting of a file stops at a record that fails to skip.
        for (File inputFile : inputFiles) {
            MolImporter importer = null;

            try {
                importer = new MolImporter(new FileInputStream(inputFile));

                while (!canceled) {
                    try {
                        if (!importer.skipRecord()) {
                            break;
                        }

                        moleculeCount++;

                        // lastCount advances only in steps of more than 50, e.g. from 0 straight
                        // to 51.
                        if (lastCount + 50 < moleculeCount) {
                            propertyChangeSupport.firePropertyChange(MOLECULE_COUNT, lastCount, moleculeCount);
                            lastCount = moleculeCount;
                        }
                    } catch (Exception e) {
                        // Skipping would fail again at the same position, so counting of this
                        // file stops here.
                        break;
                    }

                    propertyChangeSupport.firePropertyChange(MOLECULE_COUNT, lastCount, moleculeCount);
                }
            } catch (IOException e) {
                // Ignored.
            } finally {
                if (importer != null) {
                    try {
                        importer.close();
                    } catch (IOException e) {
                        // Ignored.
                    }
                }
            }
        }

        // Canceling during counting keeps the run canceled; recorded errors also cancel it unless
        // errors are ignored.
        canceled |= !state.isIgnoreErrors() && !errorList.isEmpty();

        if (!canceled) {
            byte[] configBytes = null;

            try {
                // UTF-8 bytes of the configuration text are what the XML reader parses.
                configBytes = state.getConfiguration().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Falling back to default encoding for configuration", e);
                configBytes = state.getConfiguration().getBytes();
            }

            InputStream configInputStream = new ByteArrayInputStream(configBytes);
            ConfigurationReader reader = new XMLBasedConfigurationReader(configInputStream);

            // A new runner per run, so configuration changes made between runs take effect.
            runner = new AdvancedCheckerRunnerImpl(reader);

            // The group passes each runner callback to the summary, detailed, optional view and
            // log-mode loggers.
            final CheckerLoggerGroup loggerGroup = new CheckerLoggerGroup();
            TemplateBasedLogger templateBasedLogger = null;

            loggerGroup.add(summaryLogger);
            loggerGroup.add(resultLogger);

            if (logger != null) {
                loggerGroup.add(logger);

                if (logger instanceof RuntimeLogViewComponent) {
                    ((RuntimeLogViewComponent) logger).setCheckerList(reader.getCheckerList());
                }
            }

            FileOutputStream logFileStream = null;

            // Field mode stores results in the molecule properties named in the state; File mode
            // writes CSV when the file name ends in .csv in any letter case, otherwise multi-line
            // text; other modes add no logger.
            switch (state.getLogMode()) {
                case Field:
                    loggerGroup.add(
                            new PropertyCheckerLogger(state.getOriginalResultsFieldName(),
                                    state.getAppliedFixersFieldName(), state.getFinalResultsFieldName()));

                    break;
                case File:
                    try {
                        logFileStream = new FileOutputStream(state.getLogFile());

                        if (state.getLogFile().getAbsolutePath().toLowerCase().endsWith(".csv")) {
                            templateBasedLogger = new TemplateBasedLogger(CheckerLogPattern.CSV_FULL, logFileStream);
                        } else {
                            templateBasedLogger = new TemplateBasedLogger(CheckerLogPattern.DEFAULT_MULTILINED, logFileStream);
                        }

                        loggerGroup.add(templateBasedLogger);
                    } catch (FileNotFoundException e) {
                        // The run continues without the file log when the stream can not be
                        // opened.
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not create log file stream.", e);
                    }

                    break;
            }

            ((AdvancedCheckerRunnerImpl) runner).setLogger(loggerGroup);

            MolExporter exporter = null;
            MolExporter errorExporter = null;

            try {
                // Simple mode writes every molecule to one output; otherwise accepted and
                // discarded molecules go to separate files and formats.
                if (OutputStage.OutputMode.Simple.equals(state.getOutputMode())) {
                    exporter = new MolExporter(new FileOutputStream(state.getOutputFile()), state.getOutputFormat());
                } else {
                    exporter = new MolExporter(new FileOutputStream(state.getAcceptedFile()), state.getAcceptedFormat());
                    errorExporter = new MolExporter(new FileOutputStream(state.getDiscardedFile()), state.getDiscardedFormat());
                }
            } catch (IOException e) {
                errorList.add(e);
                // Without an exporter the processing pass is skipped.
                canceled = true;
                Logger.getLogger(StructureCheckerTask.class.getName()).log(Level.SEVERE, EXPORTER_FAILED, e);
            }

            final long checkStartTime = System.currentTimeMillis();
            long lastReportTime = System.currentTimeMillis();

            if ((exporter != null) && !canceled) {
                for (File inputFile : inputFiles) {
                    MolImporter importer = null;

                    try {
                        if (templateBasedLogger != null) {
                            templateBasedLogger.setFileName(inputFile.getAbsolutePath());
                        }

                        summaryLogger.setFileName(inputFile.getAbsolutePath());
                        importer = new MolImporter(new FileInputStream(inputFile));

                        Molecule molecule = importer.read();
                        // Starts at -11 so the first molecule (index 1) passes the check below;
                        // after that an event fires every 11 molecules or after more than 1000 ms.
                        long lastReportedIndex = -11;
                        long lastErrorOffset = -1;

                        while (!canceled && (molecule != null)) {
                            currentMolecule++;

                            try {
                                // The runner works on a clone, so the input molecule stays
                                // unchanged for the discarded output.
                                Molecule clone = molecule.cloneMolecule();
                                runner.setMolecule(clone);

                                if (runner.fix()) {
                                    // The runner's molecule is written, which may be fixed or
                                    // replaced by an accepted sketch.
                                    exporter.write(((AdvancedCheckerRunnerImpl) runner).getMolecule());
                                    acceptedMoleculeCount++;
                                } else {
                                    // Only the three result properties are copied from the
                                    // runner's molecule onto the unchanged input molecule, and
                                    // only in Field log mode.
                                    Molecule result = ((AdvancedCheckerRunnerImpl) runner).getMolecule();

                                    if (OptionsStage.LogMode.Field.equals(state.getLogMode())) {
                                        molecule.setProperty(
                                                state.getOriginalResultsFieldName(),
                                                (String) result.getPropertyObject(state.getOriginalResultsFieldName()));
                                        molecule.setProperty(
                                                state.getFinalResultsFieldName(),
                                                (String) result.getPropertyObject(state.getFinalResultsFieldName()));
                                        molecule.setProperty(
                                                state.getAppliedFixersFieldName(),
                                                (String) result.getPropertyObject(state.getAppliedFixersFieldName()));
                                    }

                                    // With split output the molecule goes to the discarded file;
                                    // in Simple mode it goes to the same output as accepted ones.
                                    if (errorExporter != null) {
                                        errorExporter.write(molecule);
                                    } else {
                                        exporter.write(molecule);
                                    }

                                    discardedMoleculeCount++;
                                }

                                // Estimate the remaining time.
                                timeSpentWithChecking = (System.currentTimeMillis() - timeSpentWithWaiting) - checkStartTime;

                                if (currentMolecule > 10) {
                                    // Remaining time is scaled from elapsed time by left over
                                    // done, e.g. 2000 ms after 20 of 100 molecules gives 8000. It
                                    // is not set for the first 10 molecules, when the sample is
                                    // too small.
                                    estimatedTimeLeft = (int) (timeSpentWithChecking * ((float) (moleculeCount - currentMolecule) / (float) currentMolecule));
                                }

                                // Throttle progress bar refresh rate.
                                if ((lastReportedIndex + 10 < currentMolecule)
                                        || (lastReportTime + 1000) < System.currentTimeMillis()) {
                                    propertyChangeSupport.firePropertyChange(CURRENT_MOLECULE_INDEX, lastReportedIndex, currentMolecule);
                                    lastReportedIndex = currentMolecule;
                                    lastReportTime = System.currentTimeMillis();
                                }
                            } catch (Exception e) {
                                Logger.getLogger(StructureCheckerTask.class.getName()).log(Level.SEVERE, e.getMessage(), e);
                                errorList.add(e);

                                // Avoid an endless loop when the error can not be skipped.
                                try {
                                    long currentErrorOffset = importer.tell();

                                    if (currentErrorOffset == lastErrorOffset) {
                                        canceled = true;
                                    }
                                } catch (IOException error) {
                                    // When the reader position can not be read the run is canceled
                                    // rather than risking a loop.
                                    canceled = true;
                                }
                            } finally {
                                // The next read happens even after an error, so a failing molecule
                                // is skipped.
                                molecule = importer.read();
                            }
                        }
                    } catch (Exception e) {
                        Logger.getLogger(StructureCheckerTask.class.getName()).log(Level.SEVERE, e.getMessage(), e);
                        errorList.add(e);
                    } finally {
                        if (importer != null) {
                            try {
                                importer.close();
                            } catch (IOException error) {
                                // Ignored.
                            }
                        }
                    }

                    // Checked after each file, so with errors not ignored the run stops before the
                    // next file.
                    canceled = canceled || (!state.isIgnoreErrors() && !errorList.isEmpty());

                    if (canceled) {
                        break;
                    }
                }

                try {
                    // Loggers are flushed and closed only when the processing pass was entered;
                    // the exporters below are closed in any case.
                    loggerGroup.flush();
                } catch (IOException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not flush log file", e);
                }

                try {
                    loggerGroup.close();
                } catch (IOException e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can not close log file", e);
                }
            }

            if (exporter != null) {
                try {
                    exporter.close();
                } catch (IOException e) {
                    Logger.getLogger(StructureCheckerTask.class.getName()).log(Level.SEVERE, e.getMessage(), e);
                }
            }

            if (errorExporter != null) {
                try {
                    errorExporter.close();
                } catch (IOException e) {
                    Logger.getLogger(StructureCheckerTask.class.getName()).log(Level.SEVERE, e.getMessage(), e);
                }
            }

            StreamHelper.closeStream(configInputStream);

            if (logFileStream != null) {
                StreamHelper.closeStream(logFileStream);
            }
        }
    }

    /**
     * Sets the flag seen by the loops in run and stops the runner only while it is checking; the
     * current molecule finishes first.
     */
    void cancel() {
        canceled = true;

        // runner is null until the first run gets past counting.
        if ((runner != null) && runner.isChecking()) {
            runner.cancel();
        }
    }

    boolean isCanceled() {
        return canceled;
    }

    PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    File getLogFile() {
        return logFile;
    }

    long getMoleculeCount() {
        return moleculeCount;
    }

    long getCurrentMoleculeIndex() {
        return currentMolecule;
    }

    long getAcceptedMoleculeCount() {
        return acceptedMoleculeCount;
    }

    long getDiscardedMoleculeCount() {
        return discardedMoleculeCount;
    }

    long getAcceptedWithErrorsCount() {
        return acceptedWithErrorsCount;
    }

    long getEstimatedTimeLeft() {
        return estimatedTimeLeft;
    }

    /**
     * The text is decoded with the platform default charset by ByteArrayOutputStream.toString.
     */
    String getSummaryLog() {
        try {
            summaryLogStream.flush();
        } catch (IOException e) {
            // Ignored.
        }

        return summaryLogStream.toString();
    }

    protected FilteredIndexMap<MoleculeGraph> getFilteredIndexMap() {
        // Depends on the detailed logger that run creates.
        return resultLogger.getFilteredIndexMap();
    }
}
