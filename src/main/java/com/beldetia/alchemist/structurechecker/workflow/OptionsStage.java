/*
 * Provides a wizard stage where the user picks how structure problems are handled and whether, and
 * where, a report is written. Lazily built Swing widgets feed two shared Actions, three document
 * listeners and a file-picker listener, and each of these calls the matching setter. Every setter
 * stores the value, pushes it back to its widget with that widget's listener detached, and fires a
 * property change. enterStage loads the settings from StructureCheckerState with notifications
 * held back, and leaveStage copies them back. isValid and updateNotifications apply the same
 * report rules, and the folder of the chosen report file is remembered through Persistence as the
 * chooser's start folder.
 */
package com.beldetia.alchemist.structurechecker.workflow;

import com.beldetia.alchemist.components.FilePickerComponent;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.persistence.Persistence;
import com.beldetia.alchemist.framework.features.workflow.AbstractStage;
import com.beldetia.alchemist.framework.notifications.Notification;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The OptionsStage is used to set application behavior.
 * Checker Mode - whether the application should fix all fixable, or only
 * detect errors.
 * Log Mode - If the report is stored as a file or as a field.
 *
 */
public class OptionsStage extends AbstractStage<StructureCheckerState> {

    /**
     * Each constant's name is also the action command of its radio button, because the getters set
     * it with toString, which is not overridden. checkerModeAction turns the command back into a
     * value with valueOf.
     */
    public enum CheckerMode {
        Automatic, FixAndAsk, Manual, NoFix
    }

    /**
     * Uses the same name-as-action-command scheme as CheckerMode, and logModeAction parses it back
     * with valueOf.
     */
    public enum LogMode {
        File, Field, NoLog
    }

    /**
     * Persistence key under which setLogFile stores the report file's parent folder and
     * getLogFileChooser reads it back.
     */
    public static final String LOG_FOLDER = "logFolder";
    public static final String LOG_MODE = "logMode";
    public static final String LOG_FILE = "logFile";
    /**
     * All three field-name setters fire under this one property name, so a listener cannot tell
     * from the name alone which of the three names changed.
     */
    public static final String LOG_FIELD = "logField";
    public static final String CHECKER_MODE = "checkerMode";
    public static final String SAVE_REPORT_TEXT = "Save report";

    /**
     * The HTML lets each radio label show a bold title above a line of description.
     */
    private static final String AUTOMATIC_TEXT = "<html><b>Automatic</b><br>"
            + "Fixes the structures with the selected fixers if possible. "
            + "Users are never prompted.</html>";
    private static final String FIX_AND_ASK_TEXT = "<html><b>Fix</b><br>"
            + "Solve problems with the fixer configured for each checker. "
            + "Users are prompted to resolve any unfixable or conflicting problems.</html>";
    private static final String MANUAL_TEXT = "<html><b>Manual</b><br>"
            + "Ignores all configured fixers. Users are always prompted to "
            + "resolve any issues detected.</html>";
    private static final String NO_FIX_TEXT = "<html><b>Check</b><br>"
            + "Validates the structures without fixing the detected issues.</html>";
    private static final String FILE_LOG_TEXT = "<html><b>File Report</b><br>"
            + "Report is saved to a text file.</html>";
    private static final String FIELD_LOG_TEXT = "<html><b>Output Report</b><br>"
            + "Report is saved to the output as property field.<br><i>Note: Not all file format supports this option.</i></html>";
    private static final String NO_LOG_TEXT = "<html><b>No Report</b><br>No report is created.</html>";

    private static final String SET_OPTIONS_TEXT = "Set options";
    private static final String OPERATION_MODE_TEXT = "Operation mode";
    private static final String REPORT_OPTIONS_TEXT = "Report options";
    private static final String REPORT_FILE_TEXT = "Report file";
    private static final String REPORT_FIELD_NAME_ORIGINAL_TEXT = "Problems field name";
    private static final String REPORT_FIELD_NAME_FIXERS_TEXT = "Applied fixers field name";
    private static final String REPORT_FIELD_NAME_FINAL_TEXT = "Remaining issues field name";

    private JPanel component = null;
    private JLabel operationModeLabel = null;
    private JLabel reportOptionsLabel = null;
    private JLabel originalResultsFieldLabel = null;
    private JLabel appliedFixesFieldLabel = null;
    private JLabel finalResultsFieldLabel = null;
    private JLabel logFileLabel = null;

    private JRadioButton automaticRadio = null;
    private JRadioButton fixAndAskRadio = null;
    private JRadioButton manualRadio = null;
    private JRadioButton noFixRadio = null;

    private JRadioButton fileLogRadio = null;
    private JRadioButton fieldLogRadio = null;
    private JRadioButton noLogRadio = null;
    private JTextField originalResultsFieldText = null;
    private JTextField appliedFixersFieldText = null;
    private JTextField finalResultsFieldText = null;
    /**
     * Default report field names. They seed the text fields when those are first created, and
     * enterStage replaces them when the incoming state is in Field mode.
     */
    private String originalResultsField = "Problems Found";
    private String appliedFixersField = "Fixers Applied";
    private String finalResultsField = "Problems Remaining";
    private FilePickerComponent logFilePicker = null;

    /**
     * Starts as NoFix and NoLog, which matches the radios that getNoFixRadio and getNoLogRadio
     * preselect.
     */
    private CheckerMode checkerMode = CheckerMode.NoFix;
    private LogMode logMode = LogMode.NoLog;
    private JFileChooser logFileChooser = null;
    private File logFile = null;
    /**
     * Set only by enterStage. isValid and updateNotifications iterate it in File mode, so both
     * need enterStage to have run first.
     */
    private File[] inputFiles = null;
    /**
     * True while enterStage applies several setters, so each of them skips updateNotifications;
     * enterStage then makes a single call once everything is loaded.
     */
    private boolean blockNotifications = false;

    private final Persistence persistence;
    private JPanel contentHolder = null;

    /**
     * persistence must be set before any widget getter runs, because getLogFileChooser reads the
     * saved folder from it.
     */
    public OptionsStage(Persistence persistence) {
        this.persistence = persistence;
        initUI();
    }

    /**
     * Field initializers run before this constructor body, including checkerModeAction and
     * logModeAction declared further down, so the radios created here already receive non-null
     * Actions. Each ButtonGroup keeps at most one of its radios selected, which matches the single
     * checkerMode and logMode values.
     */
    private void initUI() {
        ButtonGroup checkerModeButtonGroup = new ButtonGroup();
        checkerModeButtonGroup.add(getAutomaticRadio());
        checkerModeButtonGroup.add(getFixAndAskRadio());
        checkerModeButtonGroup.add(getManualRadio());
        checkerModeButtonGroup.add(getNoFixRadio());
        ButtonGroup logModeButtonGroup = new ButtonGroup();
        logModeButtonGroup.add(getFileLogRadio());
        logModeButtonGroup.add(getFieldLogRadio());
        logModeButtonGroup.add(getNoLogRadio());
    }

    /**
     * Created on first request and then cached; a click runs checkerModeAction, which reads the
     * command set here. The text is set after construction because the shared Action carries no
     * name.
     */
    protected JRadioButton getAutomaticRadio() {
        if (automaticRadio == null) {
            automaticRadio = new JRadioButton(checkerModeAction);
            automaticRadio.setName("automaticradio");
            automaticRadio.setActionCommand(CheckerMode.Automatic.toString());
            automaticRadio.setText(AUTOMATIC_TEXT);
        }
        return automaticRadio;
    }

    protected JRadioButton getFixAndAskRadio() {
        if (fixAndAskRadio == null) {
            fixAndAskRadio = new JRadioButton(checkerModeAction);
            fixAndAskRadio.setName("fixandaskradio");
            fixAndAskRadio.setActionCommand(CheckerMode.FixAndAsk.toString());
            fixAndAskRadio.setText(FIX_AND_ASK_TEXT);
        }
        return fixAndAskRadio;
    }

    protected JRadioButton getManualRadio() {
        if (manualRadio == null) {
            manualRadio = new JRadioButton(checkerModeAction);
            manualRadio.setName("manualradio");
            manualRadio.setActionCommand(CheckerMode.Manual.toString());
            manualRadio.setText(MANUAL_TEXT);
        }
        return manualRadio;
    }

    protected JRadioButton getNoFixRadio() {
        if (noFixRadio == null) {
            noFixRadio = new JRadioButton(checkerModeAction);
            noFixRadio.setName("nofixradio");
            noFixRadio.setActionCommand(CheckerMode.NoFix.toString());
            noFixRadio.setText(NO_FIX_TEXT);
            // Preselected so that the group's starting selection agrees with the default
            // checkerMode.
            noFixRadio.setSelected(true);
        }
        return noFixRadio;
    }

    protected JLabel getOperationModeLabel() {
        if (operationModeLabel == null) {
            operationModeLabel = new JLabel(OPERATION_MODE_TEXT);
            operationModeLabel.setName("operationmodelabel");
        }
        return operationModeLabel;
    }

    protected JLabel getReportOptionsLabel() {
        if (reportOptionsLabel == null) {
            reportOptionsLabel = new JLabel(REPORT_OPTIONS_TEXT);
            reportOptionsLabel.setName("reportoptionslabel");
        }
        return reportOptionsLabel;
    }

    /**
     * The report-file label and picker, and the three field-name labels and text fields, all start
     * hidden; setLogMode decides which of them show.
     */
    protected JLabel getLogFileLabel() {
        if (logFileLabel == null) {
            logFileLabel = new JLabel(REPORT_FILE_TEXT);
            logFileLabel.setName("logfilelabel");
            logFileLabel.setVisible(false);
        }
        return logFileLabel;
    }

    protected JLabel getOriginalResultsFieldLabel() {
        if (originalResultsFieldLabel == null) {
            originalResultsFieldLabel = new JLabel(REPORT_FIELD_NAME_ORIGINAL_TEXT);
            originalResultsFieldLabel.setName("originalresultsfieldlabel");
            originalResultsFieldLabel.setVisible(false);
        }
        return originalResultsFieldLabel;
    }

    protected JLabel getAppliedFixersFieldLabel() {
        if (appliedFixesFieldLabel == null) {
            appliedFixesFieldLabel = new JLabel(REPORT_FIELD_NAME_FIXERS_TEXT);
            appliedFixesFieldLabel.setName("appliedfixesfieldlabel");
            appliedFixesFieldLabel.setVisible(false);
        }
        return appliedFixesFieldLabel;
    }

    protected JLabel getFinalResultsFieldLabel() {
        if (finalResultsFieldLabel == null) {
            finalResultsFieldLabel = new JLabel(REPORT_FIELD_NAME_FINAL_TEXT);
            finalResultsFieldLabel.setName("finalresultsfieldlabel");
            finalResultsFieldLabel.setVisible(false);
        }
        return finalResultsFieldLabel;
    }

    protected JRadioButton getFileLogRadio() {
        if (fileLogRadio == null) {
            fileLogRadio = new JRadioButton(logModeAction);
            fileLogRadio.setName("filelogradio");
            fileLogRadio.setActionCommand(LogMode.File.toString());
            fileLogRadio.setText(FILE_LOG_TEXT);
        }
        return fileLogRadio;
    }

    protected JRadioButton getFieldLogRadio() {
        if (fieldLogRadio == null) {
            fieldLogRadio = new JRadioButton(logModeAction);
            fieldLogRadio.setName("fieldlogradio");
            fieldLogRadio.setActionCommand(LogMode.Field.toString());
            fieldLogRadio.setText(FIELD_LOG_TEXT);
        }
        return fieldLogRadio;
    }

    /**
     * The text starts from the current model value, and the listener is attached only afterwards,
     * so the initial text does not echo back into setOriginalResultsField.
     */
    protected JTextField getOriginalResultsFieldText() {
        if (originalResultsFieldText == null) {
            originalResultsFieldText = new JTextField(getOriginalResultsField());
            originalResultsFieldText.setName("originalresultsfieldtext");
            originalResultsFieldText.setVisible(false);
            originalResultsFieldText.getDocument().addDocumentListener(originalResultsFieldListener);
        }
        return originalResultsFieldText;
    }

    protected JTextField getAppliedFixersFieldText() {
        if (appliedFixersFieldText == null) {
            appliedFixersFieldText = new JTextField(getAppliedFixersField());
            appliedFixersFieldText.setName("appliedfixersfieldtext");
            appliedFixersFieldText.setVisible(false);
            appliedFixersFieldText.getDocument().addDocumentListener(appliedFixersFieldListener);
        }
        return appliedFixersFieldText;
    }

    protected JTextField getFinalResultsFieldText() {
        if (finalResultsFieldText == null) {
            finalResultsFieldText = new JTextField(getFinalResultsField());
            finalResultsFieldText.setName("finalresultsfieldtext");
            finalResultsFieldText.setVisible(false);
            finalResultsFieldText.getDocument().addDocumentListener(finalResultsFieldListener);
        }
        return finalResultsFieldText;
    }

    /**
     * Creating the picker also builds the file chooser, which is the first point where the saved
     * report folder is read. The listener reacts only to the "selectedFile" property.
     */
    protected FilePickerComponent getLogFilePicker() {
        if (logFilePicker == null) {
            logFilePicker = new FilePickerComponent(getLogFileChooser());
            logFilePicker.addPropertyChangeListener("selectedFile", logFileListener);
            logFilePicker.setName("logfilepicker");
            logFilePicker.setVisible(false);
        }
        return logFilePicker;
    }

    protected JRadioButton getNoLogRadio() {
        if (noLogRadio == null) {
            noLogRadio = new JRadioButton(logModeAction);
            noLogRadio.setName("nologradio");
            noLogRadio.setActionCommand(LogMode.NoLog.toString());
            noLogRadio.setText(NO_LOG_TEXT);
            noLogRadio.setSelected(true);
        }
        return noLogRadio;
    }

    public CheckerMode getCheckerMode() {
        return checkerMode;
    }

    /**
     * Keeps checkerMode and the radio group in step and fires CHECKER_MODE. Unlike the log setters
     * it never calls updateNotifications, because no notification depends on the checker mode. The
     * default branch handles Automatic.
     */
    public void setOperationMode(CheckerMode mode) {
        CheckerMode oldValue = getCheckerMode();
        checkerMode = mode;
        switch(mode) {
            case FixAndAsk:
                getFixAndAskRadio().setSelected(true);
                break;
            case Manual:
                getManualRadio().setSelected(true);
                break;
            case NoFix:
                getNoFixRadio().setSelected(true);
                break;
            default:
                //same as case CheckerMode.Automatic:
                getAutomaticRadio().setSelected(true);
        }
        firePropertyChange(CHECKER_MODE, oldValue, mode);
    }

    public LogMode getLogMode() {
        return logMode;
    }

    /**
     * Selects the matching radio, then shows only the widgets the mode needs: Field shows the
     * three name labels and texts, File shows the report-file label and picker, and NoLog hides
     * both sets. validate() re-lays out the panel after the visibility change, and getComponent
     * builds the whole panel on first use if it does not exist yet.
     */
    public void setLogMode(LogMode mode) {
        LogMode oldValue = getLogMode();
        logMode = mode;
        switch(mode) {
            case Field:
                getFieldLogRadio().setSelected(true);
                break;
            case File:
                getFileLogRadio().setSelected(true);
                break;
            default:
                //same as case LogMode.NoLog:
                getNoLogRadio().setSelected(true);
        }
        // Example: for mode Field this is true and the File checks below are false, so the six
        // field-name widgets appear and the file picker hides.
        boolean logFieldVisible = LogMode.Field.equals(mode);
        getOriginalResultsFieldLabel().setVisible(logFieldVisible);
        getOriginalResultsFieldText().setVisible(logFieldVisible);
        getAppliedFixersFieldLabel().setVisible(logFieldVisible);
        getAppliedFixersFieldText().setVisible(logFieldVisible);
        getFinalResultsFieldLabel().setVisible(logFieldVisible);
        getFinalResultsFieldText().setVisible(logFieldVisible);

        getLogFileLabel().setVisible(LogMode.File.equals(mode));
        getLogFilePicker().setVisible(LogMode.File.equals(mode));

        getComponent().validate();
        firePropertyChange(LOG_MODE, oldValue, mode);
        updateNotifications();
    }

    public String getOriginalResultsField() {
        return originalResultsField;
    }

    public String getAppliedFixersField() {
        return appliedFixersField;
    }

    public String getFinalResultsField() {
        return finalResultsField;
    }

    /**
     * Stores the name, updates the text field only if it differs, fires LOG_FIELD and refreshes
     * notifications; field must be non-null because field.equals is called on it. The listener is
     * detached around setText because JTextField.setText replaces text as a remove followed by an
     * insert. Left attached, the remove would feed an empty name back into this setter, firing a
     * change and an empty-name notification before the insert arrived.
     */
    public void setOriginalResultsField(String field) {
        String oldValue = getOriginalResultsField();
        originalResultsField = field;
        // When the call comes from the document listener, the text already equals field, so this
        // branch is skipped and the document is not modified while it is still firing its own
        // event.
        if (!field.equals(getOriginalResultsFieldText().getText())) {
            getOriginalResultsFieldText().getDocument().removeDocumentListener(originalResultsFieldListener);
            getOriginalResultsFieldText().setText(field);
            getOriginalResultsFieldText().getDocument().addDocumentListener(originalResultsFieldListener);
        }
        firePropertyChange(LOG_FIELD, oldValue, field);
        updateNotifications();
    }

    /**
     * Follows the same flow as setOriginalResultsField, for the applied-fixers name and its text
     * field.
     */
    public void setAppliedFixersField(String field) {
        String oldValue = getAppliedFixersField();
        appliedFixersField = field;
        if (!field.equals(getAppliedFixersFieldText().getText())) {
            getAppliedFixersFieldText().getDocument().removeDocumentListener(appliedFixersFieldListener);
            getAppliedFixersFieldText().setText(field);
            getAppliedFixersFieldText().getDocument().addDocumentListener(appliedFixersFieldListener);
        }
        firePropertyChange(LOG_FIELD, oldValue, field);
        updateNotifications();
    }

     /**
      * Follows the same flow as setOriginalResultsField, for the remaining-issues name and its
      * text field.
      */
     public void setFinalResultsField(String field) {
        String oldValue = getFinalResultsField();
        finalResultsField = field;
        if (!field.equals(getFinalResultsFieldText().getText())) {
            getFinalResultsFieldText().getDocument().removeDocumentListener(finalResultsFieldListener);
            getFinalResultsFieldText().setText(field);
            getFinalResultsFieldText().getDocument().addDocumentListener(finalResultsFieldListener);
        }
        firePropertyChange(LOG_FIELD, oldValue, field);
        updateNotifications();
    }

    public File getLogFile() {
        return logFile;
    }

    /**
     * Accepts null, which clears the picker and skips saving a folder. The picker listener is
     * detached while the picker is updated, so the picker's "selectedFile" change does not call
     * back into this method.
     */
    public void setLogFile(File file) {
        File oldValue = getLogFile();
        logFile = file;
        getLogFilePicker().removePropertyChangeListener("selectedFile", logFileListener);
        getLogFilePicker().setSelectedFile(file);
        getLogFilePicker().addPropertyChangeListener("selectedFile", logFileListener);
        firePropertyChange(LOG_FILE, oldValue, file);
        if (file != null) {
            // Saving the parent folder lets a chooser created later start there. A chooser that
            // already exists keeps its current directory, because getLogFileChooser reads this key
            // only when it builds the chooser.
            persistence.put(LOG_FOLDER, file.getParent());
        }
        updateNotifications();
    }

    @Override
    public void enterStage(StructureCheckerState state) {
        // Notifications stay blocked while the setters below run, so the user sees one result for
        // the loaded settings rather than warnings for half-applied ones.
        blockNotifications = true;
        inputFiles = state.getInputFiles();
        // The inherited lastSentNotifications is reset to null before any notification is computed
        // for this entry.
        lastSentNotifications = null;
        // Field names or the log file are applied before setLogMode, so the widgets that
        // setLogMode makes visible already show the loaded values. When the state carries no log
        // mode, the stage keeps its current report settings.
        if (state.getLogMode() != null) { //initiate fields for the log if needed
            switch (state.getLogMode()) {
                case Field:
                    setOriginalResultsField(state.getOriginalResultsFieldName());
                    setAppliedFixersField(state.getAppliedFixersFieldName());
                    setFinalResultsField(state.getFinalResultsFieldName());
                    break;
                case File:
                    setLogFile(state.getLogFile());
                    break;
                default:
                    break;
            }
            setLogMode(state.getLogMode());
        }
        if (state.getCheckerMode() != null) {
            setOperationMode(state.getCheckerMode());
        }
        blockNotifications = false;
        updateNotifications();
    }

    @Override
    public void leaveStage(StructureCheckerState state) {
        // Every setting is copied whatever the log mode, so the state also receives the field
        // names and log file of modes that are not selected.
        state.setOriginalResultsFieldName(getOriginalResultsField());
        state.setAppliedFixersFieldName(getAppliedFixersField());
        state.setFinalResultsFieldName(getFinalResultsField());
        state.setLogFile(getLogFile());
        state.setLogMode(getLogMode());
        state.setCheckerMode(getCheckerMode());
    }

    @Override
    public boolean isValid() {
        if (LogMode.File.equals(getLogMode())) {
            if (getLogFile() == null) {
                return false;
            }
            for (File file : inputFiles) {
                if (file.equals(getLogFile())) {
                    return false;
                }
            }
            return true;
        } else if (LogMode.NoLog.equals(getLogMode())) {
            return true;
        } else if (LogMode.Field.equals(getLogMode())) {
            return getOriginalResultsField().trim().length() > 0
                    && getAppliedFixersField().trim().length() > 0
                    && getFinalResultsField().trim().length() > 0;
        } else {
            return false;
        }
    }

    @Override
    public String getName() {
        return SET_OPTIONS_TEXT;
    }

    /**
     * Builds the form once, with three columns (label, a 2dlu gap, then growing content), content
     * in odd rows and gaps in even rows. The 16dlu gap in row 10 separates the operation-mode
     * section in rows 1 to 9 from the report section in rows 11 to 25. Header rows put a label in
     * column 1 and a separator in column 3; radios span all three columns with xyw, and labels
     * beside inputs are right-aligned.
     */
    private JPanel getMainComponent() {
        if (component == null) {
            CellConstraints cc = new CellConstraints();
            component = new JPanel();
            component.setLayout(new FormLayout(
                "default, 2dlu, fill:default:grow",
                "min, 4dlu, default, 4dlu, default, 4dlu, default, 4dlu, default," // Lines 1-9
                + " 16dlu, min, 4dlu, default, 4dlu, default, 4dlu, default," //10-17
                + " 2dlu, default, 2dlu, default, 2dlu, default, 2dlu, default")); // 18- 25
            component.setName("optionspanel");
            component.add(getOperationModeLabel(), cc.xy(1, 1));
            component.add(new JSeparator(), cc.xy(3, 1));

            // The on-screen order of the radios is set by these grid rows, not by the order of the
            // enum constants.
            component.add(getNoFixRadio(), cc.xyw(1, 3, 3));
            component.add(getManualRadio(), cc.xyw(1, 5, 3));
            component.add(getAutomaticRadio(), cc.xyw(1, 7, 3));
            component.add(getFixAndAskRadio(), cc.xyw(1, 9, 3));

            component.add(getReportOptionsLabel(), cc.xy(1, 11));
            component.add(new JSeparator(), cc.xy(3, 11));
            component.add(getNoLogRadio(), cc.xyw(1, 13, 3));
            component.add(getFileLogRadio(), cc.xyw(1, 15, 3));
            // Every widget of every report mode is added here exactly once; setLogMode only
            // toggles their visibility.
            component.add(getLogFileLabel(), cc.xy(1, 17, CellConstraints.RIGHT, CellConstraints.CENTER));
            component.add(getLogFilePicker(), cc.xy(3, 17));
            component.add(getFieldLogRadio(), cc.xyw(1, 19, 3));
            component.add(getOriginalResultsFieldLabel(), cc.xy(1, 21, CellConstraints.RIGHT, CellConstraints.CENTER));
            component.add(getOriginalResultsFieldText(), cc.xy(3, 21));
            component.add(getAppliedFixersFieldLabel(), cc.xy(1, 23, CellConstraints.RIGHT, CellConstraints.CENTER));
            component.add(getAppliedFixersFieldText(), cc.xy(3, 23));
            component.add(getFinalResultsFieldLabel(), cc.xy(1, 25, CellConstraints.RIGHT, CellConstraints.CENTER));
            component.add(getFinalResultsFieldText(), cc.xy(3, 25));

            component.setName("optionspanel");
        }
        return component;
    }

    @Override
    public JPanel getComponent() {
        // Wraps the form in a borderless scroll pane that scrolls vertically as needed and never
        // shows a horizontal scrollbar. This holder is the panel the stage exposes, and it is
        // built on first call.
        if (contentHolder == null) {
            contentHolder = new JPanel(new BorderLayout());
            JScrollPane scroll = new JScrollPane(getMainComponent(),
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(null);
            contentHolder.add(scroll, BorderLayout.CENTER);
        }
        return contentHolder;
    }

    /**
     * Built on first request as a save dialog with text and CSV filters. The saved folder is
     * applied only if Persistence returns one; otherwise the chooser keeps its default directory.
     */
    public JFileChooser getLogFileChooser() {
        if (logFileChooser == null) {
            logFileChooser = new FileSupport.FileChooserBuilder()
                .setDialogTitle(SAVE_REPORT_TEXT)
                .addFileFilters(FileFilterFactory.createTextFileFilter(), FileFilterFactory.createCSVFileFilter())
                .setDialogType(JFileChooser.SAVE_DIALOG)
                .build();
            String logFolder = persistence.get(LOG_FOLDER);
            if (logFolder != null) {
                logFileChooser.setCurrentDirectory(new File(logFolder));
            }
        }
        return logFileChooser;
    }

    /**
     * DocumentListener for Log to Field option.
     * Listens to changes of the problems field name.
     */
    private final DocumentListener originalResultsFieldListener = new DocumentListener() {

        // All three document events route here. Comparing the model with the text first means a
        // change made by setOriginalResultsField itself, where the model already matches, ends
        // without a second call. Example: typing "s" after "Problems Found" gives the text
        // "Problems Founds", which differs, so the setter stores it, skips its own setText, fires
        // LOG_FIELD and refreshes notifications.
        private void handleUpdate(DocumentEvent e) {
            if (!getOriginalResultsField().equals(getOriginalResultsFieldText().getText())) {
                setOriginalResultsField(getOriginalResultsFieldText().getText());
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            handleUpdate(e);
        }
    };

    /**
     * Uses the same compare-then-set scheme as originalResultsFieldListener, for the
     * applied-fixers text field.
     */
    private final DocumentListener appliedFixersFieldListener = new DocumentListener() {

        private void handleUpdate(DocumentEvent e) {
            if (!getAppliedFixersField().equals(getAppliedFixersFieldText().getText())) {
                setAppliedFixersField(getAppliedFixersFieldText().getText());
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            handleUpdate(e);
        }
    };

    /**
     * Uses the same compare-then-set scheme as originalResultsFieldListener, for the
     * remaining-issues text field.
     */
    private final DocumentListener finalResultsFieldListener = new DocumentListener() {

        private void handleUpdate(DocumentEvent e) {
            if (!getFinalResultsField().equals(getFinalResultsFieldText().getText())) {
                setFinalResultsField(getFinalResultsFieldText().getText());
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            handleUpdate(e);
        }
    };

    /**
     * Shared by all four checker-mode radios; the command string set in each getter identifies
     * which radio was clicked.
     */
    private final Action checkerModeAction = new AbstractAction() {

        private static final long serialVersionUID = -7981299729686825336L;

        @Override
        public void actionPerformed(ActionEvent e) {
            CheckerMode mode = CheckerMode.valueOf(e.getActionCommand());
            // Clicking the radio that is already selected leaves the mode alone, so no redundant
            // CHECKER_MODE event is fired.
            if (!getCheckerMode().equals(mode)) {
                setOperationMode(mode);
            }
        }
    };

    /**
     * Shared by the three report radios. It parses the command and skips an unchanged mode the
     * same way checkerModeAction does, while setLogMode also switches which widgets are visible.
     */
    private final Action logModeAction = new AbstractAction() {

        private static final long serialVersionUID = 448454889491767362L;

        @Override
        public void actionPerformed(ActionEvent e) {
            LogMode mode = LogMode.valueOf(e.getActionCommand());
            if (!getLogMode().equals(mode)) {
                setLogMode(mode);
            }
        }
    };

    /**
     * Runs when the picker's selectedFile changes outside setLogFile. It forwards the picker's
     * current file to setLogFile, which saves its folder and refreshes notifications.
     */
    private final PropertyChangeListener logFileListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            setLogFile(getLogFilePicker().getSelectedFile());
        }
    };

    /**
     * Sends notifications about invalid report settings: a missing report
     * file, a report file that matches an input file, or an empty field name.
     */
    protected void updateNotifications() {
        // Set during enterStage, which makes the single deferred call itself.
        if (blockNotifications) {
            return;
        }
        List<Notification> notifications = new ArrayList<>();
        // NoLog has no case, so it leaves the list empty, and the empty array is passed on in the
        // same way as a list of warnings.
        switch (getLogMode()) {
            case Field:
                if ("".equals(getOriginalResultsField().trim())) {
                    notifications.add(new Notification("Problems field name is empty. Enter a field name, or choose a different Report option."));
                }
                if ("".equals(getAppliedFixersField().trim())) {
                    notifications.add(new Notification("Applied fixers field name is empty. Enter a field name, or choose a different Report option."));
                }
                if ("".equals(getFinalResultsField().trim())) {
                    notifications.add(new Notification("Remaining issues field name is empty. Enter a field name, or choose a different Report option."));
                }
                break;
            case File:
                if (getLogFile() == null) {
                    notifications.add(new Notification("Report File is not set. Enter the Report File name, or choose a different Report option."));
                } else {
                    // The index shown to the user is one-based. For example, if the log file
                    // equals inputFiles[1], the message names Input file 2, and each matching
                    // input adds its own message.
                    for (int i = 0; i < inputFiles.length; i++) {
                        if (getLogFile().equals(inputFiles[i])) {
                            notifications.add(new Notification("The Report file matches Input file " + (i + 1) + ". Select another Report file, or choose a different Report option."));
                        }
                    }
                }
                break;
        }
        // Hands the collected messages to the inherited overload that takes an array.
        updateNotifications(notifications.toArray(new Notification[notifications.size()]));
    }
}
