/*
 * Builds a modal dialog whose title, layout and returned data depend on an integer mode: 0 import,
 * 1 export, 2 delete, 3 recalculate and 4 table options. A caller fills it with setData, shows it,
 * and then reads getData, which returns a TransferDialogData only after OK was pressed. Components
 * are created lazily by getter methods, and only the ones the mode needs are placed on a GridBag
 * panel. initConnections then registers the dialog itself as listener, so button, table and
 * file-name events re-run textsFilledCheck to enable or disable OK. In recalculate and
 * table-options modes a table change also queries DatabaseProperties through the shared
 * ConnectionHandler.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.file.FileInfo;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * The import/export dialog.
 *
 */
public class TransferDialog extends javax.swing.JDialog implements CaretListener, ChangeListener, ActionListener, ItemListener  {
    
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;
    
    /**
     * Mode chosen at construction, as titled in initialize: 0 import, 1 export, 2 delete, 3
     * recalculate, 4 table options. It decides which components exist, which listeners are added
     * and which TransferDialogData fields getData fills. Any other value gets no title and only
     * the table row plus the OK and Cancel buttons.
     */
    private int type;

    /**
     * Most components below stay null until their getter first runs; the getter then creates them,
     * and later calls return the same instance. Code that reads a field directly, as getData does,
     * relies on the matching getter having run for the current mode.
     */
    private JPanel dialogContentPane = null;
    private JButton cancelButton = null;
    private JButton okButton = null;
    private JComboBox tableComboBox = null;
    private JButton browseButton = null;
    private JTextField fileNameTextField = null;
    private JFileChooser fileChooser = null;
    /** Shows whether the OK button has been pressed or not. */
    boolean isNextPressed = false;
    private WholeNumberField numberOfRecordsField = null;
    private JCheckBox wholeFileCheckBox = null;
    private JCheckBox isHaltAtErrorCheckBox = null;
    private JLabel areDuplicateStructuresAllowed = null;
    private JCheckBox chiralFlagCheckBox = null;
    private JCheckBox allowEmptyStructuresCheckBox = null;
    private JRadioButton dropTableRadioButton = null;
    private JRadioButton deleteRowsRadioButton = null;
    private ButtonGroup deleteButtonGroup = null;
    private JTextField deleteWhereTextField = null;
    private JCheckBox regenerateAllCheckBox = null;
    private JCheckBox regenTableCheckBox = null;
    private JCheckBox regenCTCheckBox = null; 
    private JCheckBox regenMDCheckBox = null;
    private JCheckBox absoluteStereoCheckBox = null;
    private JCheckBox tautomerFilteringCheckBox = null;
    private JCheckBox duplicateFilteringCheckBox = null;
    /**
     * Passed to DatabaseProperties and StandardizationChooser; it is null when the two-argument
     * constructor is used.
     */
    private ConnectionHandler conh = null;
    /**
     * Comes from setData; in mode 4 the check-box listeners and okPressed edit it per table, keyed
     * by currentTableSelection, and getData hands the same object back.
     */
    private TableSettings tableSettings = null;
    /**
     * Only carried through, from setData to getData in mode 4.
     */
    private TableSettings oldTableSettings = null;
    /**
     * Name of the table that mode-4 check-box clicks and the standardization config are written
     * to; tableSelectionChanged updates it only after loading that table's flags into the boxes.
     */
    private String currentTableSelection = null;
    
    /**
     * Exists only in mode 4; created in getDialogContentPane and read again in
     * tableSelectionChanged and okPressed.
     */
    private StandardizationChooser stChooser = null;
    
    /**
     * Maps the format codes returned by FileInfo.getFormat to the specific chooser filters, for
     * example 2 to the sd/sdf filter and 6 to the mrv filter. It is filled when the chooser is
     * first built, and connBrowsePressed uses it to switch to the filter that matches a chosen
     * file.
     */
    private HashMap<Integer, StructureFileFilter> filters = new HashMap<Integer, StructureFileFilter>();
    
    /**
     * initialize builds the whole component tree from type and conh, so both are assigned first;
     * the table combo stays empty until setData adds items.
     */
    public TransferDialog(Frame owner, int type, ConnectionHandler conh) {
        super(owner);
        this.type = type;
        this.conh = conh;
        initialize();
    }

    /**
     * Builds the dialog with no connection handler, so modes 3 and 4 pass null to the database
     * helpers.
     */
    public TransferDialog(Frame owner, int type) {
        this(owner, type, null);
    }

    /**
     * textsFilledCheck runs before the source is dispatched, so every button click first refreshes
     * the OK state. Sources are matched by identity, which works because each getter returns its
     * single cached button.
     */
    public void actionPerformed(ActionEvent e)  {
        textsFilledCheck();
        
        if(e.getSource() == getBrowseButton())
            connBrowsePressed();
        if (e.getSource() == getCancelButton())
            connCancelPressed();
        if (e.getSource() == getOKButton())
            okPressed();
    }

    /**
     * Registered only in modes 0 and 1. The file-name field is disabled, so its text changes
     * through Browse and setData, and this re-checks OK after those changes.
     */
    public void caretUpdate(CaretEvent e) {
        if (e.getSource() == getFileNameTextField())
            connFileTextFieldAction();
    }

    /**
     * Opens an Open dialog in import mode and a Save dialog in every other mode; result 0 is
     * JFileChooser.APPROVE_OPTION. On approval the absolute path goes into the file-name field,
     * and the chooser switches to the filter that matches the path's format. The result is
     * returned, but actionPerformed ignores it.
     */
    private int connBrowsePressed() {
        int connBrowsePressedResult = 0;
        try  {
            connBrowsePressedResult =
                (type == 0) ?
                getFileChooser().showOpenDialog(this) :
                getFileChooser().showSaveDialog(this);
            
            if (connBrowsePressedResult == 0) {
                String fileName =
                    getFileChooser().getSelectedFile().getAbsolutePath();
                
                int format = FileInfo.getFormat(fileName);

                // Export of a name whose format is not recognised (-1) gets an extension appended.
                // Example: "out" chosen under the smi filter becomes "out.smi", while under the
                // all-files filter or a non-structure filter it becomes "out.mrv".
                if (type == 1 && format == -1) {
                    FileFilter sf = fileChooser.getFileFilter();
                    if (sf instanceof StructureFileFilter) {
                        Set<String> extensions =
                            ((StructureFileFilter) sf).getAllExtensions();
                        // The all-files filter is recognised by its description, so its long
                        // extension list is not used; a specific filter contributes the first
                        // extension its set yields.
                        if ((!sf.getDescription().equals("All supported structure files")) && extensions.size() > 0) {
                            fileName = fileName + "." + extensions.iterator().next();
                        } else {
                            fileName += ".mrv";
                        }
                    } else {
                        fileName += ".mrv";
                    }
                    
                    // Recomputed so the filter lookup below sees the appended extension.
                    format = FileInfo.getFormat(fileName);
                }

                getFileNameTextField().setText(fileName);
                
                // Formats with no registered filter, including -1, leave the current filter
                // unchanged.
                if (filters.containsKey(format)) {
                    fileChooser.setFileFilter(filters.get(format));
                }
            }
        } catch(java.lang.Throwable ex)  {
            handleException(ex);
        }

        return connBrowsePressedResult;
    }

    /**
     * Closes without setting isNextPressed, so a later getData returns null.
     */
    private void connCancelPressed()  {
        try {   
            setVisible(false);
            dispose();
        } catch(java.lang.Throwable ex) {
            handleException(ex);
        }
    }

    /**
     * Runs the whole-file handler directly; the handler never reads its event argument, so null is
     * passed.
     */
    private void connEtoC1() {
        try {
            this.wholeFileCheckBox_StateChanged(null);
        } catch(java.lang.Throwable ex) {
            handleException(ex);
        }
    }

    private void connFileTextFieldAction()  {
        try {
            textsFilledCheck();
        } catch(java.lang.Throwable ex) {
            handleException(ex);
        }
    }

    /**
     * In mode 4 the chooser's standardization config is saved for the current table before
     * closing. The dialog is hidden but not disposed: for a modal dialog this ends the blocking
     * show call, and getData can still read the components afterwards.
     */
    private void okPressed() {
        if (stChooser != null) {
            tableSettings.setStandardization(currentTableSelection, stChooser.getConfig());
        }
        
        isNextPressed = true;

        try {
            setVisible(false);
        } catch(java.lang.Throwable ex) {
            handleException(ex);
        }
    }

    /**
     * Reached from itemStateChanged for each combo selection event.
     */
    private void connTableComboBoxAction() {
        try {
            textsFilledCheck();
        } catch(java.lang.Throwable ex) {
            handleException(ex);
        }
    }

    private JButton getBrowseButton() {
        if (browseButton == null) {
            try  {
                browseButton = new JButton();
                browseButton.setName("BrowseButton");
                browseButton.setText("Browse");
            }
            catch (java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        return browseButton;
    }

    private JButton getCancelButton()  {
        if (cancelButton == null)  {
            try  {
                cancelButton = new JButton();
                cancelButton.setName("CancelButton");
                cancelButton.setText("Cancel");
            }
            catch (java.lang.Throwable ex)  {
                handleException(ex);
            }
        }
        return cancelButton;
    }

   private JRadioButton getDropTableRadioButton()  {
        if (dropTableRadioButton == null)  {
            try  {
                dropTableRadioButton = new JRadioButton();
                dropTableRadioButton.setName("DropTableRadioButton");
                dropTableRadioButton.setText("Drop table");
            }
            catch (java.lang.Throwable ex)  {
                handleException(ex);
            }
        }
        
        return dropTableRadioButton;
    }

   private JRadioButton getDeleteRowsRadioButton() {
        if (deleteRowsRadioButton == null) {
            try {
                deleteRowsRadioButton = new JRadioButton();
                deleteRowsRadioButton.setName("DeleteRowsRadioButton");
                deleteRowsRadioButton.setText("Delete rows WHERE");
            }
            catch (java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return deleteRowsRadioButton;
    }

    private ButtonGroup getDeleteButtonGroup() {
        if (deleteButtonGroup == null) {
            try {
                deleteButtonGroup = new ButtonGroup();
            }
            catch (java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return deleteButtonGroup;
    }

   /**
    * The text is passed unchanged to TransferDialogData.deleteWhereString as an SQL condition. A
    * null drop target turns off drag-and-drop into the field.
    */
   private JTextField getDeleteWhereTextField() {
        if (deleteWhereTextField == null) {
            try {
                deleteWhereTextField = new JTextField();
                deleteWhereTextField.setDropTarget(null);
                deleteWhereTextField.setName("DeleteWhereTextField");
                deleteWhereTextField.setToolTipText(
                    "SQL WHERE statement (e.g: \"CD_ID<1000 OR CD_MOLWEIGHT<200\")"
                );
                deleteWhereTextField.setText("");
                deleteWhereTextField.setPreferredSize(new Dimension(300, 20));
            }
            catch (java.lang.Throwable ex) {
                handleException(ex);
            }
        }

        return deleteWhereTextField;
    }

   private JCheckBox getRegenerateAllCheckBox() {
        if (regenerateAllCheckBox == null) {
            try {
                regenerateAllCheckBox = new JCheckBox();
                regenerateAllCheckBox.setName("RegenerateAllCheckBox");
                regenerateAllCheckBox.setText("Recalculate all tables");
            }
            catch (java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return regenerateAllCheckBox;
    }

    /**
     * Unlike the other getters, this creates three new boxes on every call and returns nothing;
     * getDialogContentPane calls it once, in mode 3. The table box starts selected, and
     * enableRegenButtonsCheck later sets the enabled and selected state of the other two.
     */
    private void getRegenerateOptionsCheckBoxes() {
        try {
            regenTableCheckBox = new JCheckBox();
            regenTableCheckBox.setText("JChem table (without Chemical Terms and Molecular Descriptors)");
            regenTableCheckBox.setSelected(true);
            
            regenCTCheckBox = new JCheckBox();
            regenCTCheckBox.setText("Chemical Terms");
            
            regenMDCheckBox = new JCheckBox();
            regenMDCheckBox.setText("Molecular Descriptors");
        } catch (java.lang.Throwable ex) {
            handleException(ex);
        }
    }
    
    /**
     * Returns the data from this dialog. If the dialog ends with "Cancel",
     * then <code>null</code> is returned, otherwise a <code>TransferDialogData</code> 
     * instance is created to hold the parameters of the import/export operation.
     * @return the dialog data or <code>null</code> if the dialog ends with "Cancel"
     */
    public TransferDialogData getData() {
        if (isNextPressed) {
            TransferDialogData tdd = new TransferDialogData(type);
            // Every combo entry is copied back, so the caller can pass the same list into a later
            // setData.
            for (int i=0; i<tableComboBox.getItemCount(); i++) {
                tdd.tables.addElement((String) tableComboBox.getItemAt(i));
            }
            tdd.selectedTable = (String) tableComboBox.getSelectedItem();
            if (type == 1 || type == 0) {
                tdd.fileName = fileNameTextField.getText();
            }
            if (type == 0) {
                // Zero means the whole file; it is chosen when the whole-file box is checked or no
                // file name is set. A typed 0 is raised to 1 so that it cannot be read as whole
                // file. Example: unchecked box with 25 gives 25, and with 0 gives 1.
                if (! wholeFileCheckBox.isSelected() &&
                    ! fileNameTextField.getText().equals("") ) {
                    
                    tdd.numberOfRecords = numberOfRecordsField.getValue();
                    if (tdd.numberOfRecords == 0) {
                        tdd.numberOfRecords = 1;
                    }
                } else {
                    tdd.numberOfRecords = 0;
                }
                
                tdd.isHaltAtError = isHaltAtErrorCheckBox.isSelected();
                tdd.setChiralFlag = chiralFlagCheckBox.isSelected();
                tdd.allowEmptyStructures = allowEmptyStructuresCheckBox.isSelected();
            }
            if (type == 2) {
                tdd.isDrop = dropTableRadioButton.isSelected();
                tdd.deleteWhereString = deleteWhereTextField.getText();
            }
            if(type == 3) {
                tdd.regenerateAll = this.regenerateAllCheckBox.isSelected();
                tdd.regenerationOptions = new HashMap<Integer,Boolean>();
                // Keys 2, 1 and 3 stand for the table, chemical-terms and descriptor boxes. A box
                // counts only if it is both enabled and selected, so options that
                // enableRegenButtonsCheck disabled for the table come back false.
                tdd.regenerationOptions.put(2, regenTableCheckBox.isEnabled() && regenTableCheckBox.isSelected());
                tdd.regenerationOptions.put(1, regenCTCheckBox.isEnabled() && regenCTCheckBox.isSelected());
                tdd.regenerationOptions.put(3, regenMDCheckBox.isEnabled() && regenMDCheckBox.isSelected());
            }
            if(type == 4) {
                // Returns the same TableSettings object that setData supplied, now carrying the
                // listeners' edits.
                tdd.tableSettings =  this.tableSettings;
                tdd.oldTableSettings =  this.oldTableSettings;
            }
            return tdd;
        } else {
            return null;
        }
    }

    /**
     * Returns a pre-initialized file chooser.
     * @return a pre-initialized file chooser
     */
    private JFileChooser getFileChooser() {
        return getFileChooser(null);
    }
    

    /**
     * The chooser, its filters and the filters map are built only on the first call. Each specific
     * filter after the sd/sdf one is tested with the given file, and def moves to every filter
     * whose accept returns true. Example: for "a.mol" only the mol filter should match, so it
     * becomes the selected filter; with no match the all-files filter stays selected.
     */
    private JFileChooser getFileChooser(String fileName) {
        if(fileChooser == null)  {
            try  {
                fileChooser = new JFileChooser();
                File file = null;
                if (fileName != null) {
                    file = new File(fileName);
                }
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setName("FileChooser");
                StructureFileFilter filter = new StructureFileFilter(
                    new String[] {"sd", "sdf", "smi", "sma", "cxsmiles", "cxsmarts", "mol", 
                        "mol2", "inchi", "rd", "rdf", "rxn", "mrv"},
                    "All supported structure files");
                filter.setExtensionListInDescription(false);
                fileChooser.addChoosableFileFilter(filter);
                
                //the default is the last filter that accepts the fileName
                StructureFileFilter def = filter;

                filter = new StructureFileFilter(new String[] {"sd", "sdf"}, "MDL SDfiles");
                filters.put(2, filter);
                fileChooser.addChoosableFileFilter(filter);

                filter = new StructureFileFilter("smi", "Daylight SMILES files");
                filters.put(3, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("sma", "Daylight SMARTS files");
                filters.put(11, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("cxsmiles", "BeldeTia CXSMILES files");
                filters.put(12, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("cxsmarts", "BeldeTia CXSMARTS files");
                filters.put(13, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("mol", "MDL Molfiles");
                filters.put(1, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("mol2", "Tripos Mol2 files");
                filters.put(8, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("inchi", "IUPAC InChI files");
                filters.put(9, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter(new String[] {"rdf", "rd"}, "MDL RDfiles");
                filters.put(5, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
                filters.put(7, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                filter = new StructureFileFilter("mrv", "Marvin document");
                filters.put(6, filter);
                fileChooser.addChoosableFileFilter(filter);
                if (filter.accept(file)) {
                    def = filter;
                }

                fileChooser.setFileFilter(def);
                
                // Mode 0 gets the import title and every other mode the export one.
                if (type == 0) {
                    fileChooser.setDialogTitle("Choose File to Import");
                } else {
                    fileChooser.setDialogTitle("Choose File to Export");
                }
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        // Runs on every call, so a later non-empty name still becomes the selected file even
        // though the filter setup above is skipped.
        if (fileName != null && ! fileName.equals("")) {
            File file = new File(fileName);
            fileChooser.setSelectedFile(file);
        }
        return fileChooser;
    }

    /**
     * Disabled, so the path can only come from Browse or setData; the tooltip wording follows the
     * mode.
     */
    private JTextField getFileNameTextField() {
        if (fileNameTextField == null) {
            try {
                fileNameTextField = new JTextField();
                fileNameTextField.setDropTarget(null);
                fileNameTextField.setName("FileNameTextField");
                fileNameTextField.setToolTipText(
                    "Path of " +
                    ((type == 0) ? "input" : "output") +
                    " file"
                );
                fileNameTextField.setText("");
                fileNameTextField.setPreferredSize(new Dimension(300, 20));
                
                fileNameTextField.setEnabled(false);
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }

        return fileNameTextField;
    }

    /**
     * GridBagLayout.setConstraints stores a copy of c, which is why callers can change gridwidth
     * or insets between additions without affecting components already added.
     */
    private void addToGrid(JPanel pane, Component comp, GridBagLayout g, GridBagConstraints c) {
        g.setConstraints(comp, c);
        pane.add(comp);
    }

    private JCheckBox getAbsoluteStereoCheckBox() {
        if (absoluteStereoCheckBox == null) {
            absoluteStereoCheckBox = new JCheckBox("Assume absolute stereo flag");
        }
        
        // Clicks copy the box state into tableSettings for currentTableSelection.
        // tableSelectionChanged loads values with setSelected, which fires no action event, so
        // loading does not write back.
        absoluteStereoCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tableSettings.setAbsoluteStereoFlag(
                        currentTableSelection,
                        absoluteStereoCheckBox.isSelected());
            }
        });
        
        return absoluteStereoCheckBox;
    }
    
    private JCheckBox getTautomerFilteringCheckBox() {
        if (tautomerFilteringCheckBox == null) {
            tautomerFilteringCheckBox = new JCheckBox("Duplicate search uses tautomers");
            // Same write-on-click pattern as the stereo box, targeting the tautomer duplicate
            // setting of the current table.
            tautomerFilteringCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tableSettings.setTautomerDuplicateFiltering(currentTableSelection, tautomerFilteringCheckBox.isSelected());
                }
            });
        }
        
        return tautomerFilteringCheckBox;
    }

    private JCheckBox getDuplicateFilteringCheckBox() {
        if (duplicateFilteringCheckBox == null) {
            duplicateFilteringCheckBox = new JCheckBox("Filter out duplicate structures");
            // Writes the duplicate-filtering flag of the current table on each click.
            duplicateFilteringCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tableSettings.setDuplicateFiltering(currentTableSelection, duplicateFilteringCheckBox.isSelected());
                }
            });
        }
        
        return duplicateFilteringCheckBox;
    }

    /**
     * Returns the pre-initialized content pane.
     * @return the pre-initialized content pane
     */
    private JPanel getDialogContentPane()  {
        if(dialogContentPane == null) {
            try {
                dialogContentPane = new JPanel();
                dialogContentPane.setName("JDialogContentPane");
                dialogContentPane.setLayout(new BorderLayout(10,10));
                
                JPanel textPane = new JPanel();
                GridBagLayout g = new GridBagLayout();
                textPane.setLayout(g);
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(5, 5, 5, 5);
                
                // Row one has the label in one cell, the combo across three, and a rigid area with
                // REMAINDER to close the row. gridwidth is left at REMAINDER, so each component
                // that follows in modes 3 and 4 takes a full row.
                c.gridwidth = 1;
                addToGrid(textPane, new JLabel("Database table: "), g, c);
                c.gridwidth = 3;
                addToGrid(textPane, getTableComboBox(), g, c);
                c.gridwidth = GridBagConstraints.REMAINDER;
                addToGrid(textPane, Box.createRigidArea(new Dimension(10, 10)), g, c);

                if (type == 4) {
                    // Runs from the constructor, before setData, so the combo is still empty and
                    // the chooser starts with a null table name; tableSelectionChanged supplies
                    // the real name and category later.
                    stChooser = new StandardizationChooser(this, conh, (String) getTableComboBox().getSelectedItem());
                    
                    addToGrid(textPane, getAbsoluteStereoCheckBox(), g, c);
                    addToGrid(textPane, getDuplicateFilteringCheckBox(), g, c);
                    addToGrid(textPane, getTautomerFilteringCheckBox(), g, c);
                    addToGrid(textPane, stChooser.getPanel(), g, c);
                }

                if(type == 3) {
                    getRegenerateAllCheckBox();
                    addToGrid(textPane, this.regenerateAllCheckBox, g, c);
                    
                    JLabel regenMode = new JLabel("Recalculation Options:");
                    addToGrid(textPane, regenMode, g, c);
                    getRegenerateOptionsCheckBoxes();
                    // Tighter vertical insets for the three option boxes; they stay in effect
                    // because nothing else is added to this panel in mode 3.
                    c.insets = new Insets(0, 5, 0, 5);
                    addToGrid(textPane, regenTableCheckBox, g, c);
                    addToGrid(textPane, regenCTCheckBox, g, c);
                    addToGrid(textPane, regenMDCheckBox, g, c);
                    
                    // Checking the recalculate-all box disables the table combo, recomputes which
                    // option boxes apply, and re-checks OK, which then enables OK whatever table
                    // is selected. An SQLException from the database lookup is printed, and the OK
                    // check still runs.
                    ActionListener listener = new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            tableComboBox.setEnabled(! regenerateAllCheckBox.isSelected());
                            try {
                                enableRegenButtonsCheck();
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                            }
                            textsFilledCheck();
                        }
                    };

                    this.regenerateAllCheckBox.addActionListener(listener);
                }

                if (type == 2) {
                    getDropTableRadioButton();
                    getDeleteRowsRadioButton();
                    getDeleteButtonGroup();
                    getDeleteWhereTextField();

                    // The group makes the two radios exclusive; delete-rows starts selected, which
                    // matches the WHERE field's initial enabled state.
                    deleteButtonGroup.add(deleteRowsRadioButton);
                    deleteButtonGroup.add(dropTableRadioButton);

                    deleteRowsRadioButton.setSelected(true);

                    ActionListener listener = new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            // The WHERE field is editable and white only while delete-rows is
                            // selected; choosing drop table disables it and greys it.
                            deleteWhereTextField.setEnabled(deleteRowsRadioButton.isSelected());

                            if (deleteRowsRadioButton.isSelected()) {
                                deleteWhereTextField.setBackground(java.awt.Color.white);
                            } else {
                                deleteWhereTextField.setBackground(java.awt.Color.lightGray);
                            }
                        }
                    };

                    deleteRowsRadioButton.addActionListener(listener);
                    dropTableRadioButton.addActionListener(listener);

                    // The delete-rows radio takes one cell, the WHERE field ends that row, and the
                    // drop-table radio fills the next row on its own.
                    c.gridwidth = 1;

                    addToGrid(textPane, deleteRowsRadioButton, g, c);

                    c.gridwidth = GridBagConstraints.REMAINDER;
                    
                    addToGrid(textPane, deleteWhereTextField, g, c);
                    addToGrid(textPane, dropTableRadioButton, g, c);

                }
                
                // The file row mirrors the table row: label in one cell, path field across three,
                // and Browse closing the row.
                if (type == 0 || type == 1) {
                    c.gridwidth = 1;
                    addToGrid(textPane, new JLabel(((type == 0) ? "Input" : "Output") + " file: "), g, c);
                    c.gridwidth = 3;
                    addToGrid(textPane, getFileNameTextField(), g, c);
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    addToGrid(textPane, getBrowseButton(), g, c);
                }
                
                // Import options: the records panel takes a full row, then check boxes go in pairs
                // two cells wide, and an empty label with REMAINDER closes each pair's row.
                if (type == 0) {
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    addToGrid(textPane, getLinesToCheckPanel(), g, c);

                    c.gridwidth = 2;

                    addToGrid(textPane, getHaltAtErrorCheckBox(), g, c);
                    addToGrid(textPane, getAreDuplicateStructuresAllowedInfo(), g, c);

                    c.gridwidth = GridBagConstraints.REMAINDER;
                    
                    addToGrid(textPane, new JLabel(""), g, c);

                    c.gridwidth = 2;

                    addToGrid(textPane, getChiralFlagCheckBox(), g, c);
                    addToGrid(textPane, getAllowEmptyStructuresCheckBox(), g, c);
                    
                    c.gridwidth = GridBagConstraints.REMAINDER;
                    
                    addToGrid(textPane, new JLabel(""), g, c);
                }
                
                // Horizontal glue pushes OK and Cancel to the right edge, with 10 pixels between
                // them.
                JPanel buttonPane = new JPanel();
                buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
                buttonPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
                buttonPane.add(Box.createHorizontalGlue());
                buttonPane.add(getOKButton());
                buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
                buttonPane.add(getCancelButton());

                // Rigid areas pad the north, east and west edges by 10 pixels; the south edge is
                // covered by the button pane's own empty border.
                dialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.NORTH);
                dialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.EAST);
                dialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.WEST);
                dialogContentPane.add(textPane, java.awt.BorderLayout.CENTER);
                dialogContentPane.add(buttonPane, java.awt.BorderLayout.SOUTH);
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return dialogContentPane;
    }

    /**
     * A new panel on each call, with its own GridBag: the whole-file box spans two columns on row
     * 0, and the label and number field share row 1. Setting weightx to 0 for the field gives the
     * extra width to the label column.
     */
    private JPanel getLinesToCheckPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new BevelBorder(BevelBorder.RAISED));
        GridBagLayout g = new GridBagLayout();
        panel.setLayout(g);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        
        panel.add(getWholeFileCheckBox(), c);
        
        c.gridy++;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel("Number of records to check: "), c);
        c.gridx++;
        c.weightx = 0;
        panel.add(getNumberOfRecordsField(), c);
        
        return panel;
    }

    /** Returns the pre-initialized OK button. */
    private JButton getOKButton()  {
        if (okButton == null)  {
            try  {
                okButton = new JButton();
                okButton.setName("OKButton");
                okButton.setText("Ok");
                okButton.setEnabled(false);
            }
            catch(java.lang.Throwable ex)  {
                handleException(ex);
            }
        }
        
        return okButton;
    }

    /**
     * Starts disabled because the whole-file box starts checked; wholeFileCheckBox_StateChanged
     * turns it on only while that box is unchecked.
     */
    private WholeNumberField getNumberOfRecordsField() {
        if (numberOfRecordsField == null) {
            try {
                numberOfRecordsField = new WholeNumberField();
                numberOfRecordsField.setDropTarget(null);
                numberOfRecordsField.setName("NumberOfRecordsField");
                numberOfRecordsField.setToolTipText(
                    "Number of records to check for type and field names in file"
                );
                numberOfRecordsField.setPreferredSize(new Dimension(50, 20));
                
                numberOfRecordsField.setEnabled(false);
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return numberOfRecordsField;
    }

    /** Returns the pre-initialized table combo box. */
    private JComboBox getTableComboBox()  {
        if(tableComboBox == null)  {
            try {
                tableComboBox = new JComboBox();
                tableComboBox.setName("TableComboBox");
                String toolTip = "Table name";
                if (type == 0) {
                    toolTip = "Name of table where the file will be imported into";
                } else if (type == 1) {
                    toolTip = "Name of table to export from";
                } else if (type == 3) {
                    toolTip = "Name of table to recalculate";
                }
                tableComboBox.setToolTipText(toolTip);
                tableComboBox.setPreferredSize(new Dimension(200, 25));
                tableComboBox.setEditable(false);

                // Fires on selection changes, including those made through setSelectedItem in
                // setData, so tableSettings must already be set in mode 4 when items are loaded.
                tableComboBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        tableSelectionChanged();
                    }});
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return tableComboBox;
    }

    private JCheckBox getWholeFileCheckBox() {
        if (wholeFileCheckBox == null) {
            try {
                wholeFileCheckBox = new JCheckBox();
                wholeFileCheckBox.setName("WholeFileCheckBox");
                // Checked corresponds to numberOfRecords 0 in TransferDialogData, in both getData
                // and setData.
                wholeFileCheckBox.setSelected(true);
                wholeFileCheckBox.setText("Check whole file for field names in selected file");
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return wholeFileCheckBox;
    }

    private JCheckBox getHaltAtErrorCheckBox() {
        if (isHaltAtErrorCheckBox == null) {
            try {
                isHaltAtErrorCheckBox = new JCheckBox();
                isHaltAtErrorCheckBox.setName("IsHaltAtErrorCheckBox");
                isHaltAtErrorCheckBox.setSelected(true);
                isHaltAtErrorCheckBox.setText("Halt if an error occurs");
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return isHaltAtErrorCheckBox;
    }

    /**
     * Unlike the cached getters, this creates a new label on every call.
     */
    private JLabel getAreDuplicateStructuresAllowedInfo() {
        try {
            areDuplicateStructuresAllowed = new JLabel();
            areDuplicateStructuresAllowed.setText("Duplicate filtering has been a table option since version 5.4.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return areDuplicateStructuresAllowed;
    }

    private JCheckBox getChiralFlagCheckBox() {
        if (chiralFlagCheckBox == null) {
            try {
                chiralFlagCheckBox = new JCheckBox();
                chiralFlagCheckBox.setName("ChiralFlagCheckBox");
                chiralFlagCheckBox.setSelected(false);
                chiralFlagCheckBox.setText("Set chiral flag for MDL formats");
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return chiralFlagCheckBox;
    }

    private JCheckBox getAllowEmptyStructuresCheckBox() {
        if (allowEmptyStructuresCheckBox == null) {
            try {
                allowEmptyStructuresCheckBox = new JCheckBox();
                allowEmptyStructuresCheckBox.setName("AllowEmptyStructuresCheckBox");
                allowEmptyStructuresCheckBox.setSelected(true);
                allowEmptyStructuresCheckBox.setText("Allow empty structures");
            }
            catch(java.lang.Throwable ex) {
                handleException(ex);
            }
        }
        
        return allowEmptyStructuresCheckBox;
    }

    /**
     * Has an empty body, so every Throwable routed here from the catch blocks gives no output, and
     * execution continues after the catch.
     */
    private void handleException(java.lang.Throwable exception) {}

    /**
     * Must run after the content pane exists, because it attaches to the cached components. The
     * combo also has its own action listener from getTableComboBox, so one selection reaches both
     * tableSelectionChanged and textsFilledCheck.
     */
    private void initConnections() {
        /* Add listeners */
        getBrowseButton().addActionListener(this);
        getCancelButton().addActionListener(this);
        getOKButton().addActionListener(this);
        getTableComboBox().addItemListener(this);
        
        if (type == 0 || type == 1) {
            getFileNameTextField().addCaretListener(this);
        }
        if (type == 0) {
            getWholeFileCheckBox().addChangeListener(this);
        }
    }

    /**
     * Initializes the dialog and its components.
     */
    private void initialize()  {
        // The title follows the mode; the content pane is built and wired before pack, and
        // resizing is disabled only after pack has sized the dialog.
        switch (type) {
        case 0:
            this.setTitle("Import");
            break;
        case 1:
            this.setTitle("Export");
            break;
        case 2:
            this.setTitle("Delete");
            break;
        case 3:
            this.setTitle("Recalculate");
            break;
        case 4:
            this.setTitle("Table Options");
            break;
        default:
            break;
        }
        this.setName("TransferDialog");
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setModal(true);
        this.setResizable(true);
        JPanel dialogContentPane = getDialogContentPane();
        this.setContentPane(dialogContentPane);
        initConnections();
        pack();
        this.setResizable(false);
        isNextPressed = false;
    }

    /**
     * A JComboBox sends both a deselect and a select item event for one change, so the OK check
     * can run twice; it only recomputes state, so repeating it is harmless.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == getTableComboBox()) {
            connTableComboBoxAction();
        }
    }
    
    private void tableSelectionChanged() {
        try {
            // For table options, loads the stored flags of the new table into the check boxes
            // before recording it as current, so their listeners write to the right table. A query
            // structure table maps to the query category and a reaction table to reaction; anything
            // else is molecule.
            if (4 == type) {
                String tableName = (String) tableComboBox.getSelectedItem();
                absoluteStereoCheckBox.setSelected(tableSettings.getAbsoluteStereoFlag(tableName));
                tautomerFilteringCheckBox.setSelected(tableSettings.getTautomerDuplicateFiltering(tableName));
                duplicateFilteringCheckBox.setSelected(tableSettings.getDuplicateFiltering(tableName));
                
                currentTableSelection = tableName;
                
                int tableType = new DatabaseProperties(conh, false).getTableType(tableName);
                
                String category = "molecule";
                
                if (tableType == TableTypeConstants.TABLE_TYPE_QUERY_STRUCTURES) {
                    category = "query";
                } else if (tableType == TableTypeConstants.TABLE_TYPE_REACTIONS) {
                    category = "reaction";
                }

                stChooser.setTableName(tableName);
                stChooser.setCategory(category);
            } else if (3 == type) { 
                enableRegenButtonsCheck();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the dialog data from the passed object.
     * @param tdd the dialog data object
     */
    public void setData(TransferDialogData tdd) {
        Enumeration<String> e = tdd.tables.elements();
        // Settings are stored before any items are added, because adding and selecting items runs
        // tableSelectionChanged, which reads tableSettings in mode 4.
        tableSettings = tdd.tableSettings;
        oldTableSettings = tdd.oldTableSettings; 
        if((type == 4 || type == 3) && tdd.selectedTable == null) {
            // Modes 3 and 4 need a real table, so a missing selection defaults to the first table;
            // with an empty list, Vector.firstElement throws NoSuchElementException.
            tdd.selectedTable = tdd.tables.firstElement();
        }
        while (e.hasMoreElements()) {
            getTableComboBox().addItem(e.nextElement());
        }
        // Fires the combo's action listener, so in modes 3 and 4 the per-table state is loaded for
        // this table.
        getTableComboBox().setSelectedItem(tdd.selectedTable);
        
        if (type == 0 || type == 1) {
            getFileNameTextField().setText(tdd.fileName);
            // On first use this builds the chooser with its default filter picked from this file
            // name, and selects the file.
            getFileChooser(tdd.fileName);
        }
        
        if (type == 0) {
            // A stored count of 0 checks the whole-file box; the change listener from
            // initConnections then disables the number field.
            getWholeFileCheckBox().setSelected(tdd.numberOfRecords == 0);
            getNumberOfRecordsField().setValue(tdd.numberOfRecords);
            getHaltAtErrorCheckBox().setSelected(tdd.isHaltAtError);
            getChiralFlagCheckBox().setSelected(tdd.setChiralFlag);
            getAllowEmptyStructuresCheckBox().setSelected(tdd.allowEmptyStructures);
        }
        textsFilledCheck();
        // Cleared last so that a reused dialog returns null again unless OK is pressed after this
        // setData.
        isNextPressed = false;
    }

    /**
     * Buttons send change events for rollover and press as well as selection; the handler only
     * recomputes the number field's enabled state, so extra events change nothing.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == getWholeFileCheckBox()) {
            connEtoC1();
        }
    }

    /**
     * Needs the mode-3 boxes, which exist only when type is 3. With recalculate-all selected,
     * database-wide checks decide the descriptor and chemical-terms boxes; otherwise they depend
     * on whether the selected table has any such columns. Each box is enabled and checked
     * together. Example: a table with zero chemical-terms columns gets that box disabled and
     * unchecked, and getData then stores false under key 1. SQLException propagates to the caller.
     */
    public void enableRegenButtonsCheck() throws SQLException{
        
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        
        if (regenerateAllCheckBox.isSelected()) {
            boolean isMD = dbProps.isMolecularDescriptorDefined();
            boolean isCT = dbProps.isChemTermColumnDefined();
            regenMDCheckBox.setEnabled(isMD);
            regenMDCheckBox.setSelected(isMD);
            regenCTCheckBox.setEnabled(isCT);
            regenCTCheckBox.setSelected(isCT);
        } else {
            String tableName = (String) tableComboBox.getSelectedItem();
            boolean isMD = dbProps.getMolecularDescriptors(tableName).length > 0;
            boolean isCT = dbProps.getChemTermColumns(tableName).length > 0;
            regenMDCheckBox.setEnabled(isMD);
            regenMDCheckBox.setSelected(isMD);
            regenCTCheckBox.setEnabled(isCT);
            regenCTCheckBox.setSelected(isCT);
        }
    }
    
    /**
     * checks status of textfields and enables/disabled ok button
     */
    public void textsFilledCheck() {
        String s1;
        boolean enabled = false;

        // Import, export and unknown modes need both a table and a file name. Delete, recalculate
        // and options need only a table, and in recalculate mode a checked all-tables box enables
        // OK on its own; that box is non-null only in mode 3.
        if (type != 2 && type != 3 && type != 4) {
            s1 = (String) getTableComboBox().getSelectedItem();
            String s2 = getFileNameTextField().getText();
            
            enabled = (s1 != null) && !s1.equals("") && (s2 != null) && !s2.equals("");
        } else {
        s1 = (String) getTableComboBox().getSelectedItem();
        enabled = (s1 != null) && !s1.equals("");
        if ( regenerateAllCheckBox != null && regenerateAllCheckBox.isSelected())
            enabled = true;
        }
        getOKButton().setEnabled(enabled);
    }

    /**
     * The event argument is never read; the number field is editable only while whole-file
     * checking is off.
     */
    public void wholeFileCheckBox_StateChanged(javax.swing.event.ChangeEvent stateChangeEvent) {
        getNumberOfRecordsField().setEnabled(!getWholeFileCheckBox().isSelected());
    }
}
