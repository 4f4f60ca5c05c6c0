package com.beldetia.alchemist.structurechecker.workflow;

import com.beldetia.alchemist.components.FilePickerComponent;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.workflow.AbstractStage;
import com.beldetia.alchemist.framework.notifications.Notification;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * 
 * {@code OutputStage} is an {@link AbstractStage} used to define the output files for the plugin.
 * 
 * @see AbstractStage
 * @see StructureCheckerState
 * 
 */
public class OutputStage extends AbstractStage<StructureCheckerState> {

	/**
	 * Defines which output file will be created.
	 * 
	 * <ul>
	 * <li>Simple- only one output file will be created, containing all the processed inputs.</li>
	 * <li>Separated- two output files will be created: one for the fixed structures, and one for unfixed structures.</li>
	 * </ul>
	 * 
	 */
	public static enum OutputMode {
		Simple, Separated
	}

	public static final String IGNORE_ERRORS = "ignoreErrors";
	public static final String OUTPUT_MODE = "outputMode";
	public static final String DEFAULT_OUTPUT_FILE = "defaultOutputFile";
	public static final String ACCEPTED_OUTPUT_FILE = "acceptedOutputFile";
	public static final String DISCARDED_OUTPUT_FILE = "discardedOutputFile";

	private static final String SIMPLE_OUTPUT_TEXT = "<html><b>Single output</b><br>Both fixed and unfixed structures will be saved to a single output file.</html>";
	private static final String SEPARATED_OUTPUT_TEXT = "<html><b>Separated output</b><br>Fixed and unfixed structures will be saved to different output files.</html>";
	private static final String IGNORE_ERRORS_TEXT = "Ignore errors and continue with next structure";
	
	private static final String DEFAULT_OUTPUT_TEXT = "Output file";
	private static final String ACCEPTED_OUTPUT_TEXT = "Accepted";
	private static final String DISCARDED_OUTPUT_TEXT = "Discarded";

	private JPanel component = null;
	private JRadioButton simpleOutputRadio = null;
	private JRadioButton separatedOutputRadio = null;
	private JCheckBox ignoreErrorsCheck = null;
	private JLabel defaultOutputLabel = null;
	private JLabel acceptedOutputLabel = null;
	private JLabel discardedOutputLabel = null;
	private FilePickerComponent defaultOutputPicker = null;
	private FilePickerComponent acceptedOutputPicker = null;
	private FilePickerComponent discardedOutputPicker = null;
	private JFileChooser fileChooser = null;

	private final ButtonGroup outputButtonGroup = new ButtonGroup();
	private boolean ignoreErrors = true;

	private OutputMode outputMode = OutputMode.Simple;
	private final Action outputModeAction = new AbstractAction() {
		private static final long serialVersionUID = -7870821596533870632L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action command is the enum name set on each radio, so valueOf turns it straight
			// back into the mode. The setter is skipped when the mode is unchanged so no event or
			// notification pass is fired for a repeated click.
			OutputMode mode = OutputMode.valueOf(e.getActionCommand());
			if (!getOutputMode().equals(mode)) {
				setOutputMode(mode);
			}
		}
	};

	private File defaultFile = null;
	private File acceptedFile = null;
	private File discardedFile = null;

	private String defaultFormat = null;
	private String acceptedFormat = null;
	private String discardedFormat = null;

	private File[] inputFiles = null;
	private File logFile = null;
	private boolean blockNotifications = false;
	
	/**
	 * Shared by all three pickers; the source of the event tells which field to update. The format
	 * is taken from the first extension of the chooser's current filter; a filter that is not a
	 * FileNameExtensionFilter, or has no extensions, leaves the format unchanged.
	 */
	private final PropertyChangeListener filePickerListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {			
			if (getDefaultOutputPicker().equals(evt.getSource())) {
				setDefaultOutputFile(getDefaultOutputPicker().getSelectedFile());
				if(getDefaultOutputPicker().getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
					String[] extensions = ((FileNameExtensionFilter) getDefaultOutputPicker().getFileChooser().getFileFilter()).getExtensions();
					if(extensions != null && extensions.length > 0) {
						setDefaultFormat(extensions[0]);
					}
				}
			} else if(getAcceptedOutputPicker().equals(evt.getSource())) {
				setAcceptedOutputFile(getAcceptedOutputPicker().getSelectedFile());
				if(getAcceptedOutputPicker().getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
					String[] extensions = ((FileNameExtensionFilter) getAcceptedOutputPicker().getFileChooser().getFileFilter()).getExtensions();
					if(extensions != null && extensions.length > 0) {
						setAcceptedFormat(extensions[0]);
					}
				}
			} else if(getDiscardedOutputPicker().equals(evt.getSource())) {
				setDiscardedOutputFile(getDiscardedOutputPicker().getSelectedFile());
				if(getDiscardedOutputPicker().getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
					String[] extensions = ((FileNameExtensionFilter) getDiscardedOutputPicker().getFileChooser().getFileFilter()).getExtensions();
					if(extensions != null && extensions.length > 0) {
						setDiscardedFormat(extensions[0]);
					}
				}
			}
		}
	};

	/**
	 * GUI- creates the {@link JRadioButton} that allows setting the simple output type.
	 * 
	 * @return a display for setting and getting information about the simple output mode to use
	 */
	protected JRadioButton getSimpleOutputRadio() {
		if (simpleOutputRadio == null) {
			simpleOutputRadio = new JRadioButton(outputModeAction);
			simpleOutputRadio.setText(SIMPLE_OUTPUT_TEXT);
			simpleOutputRadio.setActionCommand(OutputMode.Simple.toString());
			simpleOutputRadio.setName("singleoutputradio");
			// Simple is the default mode, so this radio starts selected and the separated widgets
			// start hidden.
			simpleOutputRadio.setSelected(true);
			outputButtonGroup.add(simpleOutputRadio);
		}
		return simpleOutputRadio;
	}

	/**
	 * GUI- creates the {@link JRadioButton} for setting the separated output type.
	 * 
	 * @return a display for setting and getting information about the separate output mode to use
	 */
	protected JRadioButton getSeparatedOutputRadio() {
		if (separatedOutputRadio == null) {
			separatedOutputRadio = new JRadioButton(outputModeAction);
			separatedOutputRadio.setText(SEPARATED_OUTPUT_TEXT);
			separatedOutputRadio.setActionCommand(OutputMode.Separated.toString());
			separatedOutputRadio.setName("separatedoutputradio");
			outputButtonGroup.add(separatedOutputRadio);
		}
		return separatedOutputRadio;
	}

	/**
	 * GUI- creates the {@link JCheckBox} for ignoring errors.
	 * 
	 * @return a display for ignoring errors
	 */
	protected JCheckBox getIgnoreErrorsCheck() {
		if (ignoreErrorsCheck == null) {
			ignoreErrorsCheck = new JCheckBox(new AbstractAction(IGNORE_ERRORS_TEXT) {
				private static final long serialVersionUID = 8769897989472895164L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// The setter updates the check box itself, so it is only called on a real
					// change to avoid a needless property event.
					if (isIgnoreErrors() != getIgnoreErrorsCheck().isSelected()) {
						setIgnoreErrors(getIgnoreErrorsCheck().isSelected());
					}
				}
			});
			ignoreErrorsCheck.setName("ignoreerrorscheck");
			ignoreErrorsCheck.setSelected(isIgnoreErrors());
		}
		return ignoreErrorsCheck;
	}

	/**
	 * GUI- creates the {@link FilePickerComponent} for selecting the simple output file.
	 * 
	 * @return a display for selecting an output file for simple output mode
	 */
	protected FilePickerComponent getDefaultOutputPicker() {
		if (defaultOutputPicker == null) {
			// All three pickers share one chooser, so the filter chosen in one is also current in
			// the others and is what the listener reads for the format.
			defaultOutputPicker = new FilePickerComponent(getFileChooser());
			defaultOutputPicker.addPropertyChangeListener("selectedFile", filePickerListener);
			defaultOutputPicker.setName("defaultoutputpicker");
		}
		return defaultOutputPicker;
	}

	/**
	 * GUI- creates the {@link FilePickerComponent} for selecting the accepted structure output file for separate
	 * output mode.
	 * 
	 * @return a display for selecting an output file for fixed structures
	 */
	protected FilePickerComponent getAcceptedOutputPicker() {
		if (acceptedOutputPicker == null) {
			acceptedOutputPicker = new FilePickerComponent(getFileChooser());
			acceptedOutputPicker.addPropertyChangeListener("selectedFile", filePickerListener);
			acceptedOutputPicker.setName("acceptedoutputpicker");
			// Hidden until Separated mode is chosen; setOutputMode switches visibility of the
			// label and picker pairs.
			acceptedOutputPicker.setVisible(false);
		}
		return acceptedOutputPicker;
	}

	/**
	 * GUI- creates the {@link FilePickerComponent} for selecting the discarded structure output file for separate
	 * output mode.
	 * 
	 * @return a display for selecting an output file for unfixed structures
	 */
	protected FilePickerComponent getDiscardedOutputPicker() {
		if (discardedOutputPicker == null) {
			discardedOutputPicker = new FilePickerComponent(getFileChooser());
			discardedOutputPicker.addPropertyChangeListener("selectedFile", filePickerListener);
			discardedOutputPicker.setName("discardedoutputpicker");
			discardedOutputPicker.setVisible(false);
		}
		return discardedOutputPicker;
	}

	/**
	 * GUI- creates the {@link JLabel} for the simple output file.
	 * 
	 * @return a label for the simple output file
	 */
	protected JLabel getDefaultOutputLabel() {
		if (defaultOutputLabel == null) {
			defaultOutputLabel = new JLabel(DEFAULT_OUTPUT_TEXT);
			defaultOutputLabel.setName("defaultoutputlabel");
		}
		return defaultOutputLabel;
	}

	/**
	 * GUI- creates the {@link JLabel} for the accepted structure output file for separate output mode.
	 * 
	 * @return a label for the fixed structures output file
	 */
	protected JLabel getAcceptedOutputLabel() {
		if (acceptedOutputLabel == null) {
			acceptedOutputLabel = new JLabel(ACCEPTED_OUTPUT_TEXT);
			acceptedOutputLabel.setName("acceptedoutputlabel");
			acceptedOutputLabel.setVisible(false);
		}
		return acceptedOutputLabel;
	}

	/**
	 * GUI- creates the {@link JLabel} for the discarded structure output file for separate output mode.
	 * 
	 * @return a label for the unfixed structures output file
	 */
	protected JLabel getDiscardedOutputLabel() {
		if (discardedOutputLabel == null) {
			discardedOutputLabel = new JLabel(DISCARDED_OUTPUT_TEXT);
			discardedOutputLabel.setName("discardedoutputlabel");
			discardedOutputLabel.setVisible(false);
		}
		return discardedOutputLabel;
	}

	/**
	 * Returns the value describing whether errors should be ignored.
	 * 
	 * @return {@code true} if errors should be ignored, {@code false} otherwise
	 */
	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	/**
	 * Sets whether errors should be ignored.
	 * 
	 * @param ignoreErrors
	 *            {@code true} for ignoring errors, {@code false} otherwise fires property change for ignoreErrors
	 */
	public void setIgnoreErrors(boolean ignoreErrors) {
		boolean oldValue = isIgnoreErrors();
		this.ignoreErrors = ignoreErrors;
		getIgnoreErrorsCheck().setSelected(ignoreErrors);
		firePropertyChange(IGNORE_ERRORS, oldValue, ignoreErrors);
	}

	/**
	 * Returns the currently set {@link OutputMode} for the run.
	 * 
	 * @return the current output mode
	 */
	public OutputMode getOutputMode() {
		return outputMode;
	}

	/**
	 * Sets the {@link OutputMode} for the run.
	 * 
	 * @param mode
	 *            the output mode to be set fires property change for outputMode
	 */
	public void setOutputMode(OutputMode mode) {
		OutputMode oldValue = getOutputMode();
		outputMode = mode;
		boolean simple;
		// Any mode other than Separated is handled as Simple.
		switch (mode) {
		case Separated:
			simple = false;
			getSeparatedOutputRadio().setSelected(true);
			break;
		default:
			simple = true;
			getSimpleOutputRadio().setSelected(true);
			break;
		}
		getAcceptedOutputLabel().setVisible(!simple);
		getAcceptedOutputPicker().setVisible(!simple);
		getDiscardedOutputLabel().setVisible(!simple);
		getDiscardedOutputPicker().setVisible(!simple);
		getDefaultOutputLabel().setVisible(simple);
		getDefaultOutputPicker().setVisible(simple);
		firePropertyChange(OUTPUT_MODE, oldValue, mode);
		updateNotifications();
	}

	/**
	 * Returns the currently set simple output datafile.
	 * 
	 * @return datafile that will be used for saving all structures
	 */
	public File getDefaultOutputFile() {
		return defaultFile;
	}

	/**
	 * Sets the simple output file.
	 * 
	 * @param file
	 *            datafile file that will be used for saving all structures fires property change for
	 *            DEFAULT_OUTPUT_FILE
	 */
	public void setDefaultOutputFile(final File file) {
		File oldValue = getDefaultOutputFile();
		this.defaultFile = file;
		// The picker's own listener is detached while the field is pushed back into it, so the
		// picker's "selectedFile" event cannot re-enter filePickerListener and call this setter
		// again in a loop. Keep the remove, set and add in this order.
		getDefaultOutputPicker().removePropertyChangeListener("selectedFile", filePickerListener);
		getDefaultOutputPicker().setSelectedFile(file);
		getDefaultOutputPicker().addPropertyChangeListener("selectedFile", filePickerListener);
		firePropertyChange(DEFAULT_OUTPUT_FILE, oldValue, file);
		updateNotifications();
	}

	/**
	 * Returns the currently set accepted structure output datafile when separate output mode is in use.
	 * 
	 * @return datafile that will be used for saving valid structures
	 */
	public File getAcceptedOutputFile() {
		return acceptedFile;
	}

	/**
	 * Sets the accepted structure output file when separate output mode is in use.
	 * 
	 * @param file
	 *            datafile file that will be used for saving valid structures fires property change for
	 *            ACCEPTED_OUTPUT_FILE
	 */
	public void setAcceptedOutputFile(final File file) {
		File oldValue = getAcceptedOutputFile();
		this.acceptedFile = file;
		// Detaches the listener while updating the picker, so the change made here is not reported
		// back into setAcceptedOutputFile as if the user had picked it.
		getAcceptedOutputPicker().removePropertyChangeListener("selectedFile", filePickerListener);
		getAcceptedOutputPicker().setSelectedFile(file);
		getAcceptedOutputPicker().addPropertyChangeListener("selectedFile", filePickerListener);
		firePropertyChange(ACCEPTED_OUTPUT_FILE, oldValue, file);
		updateNotifications();
	}

	/**
	 * Returns the currently set unfixed structure output datafile when separate output mode is in use.
	 * 
	 * @return datafile that will be used for saving unfixed structures
	 */
	public File getDiscardedOutputFile() {
		return discardedFile;
	}

	/**
	 * Sets the unfixed structure output file when separate output mode is in use.
	 * 
	 * @param file
	 *            datafile file that will be used for saving unfixed structures
	 */
	public void setDiscardedOutputFile(final File file) {
		File oldValue = getDiscardedOutputFile();
		this.discardedFile = file;
		// Detaches the listener while updating the picker, so the change made here is not reported
		// back into setDiscardedOutputFile as if the user had picked it.
		getDiscardedOutputPicker().removePropertyChangeListener("selectedFile", filePickerListener);
		getDiscardedOutputPicker().setSelectedFile(file);
		getDiscardedOutputPicker().addPropertyChangeListener("selectedFile", filePickerListener);
		firePropertyChange(DISCARDED_OUTPUT_FILE, oldValue, file);
		updateNotifications();
	}

	public String getDefaultFormat() {
		return defaultFormat;
	}

	public void setDefaultFormat(String outputFormat) {
		this.defaultFormat = outputFormat;
	}

	public String getAcceptedFormat() {
		return acceptedFormat;
	}

	public void setAcceptedFormat(String acceptedFormat) {
		this.acceptedFormat = acceptedFormat;
	}

	public String getDiscardedFormat() {
		return discardedFormat;
	}

	public void setDiscardedFormat(String discardedFormat) {
		this.discardedFormat = discardedFormat;
	}

	@Override
	public void enterStage(StructureCheckerState state) {
		// Every setter below calls updateNotifications; blocking it until the whole state is
		// loaded gives one notification pass at the end instead of several built from
		// half-restored fields.
		blockNotifications = true;
		this.inputFiles = state.getInputFiles();
		// The log file only counts as a clash target when the report goes to a file; in any other
		// log mode it stays null, and null never equals an output file in the checks below.
		this.logFile = OptionsStage.LogMode.File.equals(state.getLogMode()) ? state.getLogFile() : null;
		// Clears what was last sent so the notifications built on entry are sent again, even if
		// they match those from an earlier visit.
		this.lastSentNotifications = null;
		// With no stored mode the widgets keep their current values; only the files and format of
		// the stored mode are loaded, the other mode's fields are left as they are.
		if (state.getOutputMode() != null) {
			switch (state.getOutputMode()) {
			case Separated:
				setAcceptedOutputFile(state.getAcceptedFile());
				setAcceptedFormat(state.getAcceptedFormat());
				setDiscardedOutputFile(state.getDiscardedFile());
				setDiscardedFormat(state.getDiscardedFormat());
				break;
			default:
				setDefaultOutputFile(state.getOutputFile());
				setDefaultFormat(state.getOutputFormat());
				break;
			}
			// The mode is set after the files so the picker visibility and the later notification
			// pass both see the restored files.
			setOutputMode(state.getOutputMode());
		}
		setIgnoreErrors(state.isIgnoreErrors());
		blockNotifications = false;
		updateNotifications();
	}

	@Override
	public void leaveStage(StructureCheckerState state) {
		// Every field is written back whatever the mode, so the files of the mode not in use are
		// kept for the next visit.
		state.setOutputMode(getOutputMode());
		state.setOutputFile(getDefaultOutputFile());
		state.setOutputFormat(getDefaultFormat());
		state.setAcceptedFile(getAcceptedOutputFile());
		state.setAcceptedFormat(getAcceptedFormat());
		state.setDiscardedFile(getDiscardedOutputFile());
		state.setDiscardedFormat(getDiscardedFormat());
		state.setIgnoreErrors(isIgnoreErrors());
	}

	@Override
	public boolean isValid() {
		if (OutputMode.Simple.equals(getOutputMode())) {
			if (getDefaultOutputFile() == null) {
				return false;
			}
			// inputFiles comes from enterStage; this method and updateNotifications assume the
			// stage was entered first, or the loop meets a null array.
			for(File input : inputFiles) {
				if (getDefaultOutputFile().equals(input)) {
					return false;
				}
			}
			// logFile may be null, and equals(null) is false, so this only rejects a clash when
			// the report goes to a file.
			if (getDefaultOutputFile().equals(logFile)) {
				return false;
			}
		} else {
			if (getAcceptedOutputFile() == null || getDiscardedOutputFile() == null) {
				return false;
			}
			for(File input : inputFiles) {
				if (getAcceptedOutputFile().equals(input) || getDiscardedOutputFile().equals(input)) {
					return false;
				}
			}
			if (getAcceptedOutputFile().equals(logFile) || getDiscardedOutputFile().equals(logFile)) {
				return false;
			}
			// Both streams writing to one file is rejected; the user is told to pick Simple mode
			// for that case.
			if (getAcceptedOutputFile().equals(getDiscardedOutputFile())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getName() {
		return "Specify output";
	}

	@Override
	public JPanel getComponent() {
		if (component == null) {
			// Odd rows hold widgets and even rows are gaps; the 4dlu gaps split the simple block,
			// the separated block and the check box. Column 3 grows so the pickers take the spare
			// width.
			component = new JPanel(new FormLayout(
					"default, 2dlu, fill:default:grow",
					"default, 2dlu, default, 4dlu, default, 2dlu, default, 2dlu, default, 4dlu, default, 2dlu, default"));
			CellConstraints cc = new CellConstraints();
			component.add(getSimpleOutputRadio(), cc.xyw(1, 1, 3));
			component.add(getDefaultOutputLabel(), cc.xy(1, 3));
			component.add(getDefaultOutputPicker(), cc.xy(3, 3));
			component.add(getSeparatedOutputRadio(), cc.xyw(1, 5, 3));
			component.add(getAcceptedOutputLabel(), cc.xy(1, 7));
			component.add(getAcceptedOutputPicker(), cc.xy(3, 7));
			component.add(getDiscardedOutputLabel(), cc.xy(1, 9));
			component.add(getDiscardedOutputPicker(), cc.xy(3, 9));
			component.add(getIgnoreErrorsCheck(), cc.xyw(1, 11, 3));
			component.setName("outputpanel");
		}
		return component;
	}

	public JFileChooser getFileChooser() {
		if(this.fileChooser == null) {
			// "mrv" is the default filter, so a new save dialog starts with that extension and the
			// listener reads it as the format.
			this.fileChooser = new FileSupport.FileChooserBuilder()
			.addFileFilters(FileFilterFactory.createSaveFileFilters())
			.setDefaultFileFilter("mrv")
			.setDialogType(JFileChooser.SAVE_DIALOG)
			.build();
		}
		
		return this.fileChooser;
	}

	protected void updateNotifications() {
		// Set only during enterStage, so loading the state builds the notifications once at the
		// end.
		if (this.blockNotifications) {
			return;
		}
		List<Notification> notifications = new ArrayList<Notification>();
		if (OutputMode.Simple.equals(getOutputMode())) {
			if (getDefaultOutputFile() != null) {
				boolean match = false;
				// All matching inputs are reported, each by its 1-based position; e.g. a clash
				// with inputFiles[0] is reported as "Input file 1".
				for(int i=0;i<inputFiles.length;i++) {
					if(inputFiles[i].equals(getDefaultOutputFile())) {
						notifications.add(new Notification("The Output file matches Input file " + (i+1) + ". Select another Output file."));
						match = true;
					}
				}
				if(logFile != null && logFile.equals(getDefaultOutputFile())) {
					notifications.add(new Notification("The Output file matches the selected Report file. Specify a different Output file."));
					match = true;
				}
				// The "already exists" warning is only given when no clash was found, so a file
				// that clashes gets just the clash message.
				if (!match && getDefaultOutputFile().exists()) {
					notifications.add(new Notification("The selected Output file already exists!"));
				}
			} else {
				notifications.add(new Notification("No Output file specified. Specify an Output file."));
			}
		} else {
			if (getAcceptedOutputFile() != null) {
				boolean match = false;
				for(int i=0;i<inputFiles.length;i++) {
					if(inputFiles[i].equals(getAcceptedOutputFile())) {
						notifications.add(new Notification("The Accepted file matches Input file " + (i+1) + ". Select another Accepted file."));
						match = true;
					}
				}
				if(logFile != null && logFile.equals(getAcceptedOutputFile())) {
					notifications.add(new Notification("The Accepted output file matches the selected Report file. Specify a different Accepted output file."));
					match = true;
				}
				if (!match && getAcceptedOutputFile().exists()) {
					notifications.add(new Notification("The selected Accepted output already file exists!"));
				}
			} else {
				notifications.add(new Notification("No Accepted file specified. Specify an Accepted file."));
			}
			if (getDiscardedOutputFile() != null) {
				boolean match = false;
				for(int i=0;i<inputFiles.length;i++) {
					if(inputFiles[i].equals(getDiscardedOutputFile())) {
						notifications.add(new Notification("The Discarded file matches Input file " + (i+1) + ". Select another Discarded file."));
						match = true;
					}
				}
				if(logFile != null && logFile.equals(getDiscardedOutputFile())) {
					notifications.add(new Notification("The Discarded output file matches the selected Report file. Specify a different Discarded output file."));
					match = true;
				}
				// The accepted/discarded clash is reported only once, on the discarded file, and
				// it suppresses the "already exists" warning for that file.
				if (getDiscardedOutputFile().equals(getAcceptedOutputFile())) {
					notifications.add(new Notification("The selected Accepted and Discarded output files match. Specify different files, or select Simple output."));
					match = true;
				}
				if (!match && getDiscardedOutputFile().exists()) {
					notifications.add(new Notification("The selected Discarded output file already exists!"));
				}
			} else {
				notifications.add(new Notification("No Discarded file specified. Specify a Discarded file."));
			}
		}
		// Notifications are only built here; isValid is what actually blocks leaving the stage,
		// and a file that already exists is only a warning there.
		updateNotifications(notifications.toArray(new Notification[notifications.size()]));
	}
}
