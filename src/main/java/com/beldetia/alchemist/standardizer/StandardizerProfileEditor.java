/*
 * Builds a Swing form for editing a standardizer profile and keeps it in step with that profile.
 * The form has four titled sections (input files, actions, output files, error handling), and each
 * section uses radio buttons to pick a mode. getEditor copies the profile's modes and state into
 * the widgets and returns the main panel. From then on, radio actions, property-change listeners,
 * the check box and the configuration dialog write the user's changes back through getProfile().
 * Each widget is built once by a lazy getter, so the same instances are refilled each time
 * getEditor runs. The configuration lives in the state as a UTF-8 string: it is parsed into Items
 * for the list and edited in the shared config builder panel inside a modal dialog.
 */
package com.beldetia.alchemist.standardizer;

import com.beldetia.alchemist.components.FileChooserPanel;
import com.beldetia.alchemist.components.FilePickerComponent;
import com.beldetia.alchemist.configbuilder.ConfigurationHandler;
import com.beldetia.alchemist.configbuilder.Item;
import com.beldetia.alchemist.configbuilder.ui.ConfigBuilderPanel;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.profile.ProfileEditor;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.beldetia.alchemist.marvin.utils.ui.MoleculeViewAccessory;
import com.beldetia.alchemist.standardizer.workflow.StandardizerState;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.WizardProfile;
import com.beldetia.alchemist.wizard.WizardProfileEditor;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * ProfileEditor implementation for the "Standardizer" function.
 * 
 * 
 */
public class StandardizerProfileEditor extends WizardProfileEditor<StandardizerProfile> {

    /**
     * Column spec for a single column that starts at preferred width and fills and grows with the
     * panel; the main, input, config and error panels all use it.
     */
    private static final String FILL_PREF_GROW_CONSTRAINT = "fill:pref:grow";
    /**
     * Four preferred-height rows with 2dlu gap rows between them, so components go in rows 1, 3, 5
     * and 7 and the even rows stay empty.
     */
    private static final String ROWS_4_CONSTRAINT = "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref";
    /**
     * Each section has its own group, so selecting a radio deselects only the other radios in that
     * section.
     */
    private final ButtonGroup inputRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup configRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup outputRadioButtonGroup = new ButtonGroup();
    private final ButtonGroup errorRadioButtonGroup = new ButtonGroup();
    /**
     * Holds the configuration item list and the Edit Configuration button; configRadioAction and
     * getEditor show it only while the custom configuration radio is selected.
     */
    private JPanel configBuilderLaunchPanel = null;
    private JPanel mainPanel = null;
    private JPanel inputPanel = null;
    private JPanel configPanel = null;
    private JPanel outputPanel = null;
    private JPanel errorPanel = null;
    /**
     * Its model is a DefaultListModel, and getEditor and the Accept action cast to that type when
     * they refill it.
     */
    private JList configItemList = null;
    private JRadioButton blankInputRadio = null;
    private JRadioButton lastUsedInputRadio = null;
    private JRadioButton customInputRadio = null;
    private JRadioButton blankConfigRadio = null;
    private JRadioButton lastUsedConfigRadio = null;
    private JRadioButton customConfigRadio = null;
    private JRadioButton blankOutputRadio = null;
    private JRadioButton lastUsedOutputRadio = null;
    private JRadioButton customOutputRadio = null;
    private JRadioButton lastUsedErrorRadio = null;
    private JRadioButton customErrorRadio = null;
    /**
     * Shown only while the Custom error radio is selected.
     */
    private JCheckBox ignoreErrorsCheck = null;
    private FileChooserPanel inputFileChooserPanel = null;
    private FilePickerComponent outputFilePicker = null;
    private JFileChooser outputFileChooser = null;
    private JFileChooser inputFileChooser = null;
    /**
     * Shared by all three input radios. It works out the mode from which radio is selected, so
     * Blank is chosen whenever neither LastUsed nor Custom is.
     */
    private final Action inputRadioAction = new AbstractAction() {

        private static final long serialVersionUID = 8242116268260413316L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getLastUsedInputRadio().isSelected()) {
                getProfile().setInputFileMode(WizardProfile.Mode.LastUsed);
            } else {
                if (getCustomInputRadio().isSelected()) {
                    getProfile().setInputFileMode(WizardProfile.Mode.Custom);
                } else {
                    getProfile().setInputFileMode(WizardProfile.Mode.Blank);
                }
            }
            // The file chooser panel is visible only in Custom mode; its selected files are not
            // changed here.
            getInputFileChooserPanel().setVisible(getCustomInputRadio().isSelected());
        }

    };
    /**
     * Same pattern as the input action: the mode comes from the selected config radio, Blank is
     * the fallback, and the launcher panel is shown only for Custom.
     */
    private final Action configRadioAction = new AbstractAction() {

        private static final long serialVersionUID = 7929564388230586132L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getLastUsedConfigRadio().isSelected()) {
                getProfile().setStandardizerConfigurationMode(WizardProfile.Mode.LastUsed);
            } else {
                if (getCustomConfigRadio().isSelected()) {
                    getProfile().setStandardizerConfigurationMode(WizardProfile.Mode.Custom);
                } else {
                    getProfile().setStandardizerConfigurationMode(WizardProfile.Mode.Blank);
                }
            }
            getConfigBuilderLauncherPanel().setVisible(getCustomConfigRadio().isSelected());
        }

    };
    /**
     * Unlike the input action, this one tests each radio in turn, so if no output radio is
     * selected the mode is left as it was. The output file picker stays visible in every mode.
     */
    private final Action outputRadioAction = new AbstractAction() {

        private static final long serialVersionUID = -5677414746376332479L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getLastUsedOutputRadio().isSelected()) {
                getProfile().setOutputMode(WizardProfile.Mode.LastUsed);
            } else if (getBlankOutputRadio().isSelected()) {
                getProfile().setOutputMode(WizardProfile.Mode.Blank);
            } else if (getCustomOutputRadio().isSelected()) {
                getProfile().setOutputMode(WizardProfile.Mode.Custom);
            }
        }

    };
    /**
     * The error section has only two choices, so Blank is never set here; the ignore-errors box is
     * shown only for Custom.
     */
    private final Action errorRadioAction = new AbstractAction() {

        private static final long serialVersionUID = 5638581533834000484L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getLastUsedErrorRadio().isSelected()) {
                getProfile().setErrorMode(WizardProfile.Mode.LastUsed);
            } else if (getCustomErrorRadio().isSelected()) {
                getProfile().setErrorMode(WizardProfile.Mode.Custom);
            }
            getIgnoreErrorsCheck().setVisible(getCustomErrorRadio().isSelected());
        }

    };

    /**
     * Constructor
     * 
     * @param application application
     */
    public StandardizerProfileEditor(WizardApplication<?> application) {
        super(application);
    }

    /**
     * Each new profile gets its own fresh StandardizerState together with the given name.
     */
    @Override
    public StandardizerProfile createProfile(String profileName) {
        return new StandardizerProfile(new StandardizerState(), profileName);
    }

    /**
     * Setting a radio with setSelected does not fire its ActionEvent, so the radio actions do not
     * run here; that is why each section sets the visibility of its dependent component explicitly
     * after its switch.
     */
    @Override
    protected JComponent getEditor(StandardizerProfile profile) {
        // Any mode other than Custom or LastUsed, Blank included, selects the Blank radio.
        switch (profile.getInputFileMode()) {
        case Custom:
            getCustomInputRadio().setSelected(true);
            break;
        case LastUsed:
            getLastUsedInputRadio().setSelected(true);
            break;
        default:
            getBlankInputRadio().setSelected(true);
            break;
        }
        // A FileNotFoundException from setSelectedFiles is caught and ignored, so the editor is
        // still returned.
        try {
            getInputFileChooserPanel().setVisible(getCustomInputRadio().isSelected());
            // A null array and an empty array are treated alike: both lead to the call with no
            // files.
            if (profile.getState().getInputFiles() != null && profile.getState().getInputFiles().length != 0) {
                getInputFileChooserPanel().setSelectedFiles(profile.getState().getInputFiles());
            } else {
                getInputFileChooserPanel().setSelectedFiles();
            }
        } catch (FileNotFoundException ex) {
            // this should not happen
        }

        switch (profile.getStandardizerConfigurationMode()) {
        case Custom:
            getCustomConfigRadio().setSelected(true);
            break;
        case LastUsed:
            getLastUsedConfigRadio().setSelected(true);
            break;
        default:
            getBlankConfigRadio().setSelected(true);
            break;
        }
        getConfigBuilderLauncherPanel().setVisible(getCustomConfigRadio().isSelected());
        ((DefaultListModel) getConfigItemList().getModel()).clear();
        // A null, empty or whitespace-only configuration leaves the list empty.
        if (profile.getState().getConfiguration() != null && !profile.getState().getConfiguration().trim().isEmpty()) {
            // Uses the configuration handler of the same config builder panel that
            // getConfigBuilderPanel returns, keyed by the ProfileEditor class name.
            final ConfigurationHandler handler = application.getConfigBuilderSupport().get(ProfileEditor.class.getName()).getConfigurationHandler();
            // The string is encoded as UTF-8, which matches the UTF-8 decoding the Accept action
            // uses when it stores the configuration.
            final List<Item> items = handler.readConfiguration(new ByteArrayInputStream(profile.getState().getConfiguration().getBytes(Charset.forName("utf-8"))));
            for (Item item : items) {
                ((DefaultListModel) getConfigItemList().getModel()).addElement(item);
            }
        }

        switch (profile.getOutputMode()) {
        case Custom:
            getCustomOutputRadio().setSelected(true);
            break;
        case LastUsed:
            getLastUsedOutputRadio().setSelected(true);
            break;
        default:
            getBlankOutputRadio().setSelected(true);
        }
        // The picker is given the stored output file whatever the output mode is.
        getOutputFilePicker().setSelectedFile(profile.getState().getOutputFile());

        // Any mode other than LastUsed, Blank included, maps to the Custom error radio.
        switch (profile.getErrorMode()) {
        case LastUsed:
            getLastUsedErrorRadio().setSelected(true);
            break;
        default:
            getCustomErrorRadio().setSelected(true);
            break;
        }
        getIgnoreErrorsCheck().setVisible(getCustomErrorRadio().isSelected());
        // setSelected does not run the check box action, so loading the flag does not write it
        // back to the state.
        getIgnoreErrorsCheck().setSelected(profile.getState().isIgnoringErrors());
        return getMainPanel();
    }

    /**
     * Stacks the four sections in rows 1, 3, 5 and 7 with a 10-pixel empty margin around them.
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel = new JPanel(new FormLayout(FILL_PREF_GROW_CONSTRAINT, ROWS_4_CONSTRAINT));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            CellConstraints cc = new CellConstraints();
            mainPanel.add(getInputPanel(), cc.xy(1, 1));
            mainPanel.add(getConfigPanel(), cc.xy(1, 3));
            mainPanel.add(getOutputPanel(), cc.xy(1, 5));
            mainPanel.add(getErrorPanel(), cc.xy(1, 7));
        }
        return mainPanel;
    }

    /**
     * Each radio getter follows the same pattern: the radio is created once around its section's
     * shared action, added to that section's button group, and then given its label.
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
     * Created once around the input chooser in Manual multiple-file mode. Whenever the
     * selectedFiles property changes, the listener copies the chooser panel's files into the
     * profile state; the change is ignored while getProfile() returns null.
     */
    private FileChooserPanel getInputFileChooserPanel() {
        if (inputFileChooserPanel == null) {
            inputFileChooserPanel = new FileChooserPanel(getInputFileChooser(), FileChooserPanel.MultipleFileMode.Manual, true, false);
            inputFileChooserPanel.addPropertyChangeListener("selectedFiles", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (getProfile() != null) {
                        getProfile().getState().setInputFiles(inputFileChooserPanel.getSelectedFiles());
                    }
                }

            });
        }
        return inputFileChooserPanel;

    }

    /**
     * Three radios in rows 1, 3 and 5, with the chooser panel in row 7.
     */
    private JPanel getInputPanel() {
        if (inputPanel == null) {
            inputPanel = new JPanel();
            inputPanel.setLayout(new FormLayout(FILL_PREF_GROW_CONSTRAINT, ROWS_4_CONSTRAINT));
            CellConstraints cc = new CellConstraints();
            inputPanel.setBorder(BorderFactory.createTitledBorder("Input files"));
            inputPanel.add(getBlankInputRadio(), cc.xy(1, 1));
            inputPanel.add(getLastUsedInputRadio(), cc.xy(1, 3));
            inputPanel.add(getCustomInputRadio(), cc.xy(1, 5));
            inputPanel.add(getInputFileChooserPanel(), cc.xy(1, 7));
        }
        return inputPanel;
    }

    private JRadioButton getBlankConfigRadio() {
        if (blankConfigRadio == null) {
            blankConfigRadio = new JRadioButton(configRadioAction);
            configRadioButtonGroup.add(blankConfigRadio);
            blankConfigRadio.setText("Blank");
        }
        return blankConfigRadio;
    }

    private JRadioButton getLastUsedConfigRadio() {
        if (lastUsedConfigRadio == null) {
            lastUsedConfigRadio = new JRadioButton(configRadioAction);
            configRadioButtonGroup.add(lastUsedConfigRadio);
            lastUsedConfigRadio.setText("Last used configuration");
        }
        return lastUsedConfigRadio;
    }

    private JRadioButton getCustomConfigRadio() {
        if (customConfigRadio == null) {
            customConfigRadio = new JRadioButton(configRadioAction);
            configRadioButtonGroup.add(customConfigRadio);
            customConfigRadio.setText("Custom configuration");
        }
        return customConfigRadio;
    }

    /**
     * The configuration section is titled "Actions"; its last row holds the launcher panel.
     */
    private JPanel getConfigPanel() {
        if (configPanel == null) {
            configPanel = new JPanel();
            configPanel.setLayout(new FormLayout(FILL_PREF_GROW_CONSTRAINT, ROWS_4_CONSTRAINT));
            CellConstraints cc = new CellConstraints();
            configPanel.setBorder(BorderFactory.createTitledBorder("Actions"));
            configPanel.add(getBlankConfigRadio(), cc.xy(1, 1));
            configPanel.add(getLastUsedConfigRadio(), cc.xy(1, 3));
            configPanel.add(getCustomConfigRadio(), cc.xy(1, 5));
            configPanel.add(getConfigBuilderLauncherPanel(), cc.xy(1, 7));
        }
        return configPanel;
    }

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

    private JRadioButton getCustomOutputRadio() {
        if (customOutputRadio == null) {
            customOutputRadio = new JRadioButton(outputRadioAction);
            outputRadioButtonGroup.add(customOutputRadio);
            customOutputRadio.setText("Custom output");
        }
        return customOutputRadio;
    }

    /**
     * On each selectedFile change the listener stores the file. If the chooser's current filter is
     * a FileNameExtensionFilter, its first extension becomes the output format; for example, a
     * filter with extensions {"mrv", "xml"} sets "mrv". Filters of any other type, or a filter
     * with no extensions, leave the format unchanged.
     */
    private FilePickerComponent getOutputFilePicker() {
        if (outputFilePicker == null) {
            outputFilePicker = new FilePickerComponent(getOutputFileChooser());
            outputFilePicker.addPropertyChangeListener("selectedFile", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (getProfile() != null) {
                        getProfile().getState().setOutputFile(outputFilePicker.getSelectedFile());
                        if (outputFilePicker.getFileChooser().getFileFilter() instanceof FileNameExtensionFilter) {
                            String[] extensions = ((FileNameExtensionFilter) outputFilePicker.getFileChooser().getFileFilter()).getExtensions();
                            if (extensions != null && extensions.length > 0) {
                                getProfile().getState().setOutputFormat(extensions[0]);
                            }
                        }
                    }
                }

            });
        }
        return outputFilePicker;
    }

    /**
     * Uses three columns: a min-width radio column, a 2dlu gap and a growing column. Blank and
     * LastUsed span all three columns, while the Custom radio sits in column 1 of row 5 with the
     * file picker beside it in column 3.
     */
    private JPanel getOutputPanel() {
        if (outputPanel == null) {
            CellConstraints cc = new CellConstraints();
            outputPanel = new JPanel(new FormLayout("min, 2dlu, " + FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref"));
            outputPanel.setBorder(BorderFactory.createTitledBorder("Output files"));
            outputPanel.add(getBlankOutputRadio(), cc.xyw(1, 1, 3));
            outputPanel.add(getLastUsedOutputRadio(), cc.xyw(1, 3, 3));
            outputPanel.add(getCustomOutputRadio(), cc.xy(1, 5));
            outputPanel.add(getOutputFilePicker(), cc.xy(3, 5));
        }
        return outputPanel;
    }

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
     * The action runs on user clicks and stores the check box state in the profile state when a
     * profile is present.
     */
    private JCheckBox getIgnoreErrorsCheck() {
        if (ignoreErrorsCheck == null) {
            ignoreErrorsCheck = new JCheckBox(new AbstractAction("Ignore errors and continue") {

                private static final long serialVersionUID = -6082694338299715023L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (getProfile() != null) {
                        getProfile().getState().setIgnoringErrors(getIgnoreErrorsCheck().isSelected());
                    }
                }

            });
        }
        return ignoreErrorsCheck;
    }

    /**
     * The error section has three preferred-height rows for two radios and the check box.
     */
    private JPanel getErrorPanel() {
        if (errorPanel == null) {
            CellConstraints cc = new CellConstraints();
            errorPanel = new JPanel(new FormLayout(FILL_PREF_GROW_CONSTRAINT, "pref, 2dlu, pref, 2dlu, pref"));
            errorPanel.setBorder(BorderFactory.createTitledBorder("Error handling"));
            errorPanel.add(getLastUsedErrorRadio(), cc.xy(1, 1));
            errorPanel.add(getCustomErrorRadio(), cc.xy(1, 3));
            errorPanel.add(getIgnoreErrorsCheck(), cc.xy(1, 5));
        }
        return errorPanel;
    }

    /**
     * For Item values the renderer shows the item's "name" property as text and its "icon"
     * property as the icon, and greys the row out when the item is disabled. Other values are
     * drawn as they are. cellHasFocus is always passed as false, so the focus border is not drawn.
     */
    private JList getConfigItemList() {
        if (configItemList == null) {
            configItemList = new JList(new DefaultListModel());
            configItemList.setCellRenderer(new DefaultListCellRenderer() {

                private static final long serialVersionUID = 3264909811759807237L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    if (value instanceof Item) {
                        JLabel label = (JLabel) super.getListCellRendererComponent(list, ((Item) value).getProperty("name"), index, isSelected, false);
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
     * Looked up from the application every time instead of cached; getEditor uses the same key,
     * ProfileEditor's class name.
     */
    private ConfigBuilderPanel getConfigBuilderPanel() {
        return application.getConfigBuilderSupport().get(ProfileEditor.class.getName());
    }

    /**
     * Column 1 is a growing list column and column 3 holds the button; rows are a growing row plus
     * a preferred-height row. The scroll pane spans both rows and the button sits at the bottom
     * right.
     */
    private JPanel getConfigBuilderLauncherPanel() {
        if (configBuilderLaunchPanel == null) {
            final CellConstraints cc = new CellConstraints();
            configBuilderLaunchPanel = new JPanel(new FormLayout("fill:pref:grow, 2dlu, pref", FILL_PREF_GROW_CONSTRAINT + ", pref"));
            JScrollPane scroll = new JScrollPane(getConfigItemList());
            // A preferred width of 0 leaves the width to the growing column, while the height is
            // fixed at 150 pixels.
            scroll.setPreferredSize(new Dimension(0, 150));
            configBuilderLaunchPanel.add(scroll, cc.xywh(1, 1, 1, 2));
            final JButton editButton = new JButton(new AbstractAction("Edit Configuration") {

                private static final long serialVersionUID = 2585334020225420947L;
                // The layout is created once per action and reused each time the dialog opens. Its
                // columns are a 4dlu margin, a growing column, two preferred button columns with a
                // 2dlu gap between them, another growing column and a 4dlu margin, so the buttons
                // stay centred.
                private final FormLayout layout = new FormLayout(
                        "4dlu, " + FILL_PREF_GROW_CONSTRAINT + ", pref, 2dlu, pref, " + FILL_PREF_GROW_CONSTRAINT + ", 4dlu", "4dlu, " + FILL_PREF_GROW_CONSTRAINT + ", 4dlu, pref, 4dlu");

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Does nothing when no profile is being edited.
                    if (getProfile() != null) {
                        // The shared panel is cleared first, so edits left over from a cancelled
                        // dialog are dropped; it is then loaded from the stored configuration only
                        // if that is not blank.
                        getConfigBuilderPanel().clear();
                        if (getProfile().getState().getConfiguration() != null && !getProfile().getState().getConfiguration().trim().isEmpty()) {
                            getConfigBuilderPanel().loadConfiguration(new ByteArrayInputStream(getProfile().getState().getConfiguration().getBytes(Charset.forName("utf-8"))));
                        }
                        // The dialog is modal, so setVisible below blocks until Accept or Cancel
                        // disposes it.
                        final JDialog dialog = new JDialog(application.getApplicationFrame(), "Edit Configuration", true);
                        dialog.setLayout(layout);
                        // Groups columns 3 and 5 so the Accept and Cancel buttons get equal
                        // widths.
                        layout.setColumnGroups(new int[][]{{3, 5}});
                        // The builder panel spans columns 2 to 6, the full width inside the
                        // margins.
                        dialog.add(getConfigBuilderPanel(), cc.xyw(2, 2, 5));
                        final JButton acceptButton = new JButton(new AbstractAction("Accept") {

                            private static final long serialVersionUID = 8447534687708996597L;

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                ((DefaultListModel) getConfigItemList().getModel()).removeAllElements();
                                // Replaces the list contents with the panel's current items so the
                                // list matches the accepted edit.
                                for (Item item : getConfigBuilderPanel().getItemList()) {
                                    ((DefaultListModel) getConfigItemList().getModel()).addElement(item);
                                }
                                // The panel writes its configuration as bytes, which are decoded
                                // as UTF-8 into the profile state. If the encoding fails, the
                                // error is only logged, the old configuration string stays, and
                                // the dialog still closes.
                                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                                getConfigBuilderPanel().saveConfiguration(output);
                                try {
                                    getProfile().getState().setConfiguration(output.toString("UTF-8"));
                                } catch (UnsupportedEncodingException ex) {
                                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unsupported encoding.", ex);
                                }
                                dialog.dispose();
                            }

                        });
                        // Closes the dialog without touching the list or the state.
                        JButton cancelButton = new JButton(new AbstractAction("Cancel") {

                            private static final long serialVersionUID = -8049180768730711801L;

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                dialog.dispose();
                            }

                        });
                        dialog.add(acceptButton, cc.xy(3, 4));
                        dialog.add(cancelButton, cc.xy(5, 4));
                        // Uses a fixed 750 by 540 size; a null parent in setLocationRelativeTo
                        // centres the dialog on the screen.
                        dialog.setSize(750, 540);
                        dialog.setLocationRelativeTo(null);
                        dialog.setVisible(true);
                    }
                }

            });
            configBuilderLaunchPanel.add(editButton, cc.xy(3, 2));

        }
        return configBuilderLaunchPanel;
    }

    /**
     * Package-private and lazy: a save dialog with the factory's save filters and "mrv" as the
     * default filter key. The selected filter feeds the output format through the picker listener.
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
     * The title comes from the "inputstage.title" message, falling back to "Select input file". A
     * MoleculeViewAccessory bound to the same chooser is attached as its accessory.
     */
    JFileChooser getInputFileChooser() {
        if (inputFileChooser == null) {
            inputFileChooser = new FileSupport.FileChooserBuilder()
                    .setDialogTitle(application.getMessage("inputstage.title", "Select input file"))
                    .addFileFilters(FileFilterFactory.createOpenFileFilters())
                    .build();
            inputFileChooser.setAccessory(new MoleculeViewAccessory(inputFileChooser));
        }
        return inputFileChooser;
    }

}
