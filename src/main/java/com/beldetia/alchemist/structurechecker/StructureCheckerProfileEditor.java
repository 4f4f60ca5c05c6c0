/*
 * Builds and drives the Swing form that edits a structure checker wizard profile, as six titled
 * sections stacked in one panel: input files, checkers, operation mode, report, output and error
 * handling. getEditor copies a profile's per-section modes and its StructureCheckerState into the
 * widgets, then returns the shared panel. After that, radio actions, property-change listeners and
 * document listeners write user changes back into getProfile() and its state. Every widget is
 * built lazily by its getter and cached in a field, so the same instances serve each profile
 * shown. The checker configuration is kept in the state as UTF-8 text and turned into list items
 * through the shared config builder panel.
 */
package com.beldetia.alchemist.structurechecker;

import com.beldetia.alchemist.components.FileChooserPanel;
import com.beldetia.alchemist.components.FilePickerComponent;
import com.beldetia.alchemist.configbuilder.ConfigurationHandler;
import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.profile.ProfileEditor;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeViewAccessory;
import com.beldetia.alchemist.structurechecker.workflow.OptionsStage;
import com.beldetia.alchemist.structurechecker.workflow.OutputStage;
import com.beldetia.alchemist.structurechecker.workflow.StructureCheckerState;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.WizardProfile;
import com.beldetia.alchemist.wizard.WizardProfileEditor;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Typed to StructureCheckerProfile, so getProfile() and getEditor work on that profile type and
 * its StructureCheckerState without casts.
 */
public class StructureCheckerProfileEditor extends WizardProfileEditor<StructureCheckerProfile> {

    /**
     * Four preferred-height rows with 2dlu gaps between them, seven row specs in all; the report
     * panel uses it for its four options.
     */
    private static final String ROWS_4_CONSTRAINT = "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref";
    /**
     * A FormLayout spec for a column or row that starts at its preferred size, fills its cell and
     * takes a share of any extra space.
     */
    private static final String FILL_PREF_GROW_CONSTRAINT = "fill:pref:grow";
    /**
     * Cell alignment that right-aligns and vertically centres a label, so each label sits flush
     * against the field beside it.
     */
    private static final String RIGHT_CENTER_CONSTRAINT = "right, center";

    /**
     * Section panels. Each one is null until its getter first runs, and getItemsPanel stacks them
     * in order.
     */
    private JPanel itemsPanel = null;
    private JPanel inputPanel = null;
    private JPanel configPanel = null;
    private JPanel operationPanel = null;
    private JPanel reportPanel = null;
    private JPanel outputPanel = null;
    private JPanel errorPanel = null;

    /**
     * One group per section, which keeps exactly one radio selected at a time. Because of this,
     * each section's action can read which radio is selected instead of checking the event source.
     */
    private final ButtonGroup inputRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup checkerConfigRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup runModeRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup reportModeRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup outputRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup errorRadioButtonGroup = new ButtonGroup();

    /**
     * Sub-panels that are shown or hidden to follow the radio selected in their section.
     */
    private JPanel configBuilderLaunchPanel = null;
    private JPanel fileReportModePanel = null;
    private JPanel outputReportModePanel = null;
    private JPanel separatedOutputPanel = null;

    /**
     * Holds the configuration items of the current checker configuration, refilled by getEditor
     * and by the edit dialog's Accept button.
     */
    private JList configItemList = null;

    private JRadioButton blankInputRadio = null;
    private JRadioButton lastUsedInputRadio = null;
    private JRadioButton customInputRadio = null;

    private JRadioButton blankCheckerConfigRadio = null;
    private JRadioButton lastUsedCheckerConfigRadio = null;
    private JRadioButton customCheckerConfigRadio = null;

    private JRadioButton lastUsedRunModeRadio = null;
    private JRadioButton checkOnlyRunModeRadio = null;
    private JRadioButton manualRunModeRadio = null;
    private JRadioButton fixRunModeRadio = null;
    private JRadioButton automaticRunModeRadio = null;

    private JRadioButton lastUsedReportModeRadio = null;
    private JRadioButton noReportReportModeRadio = null;
    private JRadioButton fileReportReportModeRadio = null;
    private JRadioButton outputReportReportModeRadio = null;

    private JRadioButton blankOutputRadio = null;
    private JRadioButton lastUsedOutputRadio = null;
    private JRadioButton singleOutputRadio = null;
    private JRadioButton separatedOutputRadio = null;

    private JRadioButton lastUsedErrorRadio = null;
    private JRadioButton customErrorRadio = null;

    /**
     * Shown only while custom input files are selected; its selected files feed the state's input
     * files.
     */
    private FileChooserPanel inputFileChooserPanel = null;

    /**
     * Output chooser shared by all three output pickers, so its current file filter is whichever
     * one was last chosen in any of them.
     */
    private JFileChooser outputFileChooser = null;
    private JFileChooser inputFileChooser = null;
    private JFileChooser logFileChooser = null;

    /**
     * Names of the three result fields written when the report goes into output fields.
     */
    private JTextField problemsFieldNameText = null;
    private JTextField appliedFixersFieldNameText = null;
    private JTextField remainingIssuesFieldNameText = null;

    /**
     * The single picker serves the single-output mode, and the accepted/discarded pair serves
     * separated output.
     */
    private FilePickerComponent reportFilePicker = null;
    private FilePickerComponent singleOutputFilePicker = null;
    private FilePickerComponent acceptedOutputFilePicker = null;
    private FilePickerComponent discardedOutputFilePicker = null;

    private JCheckBox ignoreErrorsCheck = null;

    public StructureCheckerProfileEditor(final WizardApplication<?> application) {
        super(application);
    }
    
    /**
     * Built with the input chooser in manual multiple-file mode. Whenever its "selectedFiles"
     * property changes, the new selection is copied into the state's input files.
     */
    private FileChooserPanel getInputFileChooserPanel() {
        if (inputFileChooserPanel == null) {
            inputFileChooserPanel = new FileChooserPanel(getInputFileChooser(), FileChooserPanel.MultipleFileMode.Manual, true, false);
            inputFileChooserPanel.addPropertyChangeListener("selectedFiles", new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    // The listener can fire before any profile is attached, so it writes only when
                    // getProfile() returns one.
                    if (getProfile() != null) {
                        getProfile().getState().setInputFiles(inputFileChooserPanel.getSelectedFiles());
                    }
                }
            });
        }
        
        return inputFileChooserPanel;
    }

    /**
     * Lays out the configuration item list on the left over two rows and an edit button in the
     * lower right. The button opens a modal dialog holding the shared config builder panel, loaded
     * from the state's configuration text.
     */
    private JPanel getConfigBuilderLauncherPanel() {
        if (configBuilderLaunchPanel == null) {
            final CellConstraints cc = new CellConstraints();
            // Two columns (growing list, then a pref button column after a 2dlu gap) and two rows
            // (growing, then pref), so the button sits at the bottom next to the list.
            configBuilderLaunchPanel = new JPanel(new FormLayout(
                    FILL_PREF_GROW_CONSTRAINT + ", 2dlu, pref", FILL_PREF_GROW_CONSTRAINT + ", pref"));
            
            final JScrollPane scroll = new JScrollPane(getConfigItemList());
            // A zero preferred width leaves the width to the growing column, while 150 pixels
            // gives the list a fixed preferred height.
            scroll.setPreferredSize(new Dimension(0, 150));
            // The scroll pane spans rows 1 and 2 of column 1, so it is as tall as the empty
            // top-right cell plus the button row.
            configBuilderLaunchPanel.add(scroll, cc.xywh(1, 1, 1, 2));
            final JButton editButton = new JButton(new AbstractAction("Edit Configuration") {

                private static final long serialVersionUID = 2585334020225420947L;
                // Created once per action and reused for every dialog it opens. Buttons go in
                // columns 3 and 5, between two growing columns that centre them, and the builder
                // panel spans columns 2 to 6.
                private final FormLayout layout = new FormLayout(
                        "4dlu, " + FILL_PREF_GROW_CONSTRAINT + ", pref, 2dlu, pref, " + FILL_PREF_GROW_CONSTRAINT + ", 4dlu",
                        "4dlu, " + FILL_PREF_GROW_CONSTRAINT + ", 4dlu, pref, 4dlu");

                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Does nothing when no profile is attached, so the dialog only ever edits a
                    // real profile's configuration.
                    if (getProfile() != null) {
                        // The builder panel is shared, so it is cleared first. Otherwise items
                        // from an earlier edit or another profile would stay on screen when the
                        // stored configuration is blank.
                        getConfigBuilderPanel().clear();
                        // Null or whitespace-only configuration text loads nothing, and the dialog
                        // opens on the cleared, empty builder.
                        if ((getProfile().getState().getConfiguration() != null) && !getProfile().getState().getConfiguration().trim().isEmpty()) {
                            getConfigBuilderPanel().loadConfiguration(new ByteArrayInputStream(
                                    getProfile().getState().getConfiguration().getBytes(Charset.forName("utf-8"))));
                        }
                        
                        // Modal and owned by the application frame, so setVisible(true) below
                        // blocks until Accept or Cancel disposes the dialog.
                        final JDialog dialog = new JDialog(application.getApplicationFrame(), "Edit Configuration", true);
                        dialog.setLayout(layout);
                        // Grouping columns 3 and 5 gives Accept and Cancel the same width,
                        // whichever label is longer.
                        layout.setColumnGroups(new int[][] {{3, 5}});

                        dialog.add(getConfigBuilderPanel(), cc.xyw(2, 2, 5));

                        // Accept copies the builder's items into the visible list and saves its
                        // configuration as UTF-8 text into the state. That text is what the wizard
                        // run later reads, and what getEditor parses back into items.
                        final JButton acceptButton = new JButton(new AbstractAction("Accept") {

                            private static final long serialVersionUID = 8447534687708996597L;

                            @Override
                            public void actionPerformed(final ActionEvent e) {
                                ((DefaultListModel) getConfigItemList().getModel()).removeAllElements();
                                // The list model is rebuilt from scratch, so items deleted in the
                                // builder also disappear from the list.
                                for (final Item item : getConfigBuilderPanel().getItemList()) {
                                    ((DefaultListModel) getConfigItemList().getModel()).addElement(item);
                                }

                                // The builder writes its configuration as bytes into an in-memory
                                // buffer, and they are then decoded as UTF-8, matching the
                                // encoding used when loading.
                                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                                getConfigBuilderPanel().saveConfiguration(output);
                                try {
                                    // If the decode throws, the failure is logged and the state
                                    // keeps its previous configuration text, while the list
                                    // already shows the new items.
                                    getProfile().getState().setConfiguration(output.toString("UTF-8"));
                                } catch (UnsupportedEncodingException ex) {
                                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unsupported encoding.", ex);  
                                }
                                dialog.dispose();
                            }
                        });

                        // Cancel only closes the dialog. The state and the list keep their earlier
                        // contents, and the next open clears whatever was left in the builder.
                        final JButton cancelButton = new JButton(new AbstractAction("Cancel") {

                            private static final long serialVersionUID = -8049180768730711801L;

                            @Override
                            public void actionPerformed(final ActionEvent e) {
                                dialog.dispose();
                            }
                        });

                        // Both buttons share row 4 under the builder panel, in the grouped columns
                        // 3 and 5.
                        dialog.add(acceptButton, cc.xy(3, 4));
                        dialog.add(cancelButton, cc.xy(5, 4));

                        // Fixed 750 by 540 size. Passing null to setLocationRelativeTo centres the
                        // dialog on the screen rather than on the frame.
                        dialog.setSize(750, 540);
                        dialog.setLocationRelativeTo(null);
                        dialog.setVisible(true);
                    }
                }
            });
            // Column 3, row 2 places the button at the bottom right, level with the lower part of
            // the list.
            configBuilderLaunchPanel.add(editButton, cc.xy(3, 2));
        }
        return configBuilderLaunchPanel;
    }

    /**
     * A single-selection list backed by a DefaultListModel; elsewhere the code casts its model to
     * DefaultListModel, which relies on this model type.
     */
    private JList getConfigItemList() {
        if (configItemList == null) {
            configItemList = new JList(new DefaultListModel());
            // Item cells show the item's "name" property with its "icon" property as the icon and
            // are greyed out when the item is disabled. Any other value is drawn by the default
            // renderer. In both cases focus is passed as false, so no focus border is painted.
            configItemList.setCellRenderer(new DefaultListCellRenderer() {

                private static final long serialVersionUID = 3264909811759807237L;

                @Override
                public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                    if (value instanceof Item) {
                        // The name is passed to the superclass as the displayed value, so the
                        // label text is the name and not the item's toString.
                        final JLabel label = (JLabel) super.getListCellRendererComponent(list, ((Item) value).getProperty("name"), index, isSelected, false);
                        label.setIcon((Icon) ((Item) value).getProperty("icon"));
                        label.setEnabled(((Item) value).isEnabled());
                        return label;
                    }
                    return super.getListCellRendererComponent(list, value, index, isSelected, false);
                }
            });
            configItemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        return configItemList;
    }

    /**
     * Looks up the shared builder panel from the application's config builder support, keyed by
     * the ProfileEditor class name. getEditor uses the same key to get the configuration handler.
     */
    private ConfigBuilderPanel getConfigBuilderPanel() {
        return application.getConfigBuilderSupport().get(ProfileEditor.class.getName());
    }

    /**
     * Loads the profile into the widgets and returns the shared panel. setSelected on a radio
     * button or check box does not fire its action, so the section actions do not run here. That
     * is why each section's dependent sub-panel visibility is set explicitly after its radios.
     */
    @Override
    public JComponent getEditor(final StructureCheckerProfile profile) {
        // Custom and LastUsed map to their radios, and any other input mode selects Blank.
        switch (profile.getInputFileMode()) {
            case Custom:
                getCustomInputRadio().setSelected(true);
                break;
            case LastUsed:
                getLastUsedInputRadio().setSelected(true);
                break;
            default:
                getBlankInputRadio().setSelected(true);

        }
        try {
            // The file chooser panel is visible only for custom input, matching what
            // inputRadioAction does on a click.
            getInputFileChooserPanel().setVisible(getCustomInputRadio().isSelected());
            // A null or empty file array calls setSelectedFiles with no arguments, so files from a
            // previously shown profile do not linger.
            if ((profile.getState().getInputFiles() == null) || (profile.getState().getInputFiles().length == 0)) {
                getInputFileChooserPanel().setSelectedFiles();
            } else {
                getInputFileChooserPanel().setSelectedFiles(profile.getState().getInputFiles());
            }
        } catch (FileNotFoundException e) {
        }

        // Same mapping as for input: Custom and LastUsed to their radios, and anything else to
        // Blank.
        switch (profile.getCheckerConfigurationMode()) {
            case Custom:
                getCustomCheckerConfigRadio().setSelected(true);
                break;
            case LastUsed:
                getLastUsedCheckerConfigRadio().setSelected(true);
                break;
            default:
                getBlankCheckerConfigRadio().setSelected(true);
        }

        // The list is cleared before reloading, so a profile with no configuration shows an empty
        // list instead of the previous profile's items.
        getConfigBuilderLauncherPanel().setVisible(getCustomCheckerConfigRadio().isSelected());
        ((DefaultListModel) getConfigItemList().getModel()).clear();
        if ((profile.getState().getConfiguration() != null) && !profile.getState().getConfiguration().trim().isEmpty()) {
            final ConfigurationHandler handler = application.getConfigBuilderSupport().get(ProfileEditor.class.getName()).getConfigurationHandler();
            // Parses the stored UTF-8 configuration text into items using the builder panel's
            // handler, without loading them into the builder itself. That only happens when the
            // edit dialog opens.
            final List<Item> items = handler.readConfiguration(new ByteArrayInputStream(profile.getState().getConfiguration().getBytes(Charset.forName("utf-8"))));
            for (final Item item : items) {
                ((DefaultListModel) getConfigItemList().getModel()).addElement(item);
            }
        }

        // There is no blank radio for run options, so any mode other than Custom or LastUsed falls
        // back to check only. In Custom mode the state's checker mode picks the radio, and a null
        // or unlisted mode (such as NoFix) also gives check only.
        switch (profile.getRunOptionsMode()) {
            case Custom:
                if (profile.getState().getCheckerMode() == null) {
                   getCheckOnlyRunModeRadio().setSelected(true);
                } else {
                    switch (profile.getState().getCheckerMode()) {
                        case Automatic:
                            getAutomaticRunModeRadio().setSelected(true);
                            break;
                        case FixAndAsk:
                            getFixRunModeRadio().setSelected(true);
                            break;
                        case Manual:
                            getManualRunModeRadio().setSelected(true);
                            break;
                        default:
                            getCheckOnlyRunModeRadio().setSelected(true);
                    }
                }
                break;
            case LastUsed:
                getLastUsedRunModeRadio().setSelected(true);
                break;
            default:
                getCheckOnlyRunModeRadio().setSelected(true);
        }

        // Mirrors the run-mode mapping. For Custom, File selects the file report, Field selects
        // the output-field report, and null or any other log mode selects no report. Non-custom,
        // non-last-used modes also select no report.
        switch (profile.getReportMode()) {
            case Custom:
                if (profile.getState().getLogMode() == null) {
                    getNoReportReportModeRadio().setSelected(true);
                } else {
                    switch (profile.getState().getLogMode()) {
                        case File:
                            getFileReportReportModeRadio().setSelected(true);
                            break;
                        case Field:
                            getOutputReportReportModeRadio().setSelected(true);
                            break;
                        default:
                            getNoReportReportModeRadio().setSelected(true);
                    }
                }
                break;
            case LastUsed:
                getLastUsedReportModeRadio().setSelected(true);
                break;
            default:
                getNoReportReportModeRadio().setSelected(true);
        }
        // The log file is loaded even when the file report is not selected, so switching to it
        // later shows the stored path.
        getReportFilePicker().setSelectedFile(profile.getState().getLogFile());
        // A null name falls back to the same default text the field was created with. For example,
        // a state without an original results name shows "Problems Found".
        if (profile.getState().getOriginalResultsFieldName() != null) {
            getProblemsFieldNameText().setText(profile.getState().getOriginalResultsFieldName());
        } else {
            getProblemsFieldNameText().setText("Problems Found");
        }
        if (profile.getState().getAppliedFixersFieldName() != null) {
            getAppliedFixersFieldNameText().setText(profile.getState().getAppliedFixersFieldName());
        } else {
            getAppliedFixersFieldNameText().setText("Fixers Applied");
        }
        if (profile.getState().getFinalResultsFieldName() != null) {
            getRemainingIssuesFieldNameText().setText(profile.getState().getFinalResultsFieldName());
        } else {
            getRemainingIssuesFieldNameText().setText("Problems Remaining");
        }

        // Shows the log file picker only for a file report and the field-name panel only for an
        // output report, as reportModeRadioAction does on a click.
        getFileReportModePanel().setVisible(getFileReportReportModeRadio().isSelected());
        getOutputReportModePanel().setVisible(getOutputReportReportModeRadio().isSelected());

        // For Custom output, Separated selects the separated radio and any other state output mode
        // selects single output. LastUsed selects its radio, and any other profile mode selects
        // Blank.
        switch (profile.getOutputMode()) {
            case Custom:
                switch (profile.getState().getOutputMode()) {
                    case Separated:
                        getSeparatedOutputRadio().setSelected(true);
                        break;
                    default:
                        getSingleOutputRadio().setSelected(true);
                }
                break;
            case LastUsed:
                getLastUsedOutputRadio().setSelected(true);
                break;
            default:
                getBlankOutputRadio().setSelected(true);
        }

        // The single picker shows only with single output, and the accepted/discarded pair only
        // with separated output.
        getSingleOutputFilePicker().setVisible(getSingleOutputRadio().isSelected());
        getSeparatedOutputPanel().setVisible(getSeparatedOutputRadio().isSelected());

        // All three stored output files are loaded whatever the mode, so each picker holds its
        // path if the user switches modes.
        getAcceptedOutputFilePicker().setSelectedFile(profile.getState().getAcceptedFile());
        getDiscardedOutputFilePicker().setSelectedFile(profile.getState().getDiscardedFile());
        getSingleOutputFilePicker().setSelectedFile(profile.getState().getOutputFile());

        // Only two error radios exist, so every mode other than LastUsed selects Custom.
        switch (profile.getErrorMode()) {
            case LastUsed:
                getLastUsedErrorRadio().setSelected(true);
                break;
            default:
                getCustomErrorRadio().setSelected(true);
        }

        // The ignore-errors box is visible only under custom error handling. Its checked state
        // comes from the state even when it is hidden.
        getIgnoreErrorsCheck().setVisible(getCustomErrorRadio().isSelected());
        getIgnoreErrorsCheck().setSelected(profile.getState().isIgnoreErrors());

        // The same panel instance is returned on every call, now filled with this profile's
        // values.
        return getItemsPanel();
    }

    /**
     * One growing column with six content rows separated by 2dlu gaps, eleven rows in all.
     * Sections sit in the odd rows 1 to 11, and a 10-pixel empty border surrounds the whole stack.
     */
    private JPanel getItemsPanel() {
        if (itemsPanel == null) {
            itemsPanel = new JPanel(new FormLayout(FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            itemsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            final CellConstraints cc = new CellConstraints();
            itemsPanel.add(getInputPanel(), cc.xy(1, 1));
            itemsPanel.add(getConfigPanel(), cc.xy(1, 3));
            itemsPanel.add(getOperationPanel(), cc.xy(1, 5));
            itemsPanel.add(getReportPanel(), cc.xy(1, 7));
            itemsPanel.add(getOutputPanel(), cc.xy(1, 9));
            itemsPanel.add(getErrorPanel(), cc.xy(1, 11));
        }

        return itemsPanel;
    }

    /**
     * Shared by the three input radios. It sets the profile's input file mode from whichever radio
     * the group has selected, then shows the file chooser panel only for custom files.
     */
    private final Action inputRadioAction = new AbstractAction() {

        private static final long serialVersionUID = 3028232398487694555L;

        // Runs only on user clicks, not on the setSelected calls in getEditor.
        public void actionPerformed(final ActionEvent e) {
            if (getLastUsedInputRadio().isSelected()) {
                getProfile().setInputFileMode(WizardProfile.Mode.LastUsed);
            } else if (getCustomInputRadio().isSelected()) {
                getProfile().setInputFileMode(WizardProfile.Mode.Custom);
            } else {
                getProfile().setInputFileMode(WizardProfile.Mode.Blank);
            }
            getInputFileChooserPanel().setVisible(getCustomInputRadio().isSelected());
        }
    };

    /**
     * Each radio getter builds its button on first use around the section's shared action, adds it
     * to the section's group, then replaces the action's empty name with a label.
     */
    private JRadioButton getBlankInputRadio() {
        if (blankInputRadio == null) {
            blankInputRadio = new JRadioButton(inputRadioAction);
            inputRadioButtonGroup.add(blankInputRadio);
            blankInputRadio.setText("Blank");
        }
        return blankInputRadio;
    }

    private JRadioButton getLastUsedInputRadio() {
        if (lastUsedInputRadio == null) {
            lastUsedInputRadio = new JRadioButton(inputRadioAction);
            inputRadioButtonGroup.add(lastUsedInputRadio);
            lastUsedInputRadio.setText("Last used files");
        }
        return lastUsedInputRadio;
    }

    private JRadioButton getCustomInputRadio() {
        if (customInputRadio == null) {
            customInputRadio = new JRadioButton(inputRadioAction);
            inputRadioButtonGroup.add(customInputRadio);
            customInputRadio.setText("Custom files");
        }
        return customInputRadio;
    }

    /**
     * Single column, with Blank, Last used and Custom radios in rows 1, 3 and 5 and the file
     * chooser panel in row 7 beneath them.
     */
    private JPanel getInputPanel() {
        if (inputPanel == null) {
            inputPanel = new JPanel();
            inputPanel.setLayout(new FormLayout(FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            final CellConstraints cc = new CellConstraints();
            inputPanel.setBorder(BorderFactory.createTitledBorder("Input files"));
            inputPanel.add(getBlankInputRadio(), cc.xy(1, 1));
            inputPanel.add(getLastUsedInputRadio(), cc.xy(1, 3));
            inputPanel.add(getCustomInputRadio(), cc.xy(1, 5));
            inputPanel.add(getInputFileChooserPanel(), cc.xy(1, 7));
        }
        return inputPanel;
    }
    
    /**
     * Shared by the three checker-config radios. It sets the profile's checker configuration mode
     * and shows the item list and edit button only for a custom configuration.
     */
    private final Action checkerConfigRadioAction = new AbstractAction() {

        private static final long serialVersionUID = 3028232398487694555L;

        public void actionPerformed(final ActionEvent e) {
            if (getLastUsedCheckerConfigRadio().isSelected()) {
                getProfile().setCheckerConfigurationMode(WizardProfile.Mode.LastUsed);
            } else if (getCustomCheckerConfigRadio().isSelected()) {
                getProfile().setCheckerConfigurationMode(WizardProfile.Mode.Custom);
            } else {
                getProfile().setCheckerConfigurationMode(WizardProfile.Mode.Blank);
            }
            getConfigBuilderLauncherPanel().setVisible(getCustomCheckerConfigRadio().isSelected());
        }
    };

    private JRadioButton getBlankCheckerConfigRadio() {
        if (blankCheckerConfigRadio == null) {
            blankCheckerConfigRadio = new JRadioButton(checkerConfigRadioAction);
            checkerConfigRadioButtonGroup.add(blankCheckerConfigRadio);
            blankCheckerConfigRadio.setText("Blank");
        }
        return blankCheckerConfigRadio;
    }

    private JRadioButton getLastUsedCheckerConfigRadio() {
        if (lastUsedCheckerConfigRadio == null) {
            lastUsedCheckerConfigRadio = new JRadioButton(checkerConfigRadioAction);
            checkerConfigRadioButtonGroup.add(lastUsedCheckerConfigRadio);
            lastUsedCheckerConfigRadio.setText("Last used configuration");
        }
        return lastUsedCheckerConfigRadio;
    }

    private JRadioButton getCustomCheckerConfigRadio() {
        if (customCheckerConfigRadio == null) {
            customCheckerConfigRadio = new JRadioButton(checkerConfigRadioAction);
            checkerConfigRadioButtonGroup.add(customCheckerConfigRadio);
            customCheckerConfigRadio.setText("Custom configuration");
        }
        return customCheckerConfigRadio;
    }

    /**
     * Same shape as the input section: three radios, then the config builder launcher panel in row
     * 7.
     */
    private JPanel getConfigPanel() {
        if (configPanel == null) {
            configPanel = new JPanel();
            configPanel.setLayout(new FormLayout(FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            final CellConstraints cc = new CellConstraints();
            configPanel.setBorder(BorderFactory.createTitledBorder("Checkers"));
            configPanel.add(getBlankCheckerConfigRadio(), cc.xy(1, 1));
            configPanel.add(getLastUsedCheckerConfigRadio(), cc.xy(1, 3));
            configPanel.add(getCustomCheckerConfigRadio(), cc.xy(1, 5));
            configPanel.add(getConfigBuilderLauncherPanel(), cc.xy(1, 7));
        }

        return configPanel;
    }

    /**
     * Any choice other than last used sets the run options mode to Custom and records the matching
     * checker mode in the state. For example, Check only gives Custom with NoFix, and Fix gives
     * Custom with FixAndAsk.
     */
    private final Action runModeRadioAction = new AbstractAction() {

        private static final long serialVersionUID = -4652637438877671266L;

        public void actionPerformed(final ActionEvent e) {
            // Last used changes only the profile mode and leaves the state's checker mode as it
            // was, so a later Custom load in getEditor still finds the earlier choice.
            if (getLastUsedRunModeRadio().isSelected()) {
                getProfile().setRunOptionsMode(WizardProfile.Mode.LastUsed);
            } else if (getCheckOnlyRunModeRadio().isSelected()) {
                getProfile().setRunOptionsMode(WizardProfile.Mode.Custom);
                getProfile().getState().setCheckerMode(OptionsStage.CheckerMode.NoFix);
            } else if (getManualRunModeRadio().isSelected()) {
                getProfile().setRunOptionsMode(WizardProfile.Mode.Custom);
                getProfile().getState().setCheckerMode(OptionsStage.CheckerMode.Manual);
            } else if (getAutomaticRunModeRadio().isSelected()) {
                getProfile().setRunOptionsMode(WizardProfile.Mode.Custom);
                getProfile().getState().setCheckerMode(OptionsStage.CheckerMode.Automatic);
            } else if (getFixRunModeRadio().isSelected()) {
                getProfile().setRunOptionsMode(WizardProfile.Mode.Custom);
                getProfile().getState().setCheckerMode(OptionsStage.CheckerMode.FixAndAsk);
            }
        }
    };

    private JRadioButton getLastUsedRunModeRadio() {
        if (lastUsedRunModeRadio == null) {
            lastUsedRunModeRadio = new JRadioButton(runModeRadioAction);
            runModeRadioButtonGroup.add(lastUsedRunModeRadio);
            lastUsedRunModeRadio.setText("Last used operation mode");
        }
        return lastUsedRunModeRadio;
    }    

    private JRadioButton getCheckOnlyRunModeRadio() {
        if (checkOnlyRunModeRadio == null) {
            checkOnlyRunModeRadio = new JRadioButton(runModeRadioAction);
            runModeRadioButtonGroup.add(checkOnlyRunModeRadio);
            checkOnlyRunModeRadio.setText("Check only");
        }
        return checkOnlyRunModeRadio;
    }

    private JRadioButton getManualRunModeRadio() {
        if (manualRunModeRadio == null) {
            manualRunModeRadio = new JRadioButton(runModeRadioAction);
            runModeRadioButtonGroup.add(manualRunModeRadio);
            manualRunModeRadio.setText("Manual");
        }
        return manualRunModeRadio;
    }

    private JRadioButton getAutomaticRunModeRadio() {
        if (automaticRunModeRadio == null) {
            automaticRunModeRadio = new JRadioButton(runModeRadioAction);
            runModeRadioButtonGroup.add(automaticRunModeRadio);
            automaticRunModeRadio.setText("Automatic");
        }
        return automaticRunModeRadio;
    }

    private JRadioButton getFixRunModeRadio() {
        if (fixRunModeRadio == null) {
            fixRunModeRadio = new JRadioButton(runModeRadioAction);
            runModeRadioButtonGroup.add(fixRunModeRadio);
            fixRunModeRadio.setText("Fix");
        }
        return fixRunModeRadio;
    }

    /**
     * Five radios in rows 1 to 9 of a single column. Unlike the other sections, last used comes
     * first and there is no blank choice.
     */
    private JPanel getOperationPanel() {
        if (operationPanel == null) {
            final CellConstraints cc = new CellConstraints();
            operationPanel = new JPanel(new FormLayout(FILL_PREF_GROW_CONSTRAINT,
                    "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            operationPanel.setBorder(BorderFactory.createTitledBorder("Operation mode"));
            operationPanel.add(getLastUsedRunModeRadio(), cc.xy(1, 1));
            operationPanel.add(getCheckOnlyRunModeRadio(), cc.xy(1, 3));
            operationPanel.add(getManualRunModeRadio(), cc.xy(1, 5));
            operationPanel.add(getAutomaticRunModeRadio(), cc.xy(1, 7));
            operationPanel.add(getFixRunModeRadio(), cc.xy(1, 9));
        }

        return operationPanel;
    }

    /**
     * Any choice other than last used sets the report mode to Custom and records a log mode in the
     * state: No report gives NoLog, File report gives File, and Output report gives Field. It then
     * shows the sub-panel that belongs to the selected kind of report.
     */
    private final Action reportModeRadioAction = new AbstractAction() {

        private static final long serialVersionUID = 4486047935255778813L;

        public void actionPerformed(final ActionEvent e) {
            if (getLastUsedReportModeRadio().isSelected()) {
                getProfile().setReportMode(WizardProfile.Mode.LastUsed);
            } else if (getNoReportReportModeRadio().isSelected()) {
                getProfile().setReportMode(WizardProfile.Mode.Custom);
                getProfile().getState().setLogMode(OptionsStage.LogMode.NoLog);
            } else if (getFileReportReportModeRadio().isSelected()) {
                getProfile().setReportMode(WizardProfile.Mode.Custom);
                getProfile().getState().setLogMode(OptionsStage.LogMode.File);
            } else if (getOutputReportReportModeRadio().isSelected()) {
                getProfile().setReportMode(WizardProfile.Mode.Custom);
                getProfile().getState().setLogMode(OptionsStage.LogMode.Field);
            }
            // Both visibilities are recomputed every time, so switching between file and output
            // reports hides the panel that no longer applies.
            getFileReportModePanel().setVisible(getFileReportReportModeRadio().isSelected());
            getOutputReportModePanel().setVisible(getOutputReportReportModeRadio().isSelected());
        }
    };

    private JRadioButton getLastUsedReportModeRadio() {
        if (lastUsedReportModeRadio == null) {
            lastUsedReportModeRadio = new JRadioButton(reportModeRadioAction);
            reportModeRadioButtonGroup.add(lastUsedReportModeRadio);
            lastUsedReportModeRadio.setText("Last used report settings");
        }
        return lastUsedReportModeRadio;
    } 

    private JRadioButton getNoReportReportModeRadio() {
        if (noReportReportModeRadio == null) {
            noReportReportModeRadio = new JRadioButton(reportModeRadioAction);
            reportModeRadioButtonGroup.add(noReportReportModeRadio);
            noReportReportModeRadio.setText("No report");
        }
        return noReportReportModeRadio;
    }

    private JRadioButton getFileReportReportModeRadio() {
        if (fileReportReportModeRadio == null) {
            fileReportReportModeRadio = new JRadioButton(reportModeRadioAction);
            reportModeRadioButtonGroup.add(fileReportReportModeRadio);
            fileReportReportModeRadio.setText("File report");
        }
        return fileReportReportModeRadio;
    }

    private JRadioButton getOutputReportReportModeRadio() {
        if (outputReportReportModeRadio == null) {
            outputReportReportModeRadio = new JRadioButton(reportModeRadioAction);
            reportModeRadioButtonGroup.add(outputReportReportModeRadio);
            outputReportReportModeRadio.setText("Output report");
        }
        return outputReportReportModeRadio;
    }

    /**
     * Built on the log file chooser. Each change of its "selectedFile" property stores the log
     * file in the state and saves the chooser's current directory.
     */
    private FilePickerComponent getReportFilePicker() {
        if (reportFilePicker == null) {
            reportFilePicker = new FilePickerComponent(getLogFileChooser());
            reportFilePicker.addPropertyChangeListener("selectedFile", new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (getProfile() != null) {
                        getProfile().getState().setLogFile(reportFilePicker.getSelectedFile());
                        // Stored under "logFolder" in application persistence, where
                        // getLogFileChooser reads it to open new choosers in the same folder.
                        if (getLogFileChooser().getCurrentDirectory() != null) {
                            application.getPersistence().put("logFolder", getLogFileChooser().getCurrentDirectory().getAbsolutePath());
                        }
                    }
                }
            });
        }

        return reportFilePicker;
    }

    /**
     * Wraps the picker in a BorderLayout panel so it fills column 3 of the report panel beside the
     * File report radio.
     */
    private JPanel getFileReportModePanel() {
        if (fileReportModePanel == null) {
            fileReportModePanel = new JPanel(new BorderLayout());
            fileReportModePanel.add(getReportFilePicker());
        }

        return fileReportModePanel;
    }

    /**
     * Starts with the default "Problems Found". Each document change copies the whole current text
     * into the state's original results field name once a profile is attached.
     */
    private JTextField getProblemsFieldNameText() {
        if (problemsFieldNameText == null) {
            problemsFieldNameText = new JTextField("Problems Found");
            problemsFieldNameText.getDocument().addDocumentListener(new DocumentAdapter() {

                @Override
                protected void handleChanges(final DocumentEvent e) {
                    if (getProfile() != null) {
                        getProfile().getState().setOriginalResultsFieldName(problemsFieldNameText.getText());
                    }
                }
            });
        }
        return problemsFieldNameText;
    }

    /**
     * Same pattern as the problems field: default "Fixers Applied", with edits copied into the
     * state's applied fixers field name.
     */
    private JTextField getAppliedFixersFieldNameText() {
        if (appliedFixersFieldNameText == null) {
            appliedFixersFieldNameText = new JTextField("Fixers Applied");
            appliedFixersFieldNameText.getDocument().addDocumentListener(new DocumentAdapter() {

                @Override
                protected void handleChanges(final DocumentEvent e) {
                    if (getProfile() != null) {
                        getProfile().getState().setAppliedFixersFieldName(appliedFixersFieldNameText.getText());
                    }
                }
            });
        }
        return appliedFixersFieldNameText;
    }

    /**
     * Same pattern again: default "Problems Remaining", with edits copied into the state's final
     * results field name.
     */
    private JTextField getRemainingIssuesFieldNameText() {
        if (remainingIssuesFieldNameText == null) {
            remainingIssuesFieldNameText = new JTextField("Problems Remaining");
            remainingIssuesFieldNameText.getDocument().addDocumentListener(new DocumentAdapter() {

                @Override
                protected void handleChanges(final DocumentEvent e) {
                    if (getProfile() != null) {
                        getProfile().getState().setFinalResultsFieldName(remainingIssuesFieldNameText.getText());
                    }
                }
            });
        }
        return remainingIssuesFieldNameText;
    }

    /**
     * Two columns, right-aligned labels and then growing text fields, in three rows with 2dlu
     * gaps. The rows line up label and field for each of the three names.
     */
    private JPanel getOutputReportModePanel() {
        if (outputReportModePanel == null) {
            final CellConstraints cc = new CellConstraints();
            outputReportModePanel = new JPanel(new FormLayout("pref, 2dlu, " + FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref"));
            outputReportModePanel.add(new JLabel("Problems field"), cc.xy(1, 1, RIGHT_CENTER_CONSTRAINT));
            outputReportModePanel.add(new JLabel("Applied fixers field"), cc.xy(1, 3, RIGHT_CENTER_CONSTRAINT));
            outputReportModePanel.add(new JLabel("Remaining issues field"), cc.xy(1, 5, RIGHT_CENTER_CONSTRAINT));

            outputReportModePanel.add(getProblemsFieldNameText(), cc.xy(3, 1));
            outputReportModePanel.add(getAppliedFixersFieldNameText(), cc.xy(3, 3));
            outputReportModePanel.add(getRemainingIssuesFieldNameText(), cc.xy(3, 5));
        }

        return outputReportModePanel;
    }

    /**
     * The columns are min, 2dlu and growing, with four rows. The first two radios span all three
     * columns, while the file and output report radios keep column 1 and their sub-panels sit
     * beside them in column 3.
     */
    private JPanel getReportPanel() {
        if (reportPanel == null) {
            final CellConstraints cc = new CellConstraints();
            reportPanel = new JPanel(new FormLayout("min, 2dlu, " + FILL_PREF_GROW_CONSTRAINT, ROWS_4_CONSTRAINT));
            reportPanel.setBorder(BorderFactory.createTitledBorder("Report options"));
            reportPanel.add(getLastUsedReportModeRadio(), cc.xyw(1, 1, 3));
            reportPanel.add(getNoReportReportModeRadio(), cc.xyw(1, 3, 3));
            reportPanel.add(getFileReportReportModeRadio(), cc.xy(1, 5));
            reportPanel.add(getFileReportModePanel(), cc.xy(3, 5));
            // Aligned left and top so the radio sits level with the first of the three field rows
            // next to it, not centred on all three.
            reportPanel.add(getOutputReportReportModeRadio(), cc.xy(1, 7, "left, top"));
            reportPanel.add(getOutputReportModePanel(), cc.xy(3, 7));
        }

        return reportPanel;
    }

    /**
     * Blank and last used set only the profile's output mode. Single and separated set Custom and
     * record Simple or Separated in the state. The pickers are then shown to match the selected
     * mode.
     */
    private final Action outputRadioAction = new AbstractAction() {

        private static final long serialVersionUID = -1024264731865654068L;

        public void actionPerformed(final ActionEvent e) {
            if (getLastUsedOutputRadio().isSelected()) {
                getProfile().setOutputMode(WizardProfile.Mode.LastUsed);
            } else if (getBlankOutputRadio().isSelected()) {
                getProfile().setOutputMode(WizardProfile.Mode.Blank);
            } else if (getSingleOutputRadio().isSelected()) {
                getProfile().setOutputMode(WizardProfile.Mode.Custom);
                getProfile().getState().setOutputMode(OutputStage.OutputMode.Simple);
            } else if (getSeparatedOutputRadio().isSelected()) {
                getProfile().setOutputMode(WizardProfile.Mode.Custom);
                getProfile().getState().setOutputMode(OutputStage.OutputMode.Separated);
            }

            // Both visibilities are recomputed every time, so choosing Blank or last used hides
            // both the single picker and the separated pair.
            getSingleOutputFilePicker().setVisible(getSingleOutputRadio().isSelected());
            getSeparatedOutputPanel().setVisible(getSeparatedOutputRadio().isSelected());
        }
    };

    /**
     * Blank is created through its own getter like the other output radios, but the output panel
     * places it first, above last used.
     */
    private JRadioButton getBlankOutputRadio() {
        if (blankOutputRadio == null) {
            blankOutputRadio = new JRadioButton(outputRadioAction);
            outputRadioButtonGroup.add(blankOutputRadio);
            blankOutputRadio.setText("Blank");
        }
        return blankOutputRadio;
    }

    private JRadioButton getLastUsedOutputRadio() {
        if (lastUsedOutputRadio == null) {
            lastUsedOutputRadio = new JRadioButton(outputRadioAction);
            outputRadioButtonGroup.add(lastUsedOutputRadio);
            lastUsedOutputRadio.setText("Last used output");
        }
        return lastUsedOutputRadio;
    }

    private JRadioButton getSingleOutputRadio() {
        if (singleOutputRadio == null) {
            singleOutputRadio = new JRadioButton(outputRadioAction);
            outputRadioButtonGroup.add(singleOutputRadio);
            singleOutputRadio.setText("Single output");
        }
        return singleOutputRadio;
    }

    private JRadioButton getSeparatedOutputRadio() {
        if (separatedOutputRadio == null) {
            separatedOutputRadio = new JRadioButton(outputRadioAction);
            outputRadioButtonGroup.add(separatedOutputRadio);
            separatedOutputRadio.setText("Separated output");
        }
        return separatedOutputRadio;
    }

    /**
     * Stores the chosen file as the state's output file and sets the output format from the
     * chooser's current filter.
     */
    private FilePickerComponent getSingleOutputFilePicker() {
        if (singleOutputFilePicker == null) {
            singleOutputFilePicker = new FilePickerComponent(getOutputFileChooser());
            singleOutputFilePicker.addPropertyChangeListener("selectedFile", new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (getProfile() != null) {
                        getProfile().getState().setOutputFile(singleOutputFilePicker.getSelectedFile());
                        // When the active filter is a FileNameExtensionFilter, its first extension
                        // becomes the format. For example, a filter listing {"mrv"} stores "mrv".
                        // Any other filter, or one with no extensions, leaves the stored format
                        // unchanged.
                        if (singleOutputFilePicker.getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
                            final String[] extensions = ((FileNameExtensionFilter) singleOutputFilePicker.getFileChooser().getFileFilter()).getExtensions();
                            if ((extensions != null) && (extensions.length > 0)) {
                                getProfile().getState().setOutputFormat(extensions[0]);
                            }
                        }
                    }
                }
            });
        }

        return singleOutputFilePicker;
    }

    /**
     * Same as the single picker, but writes the state's accepted file and accepted format.
     */
    private FilePickerComponent getAcceptedOutputFilePicker() {
        if (acceptedOutputFilePicker == null) {
            acceptedOutputFilePicker = new FilePickerComponent(getOutputFileChooser());
            acceptedOutputFilePicker.addPropertyChangeListener("selectedFile", new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (getProfile() != null) {
                        getProfile().getState().setAcceptedFile(acceptedOutputFilePicker.getSelectedFile());
                        if (acceptedOutputFilePicker.getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
                            final String[] extensions = ((FileNameExtensionFilter) acceptedOutputFilePicker.getFileChooser().getFileFilter()).getExtensions();
                            if ((extensions != null) && (extensions.length > 0)) {
                                getProfile().getState().setAcceptedFormat(extensions[0]);
                            }
                        }
                    }
                }
            });
        }

        return acceptedOutputFilePicker;
    }

    /**
     * Same again, for the state's discarded file and discarded format.
     */
    private FilePickerComponent getDiscardedOutputFilePicker() {
        if (discardedOutputFilePicker == null) {
            discardedOutputFilePicker = new FilePickerComponent(getOutputFileChooser());
            discardedOutputFilePicker.addPropertyChangeListener("selectedFile", new PropertyChangeListener() {

                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (getProfile() != null) {
                        getProfile().getState().setDiscardedFile(discardedOutputFilePicker.getSelectedFile());
                        if (discardedOutputFilePicker.getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
                            final String[] extensions = ((FileNameExtensionFilter) discardedOutputFilePicker.getFileChooser().getFileFilter()).getExtensions();
                            if ((extensions != null) && (extensions.length > 0)) {
                                getProfile().getState().setDiscardedFormat(extensions[0]);
                            }
                        }
                    }
                }
            });
        }

        return discardedOutputFilePicker;
    }

    /**
     * Right-aligned "Accepted structures" and "Discarded structures" labels, each beside its own
     * picker, in two rows of a label column and a growing picker column.
     */
    private JPanel getSeparatedOutputPanel() {
        if (separatedOutputPanel == null) {
            final CellConstraints cc = new CellConstraints();
            separatedOutputPanel = new JPanel(new FormLayout("pref, 2dlu, " + FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref"));
            separatedOutputPanel.add(new JLabel("Accepted structures"), cc.xy(1, 1, RIGHT_CENTER_CONSTRAINT));
            separatedOutputPanel.add(new JLabel("Discarded structures"), cc.xy(1, 3, RIGHT_CENTER_CONSTRAINT));

            separatedOutputPanel.add(getAcceptedOutputFilePicker(), cc.xy(3, 1));
            separatedOutputPanel.add(getDiscardedOutputFilePicker(), cc.xy(3, 3));
        }

        return separatedOutputPanel;
    }

    /**
     * The columns are min, 2dlu and growing, with five rows. Blank and last used span all columns,
     * the single picker sits beside its radio, and the separated panel fills the whole row below
     * the separated radio.
     */
    private JPanel getOutputPanel() {
        if (outputPanel == null) {
            final CellConstraints cc = new CellConstraints();
            outputPanel = new JPanel(new FormLayout("min, 2dlu, " + FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            outputPanel.setBorder(BorderFactory.createTitledBorder("Output files"));
            outputPanel.add(getBlankOutputRadio(), cc.xyw(1, 1, 3));
            outputPanel.add(getLastUsedOutputRadio(), cc.xyw(1, 3, 3));
            outputPanel.add(getSingleOutputRadio(), cc.xy(1, 5));
            outputPanel.add(getSingleOutputFilePicker(), cc.xy(3, 5));
            outputPanel.add(getSeparatedOutputRadio(), cc.xy(1, 7));
            // It spans the three columns of row 9, directly under its radio in row 7, because it
            // holds two labelled pickers rather than one.
            outputPanel.add(getSeparatedOutputPanel(), cc.xyw(1, 9, 3));
        }

        return outputPanel;
    }

    /**
     * Only two radios exist: last used sets LastUsed and custom sets Custom. The ignore-errors box
     * is then shown only for custom.
     */
    private final Action errorRadioAction = new AbstractAction() {

        private static final long serialVersionUID = -3526849021243201521L;

        public void actionPerformed(final ActionEvent e) {
            if (getLastUsedErrorRadio().isSelected()) {
                getProfile().setErrorMode(WizardProfile.Mode.LastUsed);
            } else if (getCustomErrorRadio().isSelected()) {
                getProfile().setErrorMode(WizardProfile.Mode.Custom);
            }
            getIgnoreErrorsCheck().setVisible(getCustomErrorRadio().isSelected());
        }
    };

    /**
     * Last used comes first in the error panel, above Custom.
     */
    private JRadioButton getLastUsedErrorRadio() {
        if (lastUsedErrorRadio == null) {
            lastUsedErrorRadio = new JRadioButton(errorRadioAction);
            errorRadioButtonGroup.add(lastUsedErrorRadio);
            lastUsedErrorRadio.setText("Last used error options");
        }
        return lastUsedErrorRadio;
    }

    private JRadioButton getCustomErrorRadio() {
        if (customErrorRadio == null) {
            customErrorRadio = new JRadioButton(errorRadioAction);
            errorRadioButtonGroup.add(customErrorRadio);
            customErrorRadio.setText("Custom");
        }
        return customErrorRadio;
    }

    /**
     * The box's own action copies its checked state into the state's ignore-errors flag on each
     * user click. Only clicks trigger this, since setSelected in getEditor does not fire it.
     */
    private JCheckBox getIgnoreErrorsCheck() {
        if (ignoreErrorsCheck == null) {
            ignoreErrorsCheck = new JCheckBox(new AbstractAction("Ignore errors and continue") {

                private static final long serialVersionUID = -6082694338299715023L;

                public void actionPerformed(final ActionEvent e) {
                    if (getProfile() != null) {
                        getProfile().getState().setIgnoreErrors(getIgnoreErrorsCheck().isSelected());
                    }
                }
            });
        }
        return ignoreErrorsCheck;
    }

    /**
     * Single column: last used and custom radios, with the ignore-errors box below them in row 5.
     */
    private JPanel getErrorPanel() {
        if (errorPanel == null) {
            final CellConstraints cc = new CellConstraints();
            errorPanel = new JPanel(new FormLayout(FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            errorPanel.setBorder(BorderFactory.createTitledBorder("Error handling"));
            errorPanel.add(getLastUsedErrorRadio(), cc.xy(1, 1));
            errorPanel.add(getCustomErrorRadio(), cc.xy(1, 3));
            errorPanel.add(getIgnoreErrorsCheck(), cc.xy(1, 5));
        }

        return errorPanel;
    }

    /**
     * Package-private and lazy. It builds one save-type chooser with the save filters and "mrv" as
     * the default filter.
     */
    JFileChooser getOutputFileChooser() {
        if (outputFileChooser == null) {
            outputFileChooser = new FileSupport.FileChooserBuilder()
                    .addFileFilters(FileFilterFactory.createSaveFileFilters())
                    .setDefaultFileFilter("mrv")
                    .setDialogType(JFileChooser.SAVE_DIALOG)
                    .build();
        }
        return outputFileChooser;
    }

    /**
     * An open chooser with the open filters and a titled dialog. The title comes from the
     * "inputstage.title" message, falling back to "Select input file".
     */
    JFileChooser getInputFileChooser() {
        if (inputFileChooser == null) {
            inputFileChooser = new FileSupport.FileChooserBuilder()
                    .setDialogTitle(application.getMessage("inputstage.title", "Select input file"))
                    .addFileFilters(FileFilterFactory.createOpenFileFilters())
                    .build();

            // The molecule preview accessory is attached to this same chooser, so it can show the
            // file currently highlighted in it.
            inputFileChooser.setAccessory(new MoleculeViewAccessory(inputFileChooser));
        }
        return inputFileChooser;
    }

    /**
     * A save chooser offering text and CSV filters for the report file.
     */
    JFileChooser getLogFileChooser() {
        if (logFileChooser == null) {
            logFileChooser = new FileSupport.FileChooserBuilder()
                    .setDialogTitle("Save report")
                    .addFileFilters(FileFilterFactory.createTextFileFilter(), FileFilterFactory.createCSVFileFilter())
                    .setDialogType(JFileChooser.SAVE_DIALOG)
                    .build();
            // Opens in the last folder saved by the report picker's listener. When no "logFolder"
            // value is stored, the chooser keeps its own default directory.
            final String logFolder = application.getPersistence().get("logFolder");
            if (logFolder != null) {
                logFileChooser.setCurrentDirectory(new File(logFolder));
            }
        }
        return logFileChooser;
    }

    /**
     * Each new profile gets its own fresh StructureCheckerState, so profiles never share state
     * objects.
     */
    @Override
    public StructureCheckerProfile createProfile(String profileName) {
        return new StructureCheckerProfile(new StructureCheckerState(), profileName);
    }
}
