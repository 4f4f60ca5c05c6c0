/*
 * A wizard stage that confirms the chosen settings, runs the structure checker task on a
 * background thread and then shows its results. On entry it builds an HTML summary of the inputs,
 * mode, report and output. Links in that summary jump back to the matching earlier stage. Starting
 * the run resets the views, creates a task bound to the stored state and runs it on a
 * single-thread executor, and a property listener mirrors its progress in the progress label. When
 * the task ends, updateResult builds the summary and queues the result tabs on the Swing event
 * thread.
 */
package com.beldetia.alchemist.structurechecker.workflow;

import beldetia.license.LicenseManager;
import beldetia.marvin.MolPrinter;

import com.beldetia.alchemist.framework.features.workflow.FlowControl;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeFileView;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ProgressStage extends AbstractProgressStage<StructureCheckerState> {

    /**
     * Title of this stage, returned by getName.
     */
    private static final String RUN_STRUCTURE_CHECKER_TEXT = "Run Structure Checker";
    /**
     * Link target of the input files section in the html description.
     */
    private static final String INPUT_URL = "inputURL";
    /**
     * Link target that leads to the configuration stage.
     */
    private static final String CONFIG_URL = "configURL";
    /**
     * Link target of the options sections in the html description.
     */
    private static final String OPTIONS_URL = "optionsURL";
    /**
     * Link target of the output sections in the html description.
     */
    private static final String OUTPUT_URL = "outputURL";

    /**
     * Computed once at class load: the display options of a freshly created MolPrinter with the
     * 0x1000 bit also set, applied to the report table view.
     */
    private static final int DEFAULT_FILE_VIEW_DISPAY_OPTIONS = new MolPrinter().getDispopts()
            | 0x1000;

    private JPanel logViewContainer = null;
    private JPanel postProgressContent = null;
    private JTextPane preProgressContent = null;
    private JTextPane resultTextPane = null;
    /**
     * Task of the most recent run. The progress listener, updateResult and cancelProgress all read
     * it, so it must be set before the worker starts.
     */
    private StructureCheckerTask checkerRunnable = null;
    /**
     * Value of cloneState() taken in enterStage, not the caller's object; startProgress and
     * updateResult read their settings from it.
     */
    private StructureCheckerState state = null;
    private JTabbedPane resultsTab = null;
    private JPanel textReportPanel = null;
    private JTextPane textReportPane = null;
    /**
     * A new single-thread executor is made for each run; it is shut down right after its one task
     * is submitted, so isTerminated becomes true once that run finishes.
     */
    private ExecutorService executor = null;
    private MoleculeFileView primaryFileView = null;
    private MoleculeFileView secondaryFileView = null;
    private RuntimeLogViewComponent progressContent = null;
    private StructureCheckerResultFileView logFileView = null;
    private JToggleButton noFilterButton = null;
    private JToggleButton fixedFilterButton = null;
    private JToggleButton unfixedFilterButton = null;
    private JToggleButton issuesFilterButton = null;

    /**
     * Used only by the confirmation links to switch the wizard to an earlier stage.
     */
    private final FlowControl<StructureCheckerState> flowControl;
    /**
     * Handed to each new StructureCheckerTask, built once from the application frame.
     */
    private final SketchDialogHandler dialogHandler;
    /**
     * Holds all four filter buttons so that selecting one deselects the others.
     */
    private final ButtonGroup filterGroup = new ButtonGroup();
    /**
     * Shared by all filter buttons. Each button's action command is the name of a Filter constant,
     * which valueOf turns back into the constant.
     */
    private final Action toggleLogFilterAction = new AbstractAction() {

        private static final long serialVersionUID = -7925553613793928540L;
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // A null command falls back to showing everything; an unknown name is logged and
            // leaves the current filter unchanged.
            if (e.getActionCommand() != null) {
                try {
                    StructureCheckerResultFileView.Filter filter = StructureCheckerResultFileView.Filter.valueOf(e.getActionCommand());
                    getLogFileView().setFilter(filter);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(ProgressStage.class.getName()).log(Level.WARNING, "Invalid filter: " + e.getActionCommand(), ex);
                }
            } else {
                getLogFileView().setFilter(StructureCheckerResultFileView.Filter.None);
            }
        }
    };
    /**
     * Listens to the running task and updates the progress label, which may happen off the Swing
     * event thread.
     */
    private final PropertyChangeListener progressListener = new PropertyChangeListener() {
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Events whose new value is not a Long are ignored, since both handled properties
            // carry Long counts and are cast to Long below.
            if (!(evt.getNewValue() instanceof Long)) {
                return;
            }
            if ("moleculeCount".equals(evt.getPropertyName())) {
                // The total count sets the bar maximum first, so the later index events have a
                // range to fill.
                getProgressLabel().setMaximum((Long) evt.getNewValue());
                getProgressLabel().setText("Counting input structures: " + evt.getNewValue());
            } else if ("currentMoleculeIndex".equals(evt.getPropertyName())) {
                getProgressLabel().setValue((Long) evt.getNewValue());
                StringBuilder builder = new StringBuilder();
                // Fixing modes get a different verb. For example, in FixAndAsk at index 12 of 40
                // the text reads "Checking and fixing structures (12/40)".
                switch(state.getCheckerMode()) {
                    case Automatic:
                    case FixAndAsk:
                        builder.append("Checking and fixing structures");
                        break;
                    default:
                        builder.append("Checking structures");
                        break;
                }
                builder.append(" (");
                builder.append(getProgressLabel().getValue());
                builder.append('/');
                builder.append(getProgressLabel().getMaximum());
                builder.append(')');
                // The estimate is appended only when positive, so a zero or negative value (no
                // estimate yet) adds nothing.
                long time = checkerRunnable.getEstimatedTimeLeft();
                if (time > 0) {
                    builder.append(" - Estimated time left: ");
                    builder.append(getEstimatedTimeMessage(time));
                }
                getProgressLabel().setText(builder.toString());
            }
        }
    };

    /**
     * Builds the dialog handler from the application frame for manual editing during the run, and
     * turns on labels of both molecule views before any file is loaded.
     */
    public ProgressStage(WizardApplication<StructureCheckerState> application) {
        super(application);
        this.dialogHandler = new SketchDialogHandler(application.getApplicationFrame());
        this.flowControl = application.getFlowControl();
        getPrimaryFileView().setLabelVisible(true);
        getSecondaryFileView().setLabelVisible(true);
    }

    @Override
    public String getName() {
        return RUN_STRUCTURE_CHECKER_TEXT;
    }

    /**
     * Logging in the runtime log view follows the preview flag, and the view is hidden when
     * preview is off.
     */
    @Override
    protected void previewChanged(boolean preview) {
        super.previewChanged(preview);
        getProgressContent().setLoggingEnabled(preview);
        getProgressContent().setVisible(preview);
    }

    @Override
    protected JTextPane getPreProgressContent() {
        // Built lazily on first use; enterStage fills it with the confirmation HTML each time the
        // stage is entered.
        if (preProgressContent == null) {
            preProgressContent = UIHelper.getHelpArea("");
            preProgressContent.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        // Relative hrefs such as "inputURL" do not form a URL, so the raw href
                        // from the description is compared instead.
                        String url = e.getURL() != null ? e.getURL().toString() : e.getDescription();
                        // Links map to stages by position in getAllStages(): input 0,
                        // configuration 1, options 2, output 3. Reordering the wizard stages
                        // changes where each link leads.
                        if (INPUT_URL.equals(url)) {
                            flowControl.setCurrentStage(flowControl.getAllStages()[0]);
                        } else if (CONFIG_URL.equals(url)) {
                            flowControl.setCurrentStage(flowControl.getAllStages()[1]);
                        } else if (OPTIONS_URL.equals(url)) {
                            flowControl.setCurrentStage(flowControl.getAllStages()[2]);
                        } else if (OUTPUT_URL.equals(url)) {
                            flowControl.setCurrentStage(flowControl.getAllStages()[3]);
                        }
                    }
                }
            });
            preProgressContent.setName("preprogresscontent");
        }
        return preProgressContent;
    }

    @Override
    protected JPanel getPostProgressContent() {
        if (postProgressContent == null) {
            postProgressContent = new JPanel(new BorderLayout());
            postProgressContent.add(getResultsComponent(), BorderLayout.CENTER);
            postProgressContent.setName("postprogresscontent");
            postProgressContent.setOpaque(false);
        }
        return postProgressContent;
    }

    /**
     * Holds the summary HTML written by updateResult. Its "accepted", "discarded" and "output"
     * links switch the results tabs to the matching file view.
     */
    protected JTextPane getResultsComponent() {
        if (resultTextPane == null) {
            resultTextPane = UIHelper.getHelpArea("");
            resultTextPane.setName("postprogresstextpane");
            resultTextPane.setOpaque(false);
            resultTextPane.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        if ("accepted".equals(e.getDescription())) {
                            getPostProgressComponent().setSelectedComponent(getPrimaryFileView().getComponent());
                        } else if ("discarded".equals(e.getDescription())) {
                            getPostProgressComponent().setSelectedComponent(getSecondaryFileView().getComponent());
                        } else if ("output".equals(e.getDescription())) {
                            getPostProgressComponent().setSelectedComponent(getPrimaryFileView().getComponent());
                        }
                    }
                }
            });
        }
        return resultTextPane;
    }

    /**
     * Read-only pane that shows the raw text of a file report; filled by updateResult only in File
     * log mode.
     */
    protected JTextPane getTextReportPane() {
        if (textReportPane == null) {
            textReportPane = new JTextPane();
            textReportPane.setEditable(false);
        }
        return textReportPane;
    }

    protected JPanel getTextReportPanel() {
        if (textReportPanel == null) {
            textReportPanel = new JPanel(new BorderLayout());
            textReportPanel.add(new JScrollPane(getTextReportPane(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        }
        return textReportPanel;
    }

    @Override
    protected JTabbedPane getPostProgressComponent() {
        if (resultsTab == null) {
            resultsTab = new JTabbedPane(JTabbedPane.BOTTOM);
            resultsTab.setName("postprogresscomponent");
        }
        return resultsTab;
    }

    /**
     * Rebuilds the confirmation page on every entry. Previous results are reset only when the
     * incoming state differs from the stored copy.
     */
    @Override
    public void enterStage(StructureCheckerState state) {
        // A changed state closes the open files, stores a fresh copy, returns to the pre-progress
        // page and resets the report filter to All.
        if (!state.equals(this.state)) {
            closeViews();
            this.state = state.cloneState();
            setProgressState(ProgressState.PreProgress);
            getLogFileView().setFilter(StructureCheckerResultFileView.Filter.None);
            getNoFilterButton().setSelected(true);
        } else {
            // With an unchanged state the pre-progress page is re-applied only if it is already
            // showing, so finished results stay visible on return.
            if (ProgressState.PreProgress.equals(getProgressState())) {
                setProgressState(ProgressState.PreProgress);
            }
        }
        // Fixed and Unfixed filters have no meaning in NoFix mode, so both are hidden then.
        getFixedFilterButton().setVisible(!OptionsStage.CheckerMode.NoFix.equals(state.getCheckerMode()));
        getUnfixedFilterButton().setVisible(!OptionsStage.CheckerMode.NoFix.equals(state.getCheckerMode()));

        // Ends one paragraph and opens the next section's link. Each section reads as a bold
        // linked label followed by its value.
        String separator = "</p><p><a href=\"";

        StringBuilder builder = new StringBuilder("<html><h1>Confirmation</h1><p><a href=\"")
            .append(INPUT_URL).append("\"><b>Input files:</b></a> ")
            .append("<ul>");
        // Each input file is listed by absolute path, one per line.
        for (File inputFile : state.getInputFiles()) {
            builder.append(inputFile.getAbsolutePath()).append("<br>");
        }
        builder.append("</ul>")
            .append(separator).append(OPTIONS_URL).append("\"><b>Operation mode:</b></a> ");
        switch (state.getCheckerMode()) {
            case Automatic: builder.append("Automatic"); break;
            case FixAndAsk: builder.append("Fix and ask"); break;
            case Manual: builder.append("Manual"); break;
            // NoFix and any other mode not named above are shown as "Check only".
            default: builder.append("Check only"); break;
        }
        builder.append(separator).append(OPTIONS_URL).append("\"><b>Report:</b></a> ");
        switch (state.getLogMode()) {
            // In Field mode the three result field names are listed in order: original results,
            // applied fixers, final results.
            case Field:
                builder.append("Save to fields '")
                    .append(state.getOriginalResultsFieldName()).append("', '")
                    .append(state.getAppliedFixersFieldName()).append("', '")
                    .append(state.getFinalResultsFieldName()).append('\'');
                break;
            case File:
                builder.append("Save to file '")
                    .append(state.getLogFile().getAbsolutePath()).append('\'');
                break;
            default:
                builder.append("No report");
                break;
        }
        builder.append(separator).append(OUTPUT_URL).append("\"><b>Output:</b></a> ");
        switch (state.getOutputMode()) {
            case Separated:
                builder.append("<ul>Accepted structures: ").append(state.getAcceptedFile().getAbsolutePath())
                    .append("<br>Discarded structures: ").append(state.getDiscardedFile().getAbsolutePath())
                    .append("</ul>");
                break;
            default:
                // For a single output file the path is shown as stored (getPath), not resolved to
                // absolute.
                builder.append(state.getOutputFile().getPath());
                break;
        }
        builder.append(separator).append(OUTPUT_URL).append("\"><b>Ignore errors:</b></a> ")
            .append(state.isIgnoreErrors() ? "yes" : "no")
            .append("</p><p><a href=\"").append(OUTPUT_URL)
            .append("</p></html>");
        getPreProgressContent().setText(builder.toString());
    }

    @Override
    protected RuntimeLogViewComponent getProgressContent() {
        if (progressContent == null) {
            progressContent = new RuntimeLogViewComponent();
            progressContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        }
        return progressContent;
    }

    /**
     * Table of per-structure report entries, created with 3 and the shared display options; its
     * filter is driven by the toggle buttons.
     */
    private StructureCheckerResultFileView getLogFileView() {
        if (logFileView == null) {
            logFileView = new StructureCheckerResultFileView(3);
            logFileView.setDispOpts(DEFAULT_FILE_VIEW_DISPAY_OPTIONS);
        }
        return logFileView;
    }

    /**
     * Shows the accepted file, or the single output file. The subclass configures the table only
     * on its first build, while tableContainer is still null, and then defers to the superclass.
     */
    private MoleculeFileView getPrimaryFileView() {
        if (primaryFileView == null) {
            primaryFileView = new MoleculeFileView(4, 4) {
                @Override
                protected JPanel getTableContainer() {
                    if (tableContainer == null) {
                        // Row selection is disabled and manual key scrolling is enabled instead.
                        getTable().setSelectionModel(new NullSelectionModel());
                        getManualScrollKeyAdapter().enable();
                    }
                    return super.getTableContainer();
                }
            };
        }
        return primaryFileView;
    }

    /**
     * Shows the discarded file in Separated output mode and is set up the same way as the primary
     * view.
     */
    private MoleculeFileView getSecondaryFileView() {
        if (secondaryFileView == null) {
            secondaryFileView = new MoleculeFileView(4, 4) {
                @Override
                protected JPanel getTableContainer() {
                    if (tableContainer == null) {
                        getTable().setSelectionModel(new NullSelectionModel());
                        getManualScrollKeyAdapter().enable();
                    }
                    return super.getTableContainer();
                }
            };
        }
        return secondaryFileView;
    }

    /**
     * Filter buttons are created lazily and joined to filterGroup. Their action command is the
     * Filter name that the shared action parses.
     */
    private JToggleButton getNoFilterButton() {
        if (noFilterButton == null) {
            noFilterButton = new JToggleButton(toggleLogFilterAction);
            filterGroup.add(noFilterButton);
            noFilterButton.setText("All");
            noFilterButton.setActionCommand(StructureCheckerResultFileView.Filter.None.toString());
        }
        return noFilterButton;
    }

    private JToggleButton getFixedFilterButton() {
        if (fixedFilterButton == null) {
            fixedFilterButton = new JToggleButton(toggleLogFilterAction);
            filterGroup.add(fixedFilterButton);
            fixedFilterButton.setText("Fixed");
            fixedFilterButton.setActionCommand(StructureCheckerResultFileView.Filter.Fixed.toString());
        }
        return fixedFilterButton;
    }

    private JToggleButton getUnfixedFilterButton() {
        if (unfixedFilterButton == null) {
            unfixedFilterButton = new JToggleButton(toggleLogFilterAction);
            filterGroup.add(unfixedFilterButton);
            unfixedFilterButton.setText("Unfixed");
            unfixedFilterButton.setActionCommand(StructureCheckerResultFileView.Filter.Unfixed.toString());
        }
        return unfixedFilterButton;
    }

    private JToggleButton getIssuesFilterButton() {
        if (issuesFilterButton == null) {
            issuesFilterButton = new JToggleButton(toggleLogFilterAction);
            filterGroup.add(issuesFilterButton);
            issuesFilterButton.setText("Had Issues");
            issuesFilterButton.setActionCommand(StructureCheckerResultFileView.Filter.HasIssues.toString());
        }
        return issuesFilterButton;
    }

    /**
     * Report tab: table header on top, entries in the center and the filter bar at the bottom.
     */
    private JPanel getLogViewContainer() {
        if (logViewContainer == null) {
            logViewContainer = new JPanel(new BorderLayout());
            logViewContainer.add(getLogFileView().getTable().getTableHeader(), BorderLayout.NORTH);
            logViewContainer.add(getLogFileView().getComponent(), BorderLayout.CENTER);

            // The label takes column 1 and the buttons take columns 3, 5, 7 and 9 with 4dlu gaps
            // between them; the last column grows to absorb extra width.
            FormLayout layout = new FormLayout("pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, fill:pref:grow", "pref");
            // Grouping the four button columns gives the buttons equal width.
            layout.setColumnGroups(new int[][]{{3, 5, 7, 9}});
            JPanel panel = new JPanel(layout);
            panel.setBackground(new Color(242, 242, 189));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            CellConstraints cc = new CellConstraints();
            panel.add(new JLabel("Select a filter to narrow the results: "), cc.xy(1, 1));
            panel.add(getNoFilterButton(), cc.xy(3, 1));
            panel.add(getIssuesFilterButton(), cc.xy(5, 1));
            panel.add(getFixedFilterButton(), cc.xy(7, 1));
            panel.add(getUnfixedFilterButton(), cc.xy(9, 1));

            // This border replaces the one set above, so the bar ends up with 10-pixel side
            // padding.
            panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            logViewContainer.add(panel, BorderLayout.SOUTH);
        }
        return logViewContainer;
    }

    /**
     * Runs on the executor thread after the task ends. It fills the summary text directly, then
     * queues tab changes with invokeLater; since those run in order, Summary is always first after
     * the old tabs are removed.
     */
    protected void updateResult() {
        StringBuilder builder = new StringBuilder("<html><head><style>a{color:black;}</style></head>")
            .append("<body><h1>Summary</h1>");

        // Each summary log line becomes a paragraph, with the text up to the first colon in bold.
        // For example "Checked: 10" becomes "<b>Checked:</b> 10"; a line that starts with a colon
        // or has none stays plain.
        for (String line : checkerRunnable.getSummaryLog().split("\\n")) {
            builder.append("<p>");
            if (line.indexOf(':') > 0) {
                builder.append("<b>").append(line.replaceFirst(":", ":</b>"));
            } else {
                builder.append(line);
            }
            builder.append("</p>");
        }
        switch (state.getOutputMode()) {
            case Separated:
                builder.append("<p><b>Accepted structures: </b>").append(checkerRunnable.getAcceptedMoleculeCount()).append(",  ").append(checkerRunnable.getAcceptedWithErrorsCount())
                    .append(" accepted manually with error, in file <a href=\"accepted\">").append(state.getAcceptedFile().getAbsolutePath()).append("</a></p>")
                    .append("<p><b>Discarded structures: </b>").append(checkerRunnable.getDiscardedMoleculeCount()).append(",  in file <a href=\"discarded\">").append(state.getDiscardedFile().getAbsolutePath()).append("</a></p>");
                break;
            default:
                // Without separation, accepted and discarded structures share one file, so the
                // count is their sum.
                builder.append("<p><b>Output structures: </b>").append(checkerRunnable.getAcceptedMoleculeCount() + checkerRunnable.getDiscardedMoleculeCount())
                    .append(",  in file  <a href=\"output\">").append(state.getOutputFile().getAbsolutePath()).append("</a></p>");
                break;
        }
        if (checkerRunnable.isCanceled()) {
            // Structures the task never reached. For example, a total of 100 with the index at 60
            // gives "40 structures are not checked and not exported"; exactly one uses the
            // singular.
            long missed = checkerRunnable.getMoleculeCount() - checkerRunnable.getCurrentMoleculeIndex();
            builder.append("<p>Progress has been cancelled. ");
            if (missed > 0) {
                builder.append(missed).append(missed > 1 ? " structures" : " structure").append(" are not checked and not exported.");
            }
        } else {
            builder.append("<p>Progress completed successfully.</p>");
        }
        builder.append("</body></html>");
        getResultsComponent().setText(builder.toString());
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                getPostProgressComponent().removeAll();
                getPostProgressComponent().addTab("Summary", getPostProgressContent());
            }
        });
        // The report file is read here, off the event thread. On an IOException the lines read so
        // far are still shown and the tab is still added.
        if (OptionsStage.LogMode.File.equals(state.getLogMode())) {
            BufferedReader reader = null;
            StringBuilder reportBuilder = new StringBuilder();
            try {
                reader = new BufferedReader(new FileReader(state.getLogFile()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    reportBuilder.append(line).append('\n');
                }
            } catch (IOException e) {
                Logger.getLogger(ProgressStage.class.getName()).log(Level.WARNING, "Can not read report file.", e);
            } finally {
                StreamHelper.close(reader);
            }
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    getTextReportPane().setText(reportBuilder.toString());
                    getPostProgressComponent().addTab("Text Report", getTextReportPanel());
                }
            });
        }
        // The report tab appears only when the task produced a log file; its filtered index map is
        // passed along with the file.
        File logFile = checkerRunnable.getLogFile();
        if (logFile != null) {
            getLogFileView().setFile(logFile);
            getLogFileView().setFilteredIndexMap(checkerRunnable.getFilteredIndexMap());
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    switch (state.getCheckerMode()) {
                        case Automatic:
                        case FixAndAsk:
                        case Manual:
                            getLogFileView().setViewMode(StructureCheckerResultFileView.ViewMode.CheckAndFix);
                            break;
                        default:
                            getLogFileView().setViewMode(StructureCheckerResultFileView.ViewMode.CheckOnly);
                            break;
                    }
                    getPostProgressComponent().addTab("Report", getLogViewContainer());
                }
            });
        }
        // Separated output loads accepted and discarded files into two tabs; otherwise the single
        // output file goes to the primary view.
        if (OutputStage.OutputMode.Separated.equals(state.getOutputMode())) {
            getPrimaryFileView().setFile(state.getAcceptedFile());
            getSecondaryFileView().setFile(state.getDiscardedFile());
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    getPostProgressComponent().addTab("Accepted", getPrimaryFileView().getComponent());
                    getPostProgressComponent().addTab("Discarded", getSecondaryFileView().getComponent());
                }
            });
        } else {
            getPrimaryFileView().setFile(state.getOutputFile());
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    getPostProgressComponent().addTab("Output", getPrimaryFileView().getComponent());
                }
            });
        }
    }

    /**
     * Returns silently when the license check fails. Otherwise it waits for any earlier run to
     * finish before resetting the views and launching a new task.
     */
    @Override
    public synchronized void startProgress() {
        if (!LicenseManager.isLicensed("Structure Checker")) {
            return;
        }
        // awaitTermination with Long.MAX_VALUE nanoseconds is in effect an unbounded wait; an
        // interrupt just ends the wait and start-up goes on.
        if (executor != null && !executor.isTerminated()) {
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ex) {
                // noop;
            }
        }
        closeViews();
        getLogFileView().setFilter(StructureCheckerResultFileView.Filter.None);
        getNoFilterButton().setSelected(true);
        // Fixing modes switch the runtime log to comparing view and the report table to
        // check-and-fix columns; NoFix uses check-only.
        getProgressContent().setComparingViewMode(!OptionsStage.CheckerMode.NoFix.equals(state.getCheckerMode()));
        getLogFileView().setViewMode(OptionsStage.CheckerMode.NoFix.equals(state.getCheckerMode())
                ? StructureCheckerResultFileView.ViewMode.CheckOnly
                : StructureCheckerResultFileView.ViewMode.CheckAndFix);
        checkerRunnable = new StructureCheckerTask(state, dialogHandler, getProgressContent());
        // The listener is added before the task runs so that the first count event is not missed.
        checkerRunnable.getPropertyChangeSupport().addPropertyChangeListener(progressListener);
        setProgressState(ProgressState.Progress);
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // The finally block makes sure results are shown and PostProgress is set, even
                // when the task throws.
                try {
                    checkerRunnable.run();
                } catch (Exception e) {
                    Logger.getLogger(ProgressState.class.getName()).log(Level.SEVERE, "Unhandled exception", e);
                } finally {
                    updateResult();
                    setProgressState(ProgressState.PostProgress);
                }
            }
        });
        // Accepts no more tasks; the single submitted task still runs to completion.
        executor.shutdown();
    }

    /**
     * Cancels the task, waits for its worker to end, then moves to the post-progress page.
     */
    @Override
    public synchronized void cancelProgress() {
        if (checkerRunnable != null) {
            checkerRunnable.cancel();
            // Removing the listener keeps late progress events from overwriting the
            // "Cancelling..." text.
            checkerRunnable.getPropertyChangeSupport().removePropertyChangeListener(progressListener);
            getProgressLabel().setText("Cancelling...");
        }
        // The worker runs updateResult in its finally block, so results are queued before this
        // wait returns.
        if (executor != null && !executor.isTerminated()) {
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ex) {
                // noop
            }
        }
        setProgressState(ProgressState.PostProgress);
    }

    @Override
    public void closeViews() {
        getPrimaryFileView().close();
        getSecondaryFileView().close();
        getLogFileView().close();
    }
}
