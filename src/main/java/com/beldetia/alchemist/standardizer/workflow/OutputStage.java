/*
 * Wizard stage where the user picks the output file, its format and whether processing continues
 * past errors. The file comes from a FilePickerComponent sharing a save-dialog chooser; a pick
 * updates the outputFile property and takes the format from the first extension of the chooser's
 * active extension filter. Each setter fires a bean property change, and setOutputFile also
 * refreshes notifications. enterStage copies the values and the input files from
 * StandardizerState, and leaveStage writes the three values back. isValid and updateNotifications
 * compare the output file against those input files, so they depend on enterStage having run
 * first.
 */
package com.beldetia.alchemist.standardizer.workflow;

import com.beldetia.alchemist.components.FilePickerComponent;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.workflow.AbstractStage;
import com.beldetia.alchemist.framework.features.workflow.TransitionVetoException;
import com.beldetia.alchemist.framework.notifications.Notification;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.beldetia.alchemist.standardizer.StandardizerWizard;
import com.beldetia.alchemist.utils.UIHelper;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stage to select output file and format.
 *
 */
public class OutputStage extends AbstractStage<StandardizerState> {

    /**
     * Bean property name.
     *
     * @see #isIgnoringErrors()
     */
    public static final String IGNORE_ERRORS = "ignoreErrors";
    /**
     * Bean property name.
     *
     * @see #getOutputFile()
     */
    public static final String OUTPUT_FILE = "outputFile";
    /**
     * Bean property name.
     *
     * @see #getOutputFormat()
     */
    public static final String OUTPUT_FORMAT = "outputFormat";
    /**
     * Fallbacks for the help area title and text when the application has no message for
     * outputstage.title or outputstage.help.
     */
    private static final String DEFAULT_OUTPUT_FILE_TEXT = "Select output file";
    private static final String DEFAULT_HELP_TEXT
            = "Press the 'Browse' button to select an output file. "
            + "The file will be generated if not exists, or overwritten if already exists. "
            + "When you have your file, click 'Next'.";
    /**
     * The picker, chooser, check box and panel fields are created lazily by their getters, so code
     * should go through the getters.
     */
    private FilePickerComponent outputPicker = null;
    private File outputFile = null;
    private String outputFormat = null;
    private JFileChooser fileChooser = null;

    /**
     * Default until enterStage copies the value from the state.
     */
    private boolean ignoringErrors = true;
    private JCheckBox ignoreErrorsCheck = null;

    /**
     * Input files copied from the state on entry, so the output can be checked against them and
     * never overwrite an input.
     */
    private File[] inputFiles = null;
    /**
     * True during enterStage, so each setter's updateNotifications call returns early and one
     * update runs after all values are copied.
     */
    private boolean blockNotifications = false;
    private JComponent component = null;
    private final StandardizerWizard application;

    public OutputStage(StandardizerWizard application) {
        this.application = application;
    }

    /**
     * Returns the file picker component.
     *
     * @return the file picker component
     */
    protected FilePickerComponent getOutputPicker() {
        if (outputPicker == null) {
            outputPicker = new FilePickerComponent(getFileChooser());
            // The listener follows user selections; setOutputFile detaches it while it pushes a
            // value into the picker.
            outputPicker.addPropertyChangeListener("selectedFile", filePickerListener);
            outputPicker.setName("outputpicker");
        }
        return outputPicker;
    }

    /**
     * For example, a pick made while the active filter lists the extensions mrv and sdf sets the
     * format to mrv. A filter that is not a FileNameExtensionFilter, or one with no extensions,
     * leaves the previous format unchanged.
     */
    private final PropertyChangeListener filePickerListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            setOutputFile(getOutputPicker().getSelectedFile());

            if (getOutputPicker().getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
                final FileNameExtensionFilter filter = (FileNameExtensionFilter) getOutputPicker().getFileChooser().getFileFilter();
                final String[] extensions = filter.getExtensions();
                if (extensions != null && extensions.length > 0) {
                    setOutputFormat(extensions[0]);
                }
            }
        }
    };

    /**
     * Gets the value of the outputFile bean property.
     *
     * @return value of outputFile
     */
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Sets the value of outputFile bean property.
     *
     * @param outputFile new outputFile value
     */
    public void setOutputFile(File outputFile) {
        final File oldFile = getOutputFile();
        this.outputFile = outputFile;
        // Detached while the value goes into the picker, so the picker's selectedFile event does
        // not call back into this setter and loop.
        getOutputPicker().removePropertyChangeListener("selectedFile", filePickerListener);
        getOutputPicker().setSelectedFile(outputFile);
        getOutputPicker().addPropertyChangeListener("selectedFile", filePickerListener);
        firePropertyChange(OUTPUT_FILE, oldFile, outputFile);
        updateNotifications();
    }

    /**
     * Gets the value of the outputFormat bean property.
     *
     * @return value of outputFormat
     */
    public String getOutputFormat() {
        return outputFormat;
    }

    /**
     * Sets the value of outputFormat bean property.
     *
     * @param outputFormat new outputFormat value
     */
    public void setOutputFormat(String outputFormat) {
        final String oldFormat = getOutputFormat();
        this.outputFormat = outputFormat;
        firePropertyChange(OUTPUT_FORMAT, oldFormat, outputFormat);
    }

    /**
     * Gets the value of the ignoringErrors bean property.
     *
     * The ignoringErrors defines if errors should be ignored during processing.
     *
     * @return value of ignoringErrors
     */
    public boolean isIgnoringErrors() {
        return ignoringErrors;
    }

    /**
     * Sets the value of ignoringErrors bean property.
     *
     * @param ignoreErrors new ignoringErrors value
     */
    public void setIgnoringErrors(boolean ignoreErrors) {
        final boolean oldValue = isIgnoringErrors();
        this.ignoringErrors = ignoreErrors;
        // Keeps the check box in step when the flag is set from code; setSelected fires no action
        // event, so the check box action is not re-run.
        getIgnoreErrorsCheck().setSelected(ignoreErrors);
        firePropertyChange(IGNORE_ERRORS, oldValue, ignoreErrors);
    }

    /**
     * Returns the file chooser.
     *
     * @return file chooser
     */
    public JFileChooser getFileChooser() {
        if (fileChooser == null) {
            // Built once and shared with the output picker, so the picker listener reads the
            // filter the user chose in this same chooser.
            fileChooser = (new FileSupport.FileChooserBuilder())
                    .addFileFilters(FileFilterFactory.createSaveFileFilters())
                    .setDefaultFileFilter("mrv")
                    .setDialogType(JFileChooser.SAVE_DIALOG)
                    .build();
        }
        return fileChooser;
    }

    private JCheckBox getIgnoreErrorsCheck() {
        if (ignoreErrorsCheck == null) {
            ignoreErrorsCheck = new JCheckBox(new AbstractAction("Ignore Errors and continue with next molecule") {
                private static final long serialVersionUID = 8769897989472895164L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Update flag when it and the check box is out of sync
                    if (isIgnoringErrors() != getIgnoreErrorsCheck().isSelected()) {
                        setIgnoringErrors(getIgnoreErrorsCheck().isSelected());
                    }
                }
            });
            ignoreErrorsCheck.setName("ignoreerrorscheck");
            // The box starts out matching the current flag.
            ignoreErrorsCheck.setSelected(isIgnoringErrors());
        }
        return ignoreErrorsCheck;
    }

    @Override
    public String getName() {
        return "Specify Output";
    }

    @Override
    public JComponent getComponent() {
        if (component == null) {
            // One column with three content rows separated by 2dlu gaps: help in row 1, picker in
            // row 3 and check box in row 5.
            component = new JPanel(new FormLayout("fill:default:grow", "default, 2dlu, default, 2dlu, default"));
            final CellConstraints cc = new CellConstraints();
            final JTextPane help = UIHelper.getHelpArea(
                    application.getMessage("outputstage.title", DEFAULT_OUTPUT_FILE_TEXT),
                    application.getMessage("outputstage.help", DEFAULT_HELP_TEXT));
            help.setName("outputhelp");
            component.add(help, cc.xy(1, 1));
            component.add(getOutputPicker(), cc.xy(1, 3));
            component.add(getIgnoreErrorsCheck(), cc.xy(1, 5));
            component.setName("outputpanel");
        }
        return component;
    }

    @Override
    public void enterStage(StandardizerState state) throws TransitionVetoException {
        blockNotifications = true;

        // Stored before setOutputFile runs, because the notification update compares the output
        // against these inputs.
        inputFiles = state.getInputFiles();
        lastSentNotifications = null;

        // These setters also update the picker and check box; notifications stay blocked until all
        // three values are applied.
        setOutputFile(state.getOutputFile());
        setOutputFormat(state.getOutputFormat());
        setIgnoringErrors(state.isIgnoringErrors());

        blockNotifications = false;
        updateNotifications();
    }

    @Override
    public void leaveStage(StandardizerState state) throws TransitionVetoException {
        state.setOutputFile(getOutputFile());
        state.setOutputFormat(getOutputFormat());
        state.setIgnoringErrors(isIgnoringErrors());
    }

    @Override
    public boolean isValid() {
        if (getOutputFile() == null) {
            return false;
        }
        // File.equals compares abstract pathnames, so an output with the same path as any input
        // makes the stage invalid.
        for (File input : inputFiles) {
            if (getOutputFile().equals(input)) {
                return false;
            }
        }
        return true;
    }

    protected void updateNotifications() {
        if (blockNotifications) {
            return;
        }

        final List<Notification> notifications = new ArrayList<Notification>();

        if (getOutputFile() != null) {
            boolean match = false;
            // Each matching input adds its own message numbered from 1; for example, a match with
            // the second input names Input file 2.
            for (int i = 0; i < inputFiles.length; i++) {
                if (inputFiles[i].equals(getOutputFile())) {
                    notifications.add(new Notification("The Output file matches Input file " + (i + 1) + ". Select another Output file."));
                    match = true;
                }
            }
            // The already-exists warning is added only when no input matched.
            if (!match) {
                if (getOutputFile().exists()) {
                    notifications.add(new Notification("The selected Output file already exists!"));
                }
            }
        } else {
            notifications.add(new Notification("No Output file specified. Specify an Output file."));
        }

        // With an output file that is new and distinct from every input, the array passed on is
        // empty.
        updateNotifications(notifications.toArray(new Notification[notifications.size()]));
    }

}
