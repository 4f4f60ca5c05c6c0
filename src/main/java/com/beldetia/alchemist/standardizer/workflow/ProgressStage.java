/*
 * Runs the standardizer wizard's final stage in three phases. Before a run it shows an HTML
 * confirmation of the input files, output file and error setting, with links back to earlier
 * wizard stages. During a run it executes a StandardizerTask on a single-thread executor and turns
 * the task's property change events into progress label text. Afterwards it fills a tabbed result
 * view with a summary, the output file, a filterable report and, when the task reported errors, an
 * Errors tab. enterStage must run before startProgress, because it stores the state the task is
 * built from. The worker's finally block hands updateResult and the PostProgress switch back to
 * the Swing event thread.
 */
package com.beldetia.alchemist.standardizer.workflow;

import beldetia.marvin.MolPrinter;

import com.beldetia.alchemist.framework.features.workflow.FlowControl;
import com.beldetia.alchemist.framework.features.workflow.TransitionVetoException;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeFileView;
import com.beldetia.alchemist.standardizer.workflow.StandardizerResultFileView.Filter;
import com.beldetia.alchemist.utils.StreamHelper;
import com.beldetia.alchemist.utils.UIHelper;
import com.beldetia.alchemist.utils.collections.NullSelectionModel;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.stages.AbstractProgressStage;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;

public class ProgressStage extends AbstractProgressStage<StandardizerState> {
    private static final String RUN_STANDARDIZER_TEXT = "Run Standardizer";
    /**
     * These link targets are written as hrefs into the confirmation HTML. The hyperlink listener
     * matches an activated link against them to choose wizard stage 0, 1 or 2.
     */
    private static final String INPUT_URL = "inputURL";
    private static final String CONFIG_URL = "configURL";
    private static final String OUTPUT_URL = "outputURL";
    /**
     * Computed once when the class loads: the default display options of a fresh MolPrinter with
     * the 0x1000 bit also set, applied to the report view.
     */
    private static final int DEFAULT_FILE_VIEW_DISPAY_OPTIONS = new MolPrinter().getDispopts() | 0x1000;
    /**
     * Built in enterStage from the incoming wizard state. equals against it decides whether
     * earlier results are discarded, and startProgress builds each task from it.
     */
    private StandardizerState state = null;
    /**
     * Task of the most recent run, null until the first startProgress. progressListener and
     * updateResult read it, so neither may run before a run has started.
     */
    private StandardizerTask runnable = null;
    /**
     * A new executor is created per run and shut down right after its single job is submitted, so
     * isTerminated turns true once that worker finishes.
     */
    private ExecutorService executor = null;
    private JTextPane preProgressContent = null;
    private JTabbedPane postProgressContent = null;
    private JTextPane postProgressText = null;
    private JTextPane postProgressErrors = null;
    private MoleculeFileView outputFileView = null;
    private StandardizerResultFileView resultFileView = null;
    private RuntimeLogViewComponent progressContent = null;
    private JPanel logViewContainer = null;
    private JToggleButton noFilterButton = null;
    private JToggleButton changedFilterButton = null;
    private JToggleButton unchangedFilterButton = null;
    /**
     * Holds the three filter toggles so that at most one is selected at a time.
     */
    private final ButtonGroup filterGroup = new ButtonGroup();

    private final FlowControl<StandardizerState> flowControl;
    private final WizardApplication<StandardizerState> application;

    private final Action toggleLogFilterAction = new AbstractAction() {

        private static final long serialVersionUID = -2872251768790338843L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // The action command is a Filter constant name set by the button getters, and valueOf
            // maps it back. An unknown name is logged and leaves the current filter in place; a
            // null command falls back to Filter.None.
            if (e.getActionCommand() != null) {
                try {
                    final Filter filter = Filter.valueOf(e.getActionCommand());
                    getResultFileView().setFilter(filter);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(ProgressStage.class.getName()).log(Level.WARNING, "Invalid filter: " + e.getActionCommand(), ex);
                }
            } else {
                getResultFileView().setFilter(Filter.None);
            }
        }
    };

    private final PropertyChangeListener progressListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only Long values are handled. moleculeCount sets the bar maximum;
            // currentMoleculeIndex sets the value. For example, value 40 of 100 gives
            // "Standardizing structures (40/100)", with the time estimate appended only when it is
            // positive.
            if (evt.getNewValue() instanceof Long) {
                if ("moleculeCount".equals(evt.getPropertyName())) {
                    getProgressLabel().setMaximum((Long) evt.getNewValue());
                    getProgressLabel().setText("Counting input structures: " + evt.getNewValue());
                } else if ("currentMoleculeIndex".equals(evt.getPropertyName())) {
                    getProgressLabel().setValue((Long) evt.getNewValue());
                    final StringBuilder builder = new StringBuilder();
                    builder.append("Standardizing structures (");
                    builder.append(getProgressLabel().getValue());
                    builder.append('/');
                    builder.append(getProgressLabel().getMaximum());
                    builder.append(')');
                    // runnable is the task that registered this listener in startProgress.
                    final long time = runnable.getEstimatedTimeLeft();
                    if (time > 0) {
                        builder.append(" - Estimated time left: ");
                        builder.append(getEstimatedTimeMessage(time));
                    }
                    getProgressLabel().setText(builder.toString());
                }
            }
        }
    };

    /**
     * Standardizer progress stage constructor
     * 
     * @param application wizard application object
     */
    public ProgressStage(WizardApplication<StandardizerState> application) {
        super(application);
        this.application = application;
        this.flowControl = application.getFlowControl();
    }

    @Override
    public String getName() {
        return RUN_STANDARDIZER_TEXT;
    }

    @Override
    public void enterStage(StandardizerState state) throws TransitionVetoException {
        // A state that differs from the stored one discards old result views, stores a new state
        // and resets to PreProgress with the "All" filter. The same state while still in
        // PreProgress only re-applies that state. The same state after a run keeps the results
        // visible.
        if (!state.equals(this.state)) {
            closeViews();
            this.state = new StandardizerState(state);
            setProgressState(ProgressState.PreProgress);
            getResultFileView().setFilter(Filter.None);
            getNoFilterButton().setSelected(true);
        } else if (ProgressState.PreProgress.equals(getProgressState())) {
            setProgressState(ProgressState.PreProgress);
        }


        // Closes the current paragraph and opens the next link, so each labelled item after the
        // input list starts its own paragraph with an anchor.
        final String separator = "</p><p><a href=\"";

        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append("<h1>Confirmation</h1>");
        builder.append("<p><a href=\"");
        builder.append(INPUT_URL);
        builder.append("\"><b>Input files:</b></a> ");
        builder.append("<ul>");
        // One absolute path per line; an empty array leaves the list empty.
        for (File inputFile : state.getInputFiles()) {
            builder.append(inputFile.getAbsolutePath());
            builder.append("<br>");
        }
        builder.append("</ul>");
        builder.append(separator);
        builder.append(OUTPUT_URL);
        builder.append("\"><b>Output:</b></a> ");
        builder.append(state.getOutputFile().getPath());
        builder.append(separator);
        builder.append(OUTPUT_URL);
        builder.append("\"><b>Ignore errors:</b></a> ");
        builder.append(state.isIgnoringErrors() ? "yes" : "no");
        builder.append("</p>");
        builder.append("</html>");

        // Link clicks in this HTML are handled by the listener installed in getPreProgressContent.
        getPreProgressContent().setText(builder.toString());
    }

    /**
     * Updates the result views based on the outcome of the standardization
     */
    private void updateResult() {
        final List<Throwable> errors = runnable.getErrors();

        // The base tabs are Summary (0), Output (1) and Report (2); an Errors tab inserted at
        // index 1 makes four. With no errors and four tabs, the Errors tab left by an earlier run
        // is removed. With errors, it is inserted only if absent; otherwise only its text is
        // replaced.
        if (errors.isEmpty()) {
            if (getPostProgressContent().getTabCount() > 3) {
                getPostProgressContent().removeTabAt(1);
            }
        } else {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append("<html>");
            errorBuilder.append("<body><pre>");

            // Each stack trace is printed into a StringWriter, and '<' is escaped as &lt; so the
            // HTML pane does not parse trace text as tags. The pre block keeps the line breaks.
            for (int i = 0; i < errors.size(); i++) {
                final StringWriter stringWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(stringWriter);
                errors.get(i).printStackTrace(writer);
                StreamHelper.close(writer);
                errorBuilder.append(stringWriter.toString().replaceAll("<", "&lt;"));
                StreamHelper.close(stringWriter);
            }
            errorBuilder.append("</pre></body>");
            errorBuilder.append("</html>");

            getPostProgressErrors().setText(errorBuilder.toString());

            if (getPostProgressContent().getTabCount() < 4) {
                getPostProgressContent().insertTab("Errors", null,
                        new JScrollPane(getPostProgressErrors()),
                        "List of errors occurred", 1);
            }
        }

        // post progress summary
        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append("<head><style>a{color:black;}</style></head>");
        builder.append("<body><h1>Summary</h1>");
        builder.append("<p><b>Input structures: </b>");
        // Input count comes from moleculeCount, and output count from currentMoleculeIndex, the
        // number of structures processed so far.
        builder.append(runnable.getMoleculeCount());
        builder.append(", in ");
        builder.append(state.getInputFiles().length);
        builder.append(" file");     
        // Pluralises the file count: 1 gives "1 file", 3 gives "3 files".
        if (state.getInputFiles().length > 1) {
            builder.append('s');
        }
        builder.append("</p>");
        builder.append("<p><b>Standardized structures: </b>");
        builder.append(runnable.getStandardizedMolecules());
        builder.append("</p>");
        builder.append("<p><b>Output structures: </b>");
        builder.append(runnable.getCurrentMoleculeIndex());
        builder.append(",  in file  <a href=\"output\">");
        builder.append(state.getOutputFile().getAbsolutePath());
        builder.append("</a>");
        builder.append("</p>");
        if (runnable.isCanceled()) {
            // Example: 100 input molecules cancelled at index 40 gives missed = 60, rendered as
            // "60 structures are not standardized…". With 1 missed the word is "structure"; with 0
            // or fewer no count is written.
            final long missed = runnable.getMoleculeCount() - runnable.getCurrentMoleculeIndex();
            builder.append("<p>Progress has been cancelled. ");
            if (missed > 0) {
                builder.append(missed);
                builder.append(missed > 1 ? " structures" : " structure");
                builder.append(" are not standardized and not exported.");
            }
        } else {
            builder.append("<p>Progress completed successfully.</p>");
            
        }
        builder.append("</body></html>");
        getPostProgressText().setText(builder.toString());

        // The output file is loaded into the Output tab, and the task's log file and filtered
        // index map into the Report view, so its filter buttons act on this run.
        getOutputFileView().setFile(state.getOutputFile());
        getResultFileView().setFile(runnable.getLogFile());
        getResultFileView().setFilteredIndexMap(runnable.getFilteredIndexMap());
    }

    /**
     * Starts the standardization task.
     */
    @Override
    public void startProgress() {
        // Without a license nothing starts and the progress state is unchanged.
        if (!application.isLicensed()) {
            return;
        }

        // Waits for a previous run's worker to finish; Long.MAX_VALUE nanoseconds is effectively
        // unbounded. An interrupt is swallowed and the new run proceeds.
        if (executor != null && !executor.isTerminated()) {
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ex) {
            }
        }
        // Old views are closed and the filter reset to "All" before the new task replaces
        // runnable.
        closeViews();
        getResultFileView().setFilter(Filter.None);
        getNoFilterButton().setSelected(true);
        runnable = new StandardizerTask(state);
        // The log view and progress listener are attached before the executor starts, so the
        // task's first events are seen.
        runnable.setLogView(getProgressContent());
        runnable.getPropertyChangeSupport().addPropertyChangeListener(progressListener);
        setProgressState(ProgressState.Progress);
        executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The catch keeps an exception from ending the worker silently. The finally
                    // block always queues the result update, so the stage reaches PostProgress
                    // even after a failure. invokeLater keeps the Swing updates on the event
                    // thread.
                    runnable.run();
                } catch (Exception ex) {
                    Logger.getLogger(ProgressState.class.getName()).log(
                            Level.SEVERE, "Unhandled exception", ex);
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            updateResult();
                            setProgressState(ProgressState.PostProgress);
                        }
                    });
                }
            }
        });
        // shutdown rejects new jobs but lets the submitted one run; this is what makes the
        // isTerminated checks here and in cancelProgress meaningful.
        executor.shutdown();
    }

    /**
     * Cancels execution
     */
    @Override
    public void cancelProgress() {
        // Signals the task to stop and detaches the listener, so progress events that arrive late
        // cannot overwrite the "Cancelling..." text.
        if (runnable != null) {
            runnable.cancel();
            runnable.getPropertyChangeSupport().removePropertyChangeListener(progressListener);
            getProgressLabel().setText("Cancelling...");
        }
        // Cancel blocks the caller until the task finishes, so the PostProgress state set below
        // follows the worker's own run.
        if (executor != null && !executor.isTerminated()) {
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ex) {
            }
        }
        setProgressState(ProgressState.PostProgress);
    }

    /**
     * Closes every file views.
     */
    @Override
    public void closeViews() {
        // Also creates the views lazily on first call. Clearing the error text and selecting tab 0
        // make the next result start on Summary.
        getResultFileView().close();
        getOutputFileView().close();

        getPostProgressErrors().setText("");
        getPostProgressContent().setSelectedIndex(0);
    }

    private MoleculeFileView getOutputFileView() {
        if (outputFileView == null) {
            // The override runs its setup only while tableContainer is still null, that is, the
            // first time the container is built. It installs a NullSelectionModel so rows cannot
            // be selected and enables the manual scroll key adapter before the superclass builds
            // the container.
            outputFileView = new MoleculeFileView(4, 4) {

                @Override
                protected JPanel getTableContainer() {
                    if (tableContainer == null) {
                        getTable().setSelectionModel(new NullSelectionModel());
                        getManualScrollKeyAdapter().enable();
                    }
                    return super.getTableContainer();
                }
            };
            outputFileView.setLabelVisible(true);
        }
        return outputFileView;
    }

    private StandardizerResultFileView getResultFileView() {
        if (resultFileView == null) {
            resultFileView = new StandardizerResultFileView(4);
            // The report view shares one display option set for all rows; see the constant above.
            resultFileView.setDispOpts(DEFAULT_FILE_VIEW_DISPAY_OPTIONS);
        }
        return resultFileView;
    }

    private JTextPane getPostProgressText() {
        if (postProgressText == null) {
            // Read-only HTML pane for the summary built in updateResult.
            postProgressText = UIHelper.getHelpArea("");
            postProgressText.setEditable(false);
        }
        return postProgressText;
    }

    private JTextPane getPostProgressErrors() {
        if (postProgressErrors == null) {
            // HTML content type is needed because updateResult fills this pane with pre-formatted
            // markup.
            postProgressErrors = new JTextPane();
            postProgressErrors.setContentType("text/html");
            postProgressErrors.setEditable(false);
        }
        return postProgressErrors;
    }

    /**
     * @see com.beldetia.alchemist.wizard.stages.AbstractProgressStage#getPostProgressContent()
     */
    @Override
    protected JTabbedPane getPostProgressContent() {
        // Built lazily, and the tab order matters: updateResult and closeViews rely on Summary
        // being index 0, and on the Errors tab going in at index 1 ahead of Output and Report.
        if (postProgressContent == null) {
            postProgressContent = new JTabbedPane();
            postProgressContent.setBorder(null);
            postProgressContent = new JTabbedPane(SwingConstants.BOTTOM);
            postProgressContent.addTab("Summary", new JScrollPane(getPostProgressText()));
            postProgressContent.setName("postprogresscontent");
            postProgressContent.addTab("Output", getOutputFileView().getComponent());
            postProgressContent.addTab("Report", getLogViewContainer());
        }
        return postProgressContent;
    }

    private JPanel getLogViewContainer() {
        if (logViewContainer == null) {
            logViewContainer = new JPanel(new BorderLayout());
            // The table header sits above the view component, with the filter bar added at the
            // bottom.
            logViewContainer.add(getResultFileView().getTable().getTableHeader(), BorderLayout.NORTH);
            logViewContainer.add(getResultFileView().getComponent(), BorderLayout.CENTER);
            // The columns are a label, then the three button columns separated by 4dlu gaps, then
            // a growing column that takes the spare width. The column group gives columns 3, 5 and
            // 7 equal widths.
            FormLayout layout = new FormLayout("pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, fill:pref:grow", "pref");
            layout.setColumnGroups(new int[][]{{3, 5, 7}});
            JPanel panel = new JPanel(layout);
            panel.setBackground(new Color(242, 242, 189));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            CellConstraints cc = new CellConstraints();
            panel.add(new JLabel("Select a filter to narrow the results: "), cc.xy(1, 1));
            panel.add(getNoFilterButton(), cc.xy(3, 1));
            panel.add(getChangedFilterButton(), cc.xy(5, 1));
            panel.add(getUnchangedFilterButton(), cc.xy(7, 1));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            logViewContainer.add(panel, BorderLayout.SOUTH);
        }
        return logViewContainer;
    }

    private JToggleButton getNoFilterButton() {
        if (noFilterButton == null) {
            // All three toggles share toggleLogFilterAction. The action command is the enum name
            // so the action can map it back with valueOf, and setText after construction sets the
            // label the button shows.
            noFilterButton = new JToggleButton(toggleLogFilterAction);
            filterGroup.add(noFilterButton);
            noFilterButton.setText("All");
            noFilterButton.setActionCommand(Filter.None.toString());
        }
        return noFilterButton;
    }

    private JToggleButton getChangedFilterButton() {
        if (changedFilterButton == null) {
            changedFilterButton = new JToggleButton(toggleLogFilterAction);
            filterGroup.add(changedFilterButton);
            changedFilterButton.setText("Changed");
            changedFilterButton.setActionCommand(Filter.Changed.toString());
        }
        return changedFilterButton;
    }

    private JToggleButton getUnchangedFilterButton() {
        if (unchangedFilterButton == null) {
            unchangedFilterButton = new JToggleButton(toggleLogFilterAction);
            filterGroup.add(unchangedFilterButton);
            unchangedFilterButton.setText("Unchanged");
            unchangedFilterButton.setActionCommand(Filter.Unchanged.toString());
        }
        return unchangedFilterButton;
    }

    @Override
    protected JTextPane getPreProgressContent() {
        if (preProgressContent == null) {
            preProgressContent = UIHelper.getHelpArea("");
            preProgressContent.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    // Only ACTIVATED events switch stages. For relative hrefs such as "inputURL"
                    // the URL can be null, so the raw description is compared instead. Indices 0,
                    // 1 and 2 follow the order of getAllStages.
                    if (e.getEventType() == EventType.ACTIVATED) {
                        final String url = e.getURL() == null ? e.getDescription() : e.getURL().toString();
                        if (INPUT_URL.equals(url)) {
                            flowControl.setCurrentStage(flowControl.getAllStages()[0]);
                        } else if (CONFIG_URL.equals(url)) {
                            flowControl.setCurrentStage(flowControl.getAllStages()[1]);
                        } else if (OUTPUT_URL.equals(url)) {
                            flowControl.setCurrentStage(flowControl.getAllStages()[2]);
                        }
                    }
                }
            });
            preProgressContent.setName("preprogresscontent");
        }
        return preProgressContent;
    }

    /**
     * @see com.beldetia.alchemist.wizard.stages.AbstractProgressStage#previewChanged(boolean)
     */
    @Override
    protected void previewChanged(boolean selected) {
        // The preview toggle switches logging and visibility of the runtime log view together.
        super.previewChanged(selected);
        getProgressContent().setLoggingEnabled(selected);
        getProgressContent().setVisible(selected);
    }

    /**
     * @see com.beldetia.alchemist.wizard.stages.AbstractProgressStage#getProgressContent()
     */
    @Override
    protected RuntimeLogViewComponent getProgressContent() {
        if (progressContent == null) {
            // Created once; startProgress passes this same instance to each new task through
            // setLogView.
            progressContent = new RuntimeLogViewComponent();
            progressContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        }
        return progressContent;
    }
}
