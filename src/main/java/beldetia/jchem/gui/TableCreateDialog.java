/*
 * Shows a modal form that collects the settings for a new structure table and hands them back as a
 * StructureTableOptions. The settings are the table name, fingerprint sizing, several flags, a
 * standardization configuration, an optional structural-key file and one table type. Choosing a
 * table-type radio button rebuilds the fingerprint-length choices and their defaults, turns the
 * tautomer duplicate check on or off, and switches the standardization category. OK, Cancel and
 * closing the window all record a return status and dispose the dialog. The caller then reads
 * getData, which yields null unless OK was pressed.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.sss.screen.StrucFPConfig;
import beldetia.util.ConnectionHandler;

import java.awt.GridBagConstraints;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * Raw JComboBox use produces the unchecked warnings, and the int-to-Integer conversions produce
 * the boxing ones.
 */
@SuppressWarnings({"nls", "unchecked", "boxing"})
public class TableCreateDialog extends javax.swing.JDialog implements TableTypeConstants {

    private static final long serialVersionUID = 1L;

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;
    
    // These three arrays are indexed by table type (0 to 4). A fingerprint length is a unit count
    // times the multiplier, so type 1 offers 2..16 units times 16, which gives 32..256 ints, and
    // type 3 offers 64..512 ints.
    public static int[] FP_MIN_UNITS = {8, 2, 8, 8, 8};
    public static int[] FP_MAX_UNITS = {64, 16, 64, 64, 64};
    public static int[] FP_UNIT_MULIPLIER = {1, 16, 1, 8, 1};
    
    // The field is static, so each constructor call overwrites it and every instance sees the
    // handler passed in most recently.
    private static ConnectionHandler conh = null;    
    
    /** Stores structral fingerprints selected by the user. */
    private StrucFPConfig structuralKeyConfig = null;
    
    // Returns -1 when no connection handler was supplied; otherwise the DBMS type comes from
    // DatabaseOptions.
    private int getDBMS() {
    	if (conh != null) {
    		return DatabaseOptions.getDBMSType(conh);
    	}
    	return -1;
    }
    
    // conh must be assigned before initComponents, because building the table-type buttons queries
    // the DBMS type.
    public TableCreateDialog(java.awt.Frame parent, boolean modal, ConnectionHandler connHandler) {
        super(parent, modal);
        conh = connHandler;
        initComponents();
        
        setTitle("Create a Table");
        // pack runs after every component exists, so the fixed, non-resizable size fits the whole
        // form.
        pack();
        setResizable(false);
    }
        
    // Stays RET_CANCEL unless OK closed the dialog.
    public int getReturnStatus() {
        return returnStatus;
    }
        
    // One listener is shared by every table-type button, so it scans for the selected button
    // rather than using the event source. As a field initializer it is created before the
    // constructor body runs, so it already exists when initComponents attaches it.
    private ActionListener tableModeListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {         
                // find selected table mode
                for (int x = 0; x < tableModeButtons.length; x++) {
                    if (tableModeButtons[x].isSelected()) {
                        // tableType is the button's index in the type arrays. It drives the
                        // fingerprint defaults, the tautomer checkbox state and the
                        // standardization category, in that order.
                        int type = tableModeButtons[x].tableType;
                        // set core fingerprint defaults
                        setFingerprintsForTableMode(type);

                        // enable or disable tautomer duplicate check depending on table type
                        tautomerDuplicateCheckDisabler(type);
                        
                        // Set standardization defaults depending on table type
                        setStandardizationCategory(type);
                        break;
                    }
                }
        }

    };
    
    // after table type selection we have to set Standardization
    // default level category in order to display proper methods
    void setStandardizationCategory(int tableType) {
        // Every table type other than query structures and reactions uses the molecule category.
        String category = "molecule";
        // Only query-structure and reaction tables switch the chooser away from the molecule
        // category.
        if (tableType == TABLE_TYPE_QUERY_STRUCTURES) {
            category = "query";
        } else if (tableType == TABLE_TYPE_REACTIONS) {
            category = "reaction";
        }
        stChooser.setCategory(category);
    }

    // disable tautomer duplicate check for query structure and Markush library tables
    void tautomerDuplicateCheckDisabler(int tableType) {
        // The box is both disabled and cleared, so a hidden true value cannot reach getData. For
        // the other types the box is only re-enabled and keeps whatever the user last chose.
        if (tableType == TABLE_TYPE_QUERY_STRUCTURES || tableType == TABLE_TYPE_MARKUSH_LIBRARIES) {
            tautomerDuplicateCheckCheckBox.setEnabled(false);
            tautomerDuplicateCheckCheckBox.setSelected(false);
        } else {
            tautomerDuplicateCheckCheckBox.setEnabled(true);
        }
    }
    
    // Inverse of indexToIntCount. For type 1, 64 ints gives 64/16 - 2 = 2. Integer division rounds
    // down, so a count that is not a multiple of the multiplier maps to the index below it.
    public static int intCountToIndex(int mode, int intCount) {
        int minUnits = FP_MIN_UNITS[mode];
        int multiplier = FP_UNIT_MULIPLIER[mode];
        
        return intCount / multiplier - minUnits;
    }

    // Maps a combo index back to an int count. For type 3, index 0 gives (0+8)*8 = 64 and index 56
    // gives 512.
    public static int indexToIntCount(int mode, int index) {
        int minUnits = FP_MIN_UNITS[mode];
        int multiplier = FP_UNIT_MULIPLIER[mode];
        
        return (index + minUnits) * multiplier;
    }
    
    // The items are cleared first so that switching types does not append to the previous list.
    // Type 0 yields 57 items (8 to 64).
    private void setFingerprintsForTableMode(int mode) {
        // clear combo
        numberOfIntsComboBox.removeAllItems();

        // create fingerprint length options
        int minUnits = FP_MIN_UNITS[mode];
        int maxUnits = FP_MAX_UNITS[mode];
        int multiplier = FP_UNIT_MULIPLIER[mode];
        for (int i = minUnits; i <= maxUnits; i++) {
            // The combo shows int counts as text, but getData maps the selected index back through
            // indexToIntCount instead of parsing this text.
            numberOfIntsComboBox.addItem(Integer.valueOf(i*multiplier).toString());
        }

        // set defaults for selection
        numberOfIntsComboBox.setSelectedIndex(intCountToIndex(mode, UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[mode]));
        // The edge and one-bit combos hold the values 1..19 at indexes 0..18, hence the minus one.
        numberOfEdgesComboBox.setSelectedIndex(UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[mode] - 1);
        numberOfOnesComboBox.setSelectedIndex(UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[mode] - 1);        
    }
    
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        // Closing the window by its frame counts as Cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });

        // The 20-pixel gaps are spacing between the BorderLayout regions that hold components.
        getContentPane().setLayout(new java.awt.BorderLayout(20, 20));

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 5));

        okButton = new javax.swing.JButton();
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed();
            }
        });

        buttonPanel.add(okButton);

        cancelButton = new javax.swing.JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        jPanel1 = new JPanel();
        jPanel1.setLayout(new java.awt.GridBagLayout());

        // These constraints are reused for the name field below, which keeps gridwidth 1 so the
        // field sits beside its label on the same row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        jLabel2 = new javax.swing.JLabel();
        jLabel2.setText("Name of new table: ");
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel1.add(jLabel2, gridBagConstraints);

        tableNameTextField = new javax.swing.JTextField();
        // Clearing the drop target means the name field accepts no drag-and-drop input.
        tableNameTextField.setDropTarget(null);
        tableNameTextField.setPreferredSize(new java.awt.Dimension(200, 20));
        tableNameTextField.setToolTipText("Name of table to be created");
        tableNameTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tableNameTextFieldActionPerformed();
            }
        });

        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(tableNameTextField, gridBagConstraints);

        JSeparator sep = new JSeparator();
        sep.setMinimumSize(new java.awt.Dimension(1, 1));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 5, 0);
        // Pins the first separator to row 2. The rows after it follow from the REMAINDER
        // gridwidths.
        gridBagConstraints.gridy = 2;
        jPanel1.add(sep, gridBagConstraints);

        jLabel5 = new javax.swing.JLabel();
        jLabel5.setText("Expert features");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel5, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // This 40-pixel strut fills column 0, so the expert controls indent into column 1.
        jPanel1.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gridBagConstraints);

        jLabel7 = new javax.swing.JLabel();
        jLabel7.setText("Fingerprint length: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel7, gridBagConstraints);

        numberOfIntsComboBox = new javax.swing.JComboBox();
        numberOfIntsComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfIntsComboBox.setName("Length of fingerprint in INTEGER units");
        numberOfIntsComboBox.setToolTipText("Length of fingerprints in INTEGER size units");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(numberOfIntsComboBox, gridBagConstraints);

        jLabel3 = new javax.swing.JLabel();
        // The combo counts ints, and each int is four bytes.
        jLabel3.setText(" X 4 bytes");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel3, gridBagConstraints);

        jLabel4 = new javax.swing.JLabel();
        jLabel4.setText("Bits to be set for patterns: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        // gridx 1 lines this label up under the indented column that starts after the strut.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel1.add(jLabel4, gridBagConstraints);

        numberOfOnesComboBox = new javax.swing.JComboBox();
        numberOfOnesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfOnesComboBox.setToolTipText("Number of bits set to 1 in the fingerprint of patterns");
        // Values 1..19 give the value-equals-index-plus-one layout that
        // setFingerprintsForTableMode and getData depend on.
        for(int i = 1; i < 20; i++) {
            numberOfOnesComboBox.addItem(Integer.valueOf(i).toString());
        }
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(numberOfOnesComboBox, gridBagConstraints);

        jLabel1 = new javax.swing.JLabel();
        jLabel1.setText("Maximum pattern length: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel1, gridBagConstraints);

        numberOfEdgesComboBox = new javax.swing.JComboBox();
        numberOfEdgesComboBox.setPreferredSize(new java.awt.Dimension(60, 20));
        numberOfEdgesComboBox.setToolTipText("Size of the longest patterns used for the creation of fingerprints");
        for(int i = 1; i < 20; i++) {
            numberOfEdgesComboBox.addItem(Integer.valueOf(i).toString());
        }
        gridBagConstraints = new java.awt.GridBagConstraints();
        jPanel1.add(numberOfEdgesComboBox, gridBagConstraints);

        jLabel6 = new javax.swing.JLabel();
        jLabel6.setText(" bonds");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        jPanel1.add(jLabel6, gridBagConstraints);

        absoluteStereoCheckBox = new javax.swing.JCheckBox("Assume absolute stereo flag", true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        jPanel1.add(absoluteStereoCheckBox, gridBagConstraints);

        structuralKeysCheckBox = new javax.swing.JCheckBox("Structural keys", false);
        // Any exception from the key-file step is printed here and does not propagate further.
        structuralKeysCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                try {
                    structuralFingerprintCheckBoxActionPerformed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        jPanel1.add(structuralKeysCheckBox, gridBagConstraints);

        duplicateFilteringCheckBox = new javax.swing.JCheckBox("Filter out duplicate structures", false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        jPanel1.add(duplicateFilteringCheckBox, gridBagConstraints);
       
        tautomerDuplicateCheckCheckBox = new javax.swing.JCheckBox("Duplicate search uses tautomers", false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        jPanel1.add(tautomerDuplicateCheckCheckBox, gridBagConstraints);

        // These constraints are carried over from the tautomer checkbox. Row 11 with gridx 0 and
        // width 4 centres the standardization panel across the whole form.
        gridBagConstraints.gridy = 11;        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        
        // The chooser receives this dialog, and setStandardizationCategory later retargets it by
        // table type.
        stChooser = new StandardizationChooser(this);        
        jPanel1.add(stChooser.getPanel(), gridBagConstraints);

        // ----- table modes -----
        
        gridBagConstraints.gridy++;        
        // gridy was advanced to row 12, so the second separator falls below the standardization
        // panel.
        gridBagConstraints.gridx = 0;
        
        sep = new JSeparator();
        sep.setMinimumSize(new java.awt.Dimension(1, 1));
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 5, 0);
        jPanel1.add(sep, gridBagConstraints);

        jLabel8 = new javax.swing.JLabel();
        jLabel8.setText("Table type");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel8, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        jPanel1.add(Box.createRigidArea(new java.awt.Dimension(40, 0)), gridBagConstraints);
        
        // Each button's index is its table type, and that index is also used with the FP arrays
        // and the UpdateHandler defaults.
        int tableTypeCount = UpdateHandler.TABLE_TYPE_NAMES.length;
        tableModeButtons = new TableModeRadioButton[tableTypeCount];
        ButtonGroup tableModeButtonGroup = new ButtonGroup();
        
        for (int x = 0; x < tableTypeCount; x++) {
            tableModeButtons[x] = new TableModeRadioButton(UpdateHandler.TABLE_TYPE_NAMES[x], x);
            // Markush libraries not allowed on MS Access
        	if (getDBMS() == DatabaseOptions.ACCESS && TABLE_TYPE_NAMES[x].equals("Markush libraries")) {
        		// A disabled Markush button gets no listener and joins no button group, so users
        		// cannot pick it on Access.
        		tableModeButtons[x].setToolTipText("This table type is not allowed for MS Access");
        		tableModeButtons[x].setEnabled(false);
        	}
        	// Allow all other table types on all DBMS
        	else {
                // Only enabled types get the shared listener and the explanatory tooltip.
                tableModeButtons[x].setToolTipText(UpdateHandler.TABLE_TYPE_EXPLANATIONS[x]);
                tableModeButtons[x].addActionListener(tableModeListener);
                tableModeButtonGroup.add(tableModeButtons[x]);
        	}
        }
        
        // set defaults
        tableModeButtons[0].setSelected(true);
        // setSelected fires no ActionEvent, so the fingerprint defaults for type 0 are set
        // directly here. Neither setStandardizationCategory nor tautomerDuplicateCheckDisabler is
        // called for this initial selection.
        setFingerprintsForTableMode(0);
        
        // The first button has no gridx, so it takes the next cell after the 40-pixel strut in
        // column 0. The later buttons set gridx 1 to stay in that same column.
        for (int x = 0; x < tableTypeCount; x++) {
            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
            if (x > 0) {
                gridBagConstraints.gridx = 1;
            }
            jPanel1.add(tableModeButtons[x], gridBagConstraints);
        }
        // ---------- end of table modes ----------

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        // The east, west and north regions each get an empty panel. They hold nothing but take
        // part in the BorderLayout around the central form.
        panel2 = new Panel();
        panel2.setLayout(new java.awt.FlowLayout());

        getContentPane().add(panel2, java.awt.BorderLayout.EAST);

        panel1 = new Panel();
        panel1.setLayout(new java.awt.FlowLayout());

        getContentPane().add(panel1, java.awt.BorderLayout.WEST);

        panel3 = new Panel();
        panel3.setLayout(new java.awt.FlowLayout());

        getContentPane().add(panel3, java.awt.BorderLayout.NORTH);

    }

    // Checking the box asks for a key file and keeps its parsed configuration. Unchecking it drops
    // the configuration. The checkbox ends selected only while structuralKeyConfig is non-null.
    private void structuralFingerprintCheckBoxActionPerformed() {
        if (this.structuralKeysCheckBox.isSelected()) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            
            File file = null;
    		fc.setName("FileChooser");
    		StructureFileFilter def, filter;
    		// Set up filechooser
    		filter = new StructureFileFilter(new String[] { "sd", "sdf", "smi",
    				"mol", "rd", "rdf", "rxn", "mrv"}, "All structure files");
    		fc.addChoosableFileFilter(filter);
    		def = filter;
    		filter = new StructureFileFilter(new String[] { "sd", "sdf" }, "MDL SDfiles");
    		fc.addChoosableFileFilter(filter);
    		filter = new StructureFileFilter(new String[] { "sma", "smarts" },"Daylight SMARTS files");
    		fc.addChoosableFileFilter(filter);
    		if (filter.accept(file)) def = filter;
    		filter = new StructureFileFilter("smi", "Daylight SMILES files");
    		fc.addChoosableFileFilter(filter);
    		if (filter.accept(file)) def = filter;
    		filter = new StructureFileFilter("mol", "MDL Molfiles");
    		fc.addChoosableFileFilter(filter);
    		if (filter.accept(file)) def = filter;
    		filter = new StructureFileFilter(new String[] { "rd", "rdf" },"MDL RDfiles");
    		fc.addChoosableFileFilter(filter);
    		if (filter.accept(file)) def = filter;
    		filter = new StructureFileFilter("rxn", "MDL Rxnfiles");
    		fc.addChoosableFileFilter(filter);
    		if (filter.accept(file)) def = filter;
    		filter = new StructureFileFilter("mrv", "Marvin document");
    		fc.addChoosableFileFilter(filter);
    		if (filter.accept(file)) def = filter;
    		// The "All structure files" filter stays the default unless one of the accept checks
    		// above replaced it.
    		fc.setFileFilter(def);
    		fc.addChoosableFileFilter(filter);
    		// Without the accept-all filter, the chooser offers only the structure filters listed
    		// above.
    		fc.setAcceptAllFileFilterUsed(false);
            // The dialog's return value is not checked. With a fresh chooser, cancelling leaves
            // getSelectedFile null.
            fc.showOpenDialog(null);
            File structureFile = fc.getSelectedFile();
            
            if (structureFile != null) {
                try {
                    String filename = structureFile.getName();
                    // The text after the last dot is the extension; a name with no dot yields the
                    // whole name. For "keys.smarts" this gives "smarts".
                    String extension = filename.substring((filename.lastIndexOf(".") + 1));
                    StrucFPConfig sc = new StrucFPConfig();
                    // Both .sma and .smarts start with "sma" and select SMARTS parsing; every
                    // other extension is read as structures.
                    boolean structuralKeySmartsMode = extension.startsWith("sma");
                    sc.readMolecules(new FileInputStream(structureFile), structuralKeySmartsMode);
                    int count = sc.getNumberOfKeys();
                    // The number of extra fingerprint ints comes from the configuration just read,
                    // and it is shown to the user before being kept.
                    int integers = sc.getNumberOfIntegersNeeded();
                    MessageDialog.showMessage(this, "Structures : " + count + "\n" +
                        "Number of extra fingerpint columns to be used : " + integers);                    
                    // The configuration is stored only after reading succeeded.
                    structuralKeyConfig = sc;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(this, "Error while reading custom structural key structures from file.");
                    // A read failure discards the configuration, so the block below unchecks the
                    // box.
                    structuralKeyConfig = null;
                }
            }
            // Cancelling the chooser or a read failure leaves the configuration null, and the
            // checkbox is cleared to match.
            if (structuralKeyConfig == null) {
                this.structuralKeysCheckBox.setSelected(false);
            }            
        }
        else {
            // Unchecking discards any earlier configuration, so getData then passes null.
            structuralKeyConfig = null;
        }
    }

    private void tableNameTextFieldActionPerformed() {
        // Pressing Enter in the name field does nothing; only the OK button confirms.
        return;
    }
    
    private void okButtonActionPerformed() {
        doClose(RET_OK);
    }
    
    private void cancelButtonActionPerformed() {
        doClose(RET_CANCEL);
    }
    
    private void closeDialog() {
        doClose(RET_CANCEL);
    }
    
    // The status is set before the dialog hides, so the caller reading getReturnStatus or getData
    // after the modal setVisible(true) returns sees the final value.
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // A radio button that carries the table-type index it stands for, read by the shared listener
    // and by findTableType.
    private class TableModeRadioButton extends JRadioButton {
        private static final long serialVersionUID = 1L;
        TableModeRadioButton(String text, int tableType) {
            super(text);
            this.tableType = tableType;
        }
        
        public int tableType = 0;
    }
    
    // Starts at RET_CANCEL, so a dialog that is never confirmed returns null from getData.
    private int returnStatus = RET_CANCEL;
    private javax.swing.JComboBox numberOfOnesComboBox;
    private javax.swing.JComboBox numberOfIntsComboBox;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JCheckBox structuralKeysCheckBox;
    private javax.swing.JCheckBox absoluteStereoCheckBox;
    private javax.swing.JCheckBox duplicateFilteringCheckBox;
    private javax.swing.JCheckBox tautomerDuplicateCheckCheckBox;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private java.awt.Panel panel1;
    private java.awt.Panel panel2;
    private java.awt.Panel panel3;
    private javax.swing.JTextField tableNameTextField;
    private javax.swing.JButton okButton;
    private javax.swing.JComboBox numberOfEdgesComboBox;
    private TableModeRadioButton[] tableModeButtons;
    private StandardizationChooser stChooser;

    /**
     * If the user has clicked on <code>OK</code> then data will be returned,
     * if <code>Cancel</code> was clicked then <code>null</code> will be returned.
     * 
     */
    public StructureTableOptions getData() {
        StructureTableOptions data = null;
        
        if (returnStatus == RET_OK) {
            // The table type is read from the selected button, and the same value chooses which
            // multiplier indexToIntCount uses on the next line.
            int tableType = findTableType();
            // The name is trimmed but not checked, so an empty name is passed on as is.
            data = new StructureTableOptions(tableNameTextField.getText().trim(), tableType);            
            // The selected index is mapped back to ints; for type 1, index 2 becomes (2+2)*16 =
            // 64.
            data.setFpNumberOfInts(indexToIntCount(tableType, this.numberOfIntsComboBox.getSelectedIndex()));
            // These two combos hold decimal strings, so the item text parses directly to the
            // value.
            data.setFpNumberOfOnes(Integer.parseInt((String) this.numberOfOnesComboBox.getSelectedItem()));
            data.setFpNumberOfBonds(Integer.parseInt((String) this.numberOfEdgesComboBox.getSelectedItem()));
            data.setStandardizerConfig(stChooser.getConfig());
            data.setAbsoluteStereo(absoluteStereoCheckBox.isSelected());
            // This is null unless a key file was read successfully while the checkbox was checked.
            data.setStructuralKeyConfig(this.structuralKeyConfig);
            data.setTautomerDuplicateChecking(tautomerDuplicateCheckCheckBox.isSelected());
            data.setDuplicateFiltering(duplicateFilteringCheckBox.isSelected());
        } 
        return data;        
    }

    // The button group lets only one enabled type be selected, and the constructor preselects type
    // 0. The exception is thrown only if no button is selected at all.
    private int findTableType() {
        for (int i = 0; i < tableModeButtons.length; i++) {
            if (tableModeButtons[i].isSelected()) {
                return tableModeButtons[i].tableType;
            }
        }
        throw new IllegalArgumentException("Not found.");
    }
    
}
