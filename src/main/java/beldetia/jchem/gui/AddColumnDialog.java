/*
 * Modal dialog that adds one column to a database table, optionally with an index and a Chemical
 * Terms expression. The constructor builds a form whose components carry names, and the Ok handler
 * calls addCustomColumn, which finds those components again by name through
 * JChemFrame.getComponentByName. The type list comes from the connection's local types, rewritten
 * into sized variants by SQLDataType for the detected DBMS. When an expression is given, it is
 * compiled and test-evaluated before any SQL runs, and after the column is created it is stored in
 * the database properties and in the static ctColumns map.
 */
package beldetia.jchem.gui;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JdbcDbNameConstants;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.marvin.util.codeassist.CodeAssistFactory;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.BevelBorder;

/**
 * Dialog to add column to a database table from the query window
 */
class AddColumnDialog extends JDialog {

    private static final long serialVersionUID = 3608024572433812941L;

    private ConnectionHandler conh;
    private String tableName;

    /**
     * Static and shared by every dialog instance: maps a table name, as passed to the constructor,
     * to the lower-case names of columns added with a Chemical Terms expression; a table's list is
     * created on its first such column and then appended to.
     */
    public static Map<String,ArrayList<String>> ctColumns = new HashMap<String,ArrayList<String>>();
    
    
    /**
     * Per-DBMS lists of concrete type spellings offered in place of the bare type names the driver
     * reports; DEFAULT is the fallback for any DBMS, including those that have no list here.
     */
    public static class SQLDataType
    {
    	public static final String[] DEFAULT = {"CHAR", "CHAR(10)",  		"VARCHAR(10)"};
    	
    	public static final String[] ORACLE = {"NUMBER", "NUMBER(10)", "NUMBER(10,2)", 
				"FLOAT", "FLOAT(5)", "VARCHAR2(255)"};
    	
    	public static final String[] MYSQL = {"BIGINT", "BIGINT(20)", "DECIMAL", "DECIMAL(10)", "DECIMAL(10,2)",
    		"FLOAT", "FLOAT(3,1)", "INTEGER", "INTEGER(10)", "NUMERIC", "NUMERIC(10)", "NUMERIC(10,2)",  
    		"SMALLINT", "SMALLINT(5)", "TINYINT", "TINYINT(1)",  "VARBINARY(255)"
    	};
    	
    	public static final String[] POSTGRESQL = {"NUMERIC", "NUMERIC(10)", "NUMERIC(10,2)",  
    		"TIME", "TIME(5)", "TIMESTAMP", "TIMESTAMP(5)"
    	};
    	
    	public static final String[] MSSQLSERVER = {"BINARY", "BINARY(255)",  "DECIMAL", "DECIMAL(10)", 
    		"DECIMAL(10,2)", "FLOAT", "FLOAT(5)", "NUMERIC", "NUMERIC(10)", "NUMERIC(10,2)", "NVARCHAR", 
    		"NVARCHAR(255)", "VARBINARY", "VARBINARY(255)"
    	};
    	
    	public static final String[] DERBY = {"BLOB", "BLOB(255)", "CLOB", "CLOB(255)", "DECIMAL", "DECIMAL(10)",  
			"DECIMAL(10,2)", "FLOAT", "FLOAT(5)", "NUMERIC", "NUMERIC(10)", "NUMERIC(10,2)", "CHAR (100) FOR BIT DATA",
			"VARCHAR (100) FOR BIT DATA"
    	};

    	/**
    	 * Picks the list for the connection's DBMS and returns the entries matching typeText; if
    	 * that DBMS has no list or nothing matches, it tries DEFAULT, which may also yield an
    	 * empty list. For example, "VARCHAR" on Oracle finds nothing in ORACLE, because
    	 * "VARCHAR2(255)" neither starts with "VARCHAR(" nor strips to "VARCHAR", so the result is
    	 * ["VARCHAR(10)"] from DEFAULT.
    	 */
    	public static List<String> getNewTexts(Connection con, String typeText) throws SQLException
    	{
    		int dbmsType = DatabaseOptions.getDBMSType(con);

    		String[] newDataTypeList = null;
    		
    		switch (dbmsType)
        	{
        		case DatabaseOptions.ORACLE:
        			newDataTypeList = ORACLE;
        			break;
        			
        		case DatabaseOptions.MYSQL:
        			newDataTypeList = MYSQL;
        			break;
        		
        		case DatabaseOptions.POSTGRESQL:
        			newDataTypeList = POSTGRESQL;
        			break;
        			          			
        		case DatabaseOptions.MSSQLSERVER:
        			newDataTypeList = MSSQLSERVER;
        			break;
        			
        		case DatabaseOptions.DERBY:
        			newDataTypeList = DERBY;
        			break;
        			
	        	default:
        			break;
        	}	    

        	if (newDataTypeList != null)
        	{
        		List<String> newTypes = getNewVariants(typeText, newDataTypeList);
        		
        		if (newTypes.size() > 0)
        		{
        			return newTypes;
        		}
        	}

        	return getNewVariants(typeText, DEFAULT);
    	}
    	    	
    	/**
    	 * Case-insensitive because typeText is upper-cased first; the list keeps the array's
    	 * order. With the MYSQL list, "decimal" gives "DECIMAL", "DECIMAL(10)" and
    	 * "DECIMAL(10,2)".
    	 */
    	private static List<String> getNewVariants(String typeText, String[] newTypeList)
    	{
    		typeText = typeText.toUpperCase();
    		
    		List<String> variants = new ArrayList<String>();    		
    	
    		for (String newType : newTypeList)
    		{
    			// The third test strips digits and commas before comparing, so "NUMBER(10,2)"
    			// becomes "NUMBER()" and only matches type text "NUMBER()", not "NUMBER".
    			if (newType.equals(typeText) || newType.startsWith(typeText + "(") || newType.replaceAll("[0-9,]+", "").equals(typeText))
    			{
    				variants.add(newType);
    			}
    		}    	
    		
    		return variants;
    	}
    }    

    /**
     * Constructor with parent frame, connection handler and table name parameters
     *
     * @param parent    parent frame
     * @param conh      {@link beldetia.util.ConnectionHandler} object
     * @param tableName table name
     * @throws SQLException
     */
    public AddColumnDialog(final Frame parent, final ConnectionHandler conh, final String tableName) throws SQLException {
        // Modal, so the caller's setVisible(true) blocks until the dialog is disposed.
        super(parent, true);
        setTitle("Add column");
        setResizable(false);

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });

        this.conh = conh;
        this.tableName = tableName;

        // The panel must be filled before pack(), because pack sizes the window from the preferred
        // sizes of the components already added.
        displayAddColumnPanel();
        this.pack();
    }

    /**
     * Displays the add column panel
     *
     * @throws SQLException
     */
    private void displayAddColumnPanel() throws SQLException {
        JPanel addColumnPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(20, 5, 5, 5);

        addColumnPanel.setLayout(new GridBagLayout());

        JLabel nameLabel = new JLabel("Name:");
        addColumnPanel.add(nameLabel, gc);

        gc.gridx = 1;
        gc.gridwidth = 3;

        JTextField nameTextField = new JTextField();
        nameTextField.setDropTarget(null);
        nameTextField.setName("NameTextField");
        nameTextField.setToolTipText("Name of the field");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(190, 20));
        addColumnPanel.add(nameTextField, gc);

        gc.insets = new Insets(5, 5, 5, 5);
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 1;
        JLabel typeLabel = new JLabel("Type:");
        addColumnPanel.add(typeLabel, gc);

        gc.gridx = 1;
        gc.gridwidth = 3;

        JComboBox fieldTypeComboBox = new JComboBox();        
        fieldTypeComboBox.setName("FieldTypeComboBox");
        fieldTypeComboBox.setToolTipText("Select type");
        fieldTypeComboBox.setPreferredSize(new Dimension(190, 25));
        fieldTypeComboBox.setEditable(true);
        
        // Each local type name becomes either its DBMS-specific variants or, when getNewTexts
        // finds none at all, the name itself.
        Map<String,Integer> fieldTypeMap = TypeConverter.getLocalTypes(conh.getConnection());

        Connection con = conh.getConnection();
        
        for (String key : fieldTypeMap.keySet())
        {
        	List<String> newTexts =  SQLDataType.getNewTexts(con, key);
        	
        	if (newTexts.size() > 0)
        	{
        		for (String newText : newTexts)
        		{
        			fieldTypeComboBox.addItem(newText);
        		}        		
        	}
    		else
    		{
    			fieldTypeComboBox.addItem(key);
    		}
        }

        // The combo box is editable, so the first key can be shown as the selection even when the
        // list holds only its sized variants; the user may also type a type not in the list.
        if (fieldTypeMap.size() > 0)
       	{
       		fieldTypeComboBox.setSelectedItem(fieldTypeMap.keySet().iterator().next());
       	}

        addColumnPanel.add(fieldTypeComboBox, gc);

        gc.gridx = 1;
        gc.gridy++;
        gc.gridwidth = 2;
        JCheckBox isNullCheckbox = new JCheckBox();
        isNullCheckbox.setName("IsNullCheckbox");
        isNullCheckbox.setText("Can be NULL");
        isNullCheckbox.setSelected(true);
        isNullCheckbox.setEnabled(false);
        addColumnPanel.add(isNullCheckbox, gc);

        gc.gridx = 3;
        gc.gridwidth = 3;
        JCheckBox addIndexCheckbox = new JCheckBox();
        addIndexCheckbox.setName("AddIndexCheckbox");
        addIndexCheckbox.setText("Create index");
        addIndexCheckbox.setSelected(false);
        addColumnPanel.add(addIndexCheckbox, gc);

        //Create a custom data panel
        JPanel ctPanel = new JPanel();
        ctPanel.setBorder(new javax.swing.border.BevelBorder(BevelBorder.RAISED));
        ctPanel.setLayout(new GridBagLayout());

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 3;
        JLabel ctLabel = new JLabel("Chemical Terms expression");
        ctPanel.add(ctLabel, gc);

        gc.gridx = 1;
        // The text pane goes two rows down and the toolbar is then put one row up with gridy--, so
        // the toolbar sits between the label and the pane.
        gc.gridy += 2;
        gc.gridwidth = 2;
        gc.insets = new Insets(1, 5, 1, 5);
        JTextPane ctTextPane = CodeAssistFactory.createChemicalTermsTextPane(true);
        ctTextPane.setName("CtTextPane");
        ctTextPane.setToolTipText("Chemical Terms expression (optional)");
        ctTextPane.setPreferredSize(new Dimension(300, 90));
        ctPanel.add(ctTextPane, gc);

        gc.gridy--;
        JToolBar ctToolBar = CodeAssistFactory.getToolBar(ctTextPane);
        ctPanel.add(ctToolBar, gc);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 1;
        JToolBar ctOperatorToolBar = CodeAssistFactory.getOperatorToolBar(ctTextPane);
        ctOperatorToolBar.setOrientation(JToolBar.VERTICAL);
        ctPanel.add(ctOperatorToolBar, gc);
        
        gc.gridx = 0;
        gc.gridy++;
        JLabel emptyCell = new JLabel("");
        emptyCell.setPreferredSize(new Dimension(20, 20));
        ctPanel.add(emptyCell, gc);

        gc.gridx = 1;
        gc.gridwidth = 2;
        gc.insets = new Insets(1, 5, 5, 5);
        JLabel ctCheckLabel = CodeAssistFactory.getValidationResultLabel(ctTextPane);
        ctPanel.add(ctCheckLabel, gc);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 6;
        gc.gridheight = 4;
        gc.insets = new Insets(5, 5, 5, 5);

        addColumnPanel.add(ctPanel, gc);

        gc.gridx = 4;
        gc.gridy += 4;
        gc.gridwidth = 1;
        gc.insets = new Insets(15, 0, 20, 5);
        JButton okButton = new JButton();
        okButton.setText("Ok");
        // The dialog closes only after addCustomColumn succeeds; on every exception it stays open
        // with its input kept, so the user can correct it and press Ok again.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    addCustomColumn();

                    MessageDialog.showMessage(getParent(), "Column has been added successfully.");
                    setVisible(false);
                    dispose();                    
                } catch (SQLException e) {
                    e.printStackTrace();
                    // This SQLException message also looks up the DBMS name, which needs the
                    // connection again while the error is handled.
                    MessageDialog.showMessage(getParent(), "An error occured\n\nPossible causes:\n1. Illegal characters in column name" +
                            "\n2. Length is wrong or not given" +
                            "\n3. Chosen type does not exist in " + JdbcDbNameConstants.DBMSNAMES[DatabaseOptions.getDBMSType(conh)]);
                } catch (IllegalArgumentException e) {
                    // Validation failures from addCustomColumn (empty name, "cd_" prefix) reach
                    // the user as their plain message text.
                    MessageDialog.showMessage(getParent(), e.getMessage());
                }
                catch (Exception e) 
                {
                	MessageDialog.showErrorMessage(getParent(), e);
                }
            }
        });
        addColumnPanel.add(okButton, gc);

        gc.gridx = 5;
        JButton cancelButton = new JButton();
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        addColumnPanel.add(cancelButton, gc);

        getContentPane().add(addColumnPanel, BorderLayout.NORTH);
    }

    /**
     * Reads the form back by component name, so each name used here must match a setName call in
     * displayAddColumnPanel. It checks the input and the optional expression before changing the
     * database, then adds the column, the index and the Chemical Terms record in that order.
     */
    private void addCustomColumn() throws SQLException, ParseException, MolFormatException {
        Component comp = JChemFrame.getComponentByName(this, "NameTextField");
        String columnName = ((JTextField) comp).getText();
        if (columnName.equals("")) {
            throw new IllegalArgumentException("Column name is empty");
        }
        // Checked in lower case, so "CD_x" and "Cd_x" are refused as well as "cd_x".
        if (columnName.toLowerCase().startsWith("cd_")) {
            throw new IllegalArgumentException("Column name may not start with \"cd_\"");
        }
        comp = JChemFrame.getComponentByName(this, "FieldTypeComboBox");
        String columnType = (String) ((JComboBox) comp).getSelectedItem();

        comp = JChemFrame.getComponentByName(this, "AddIndexCheckbox");
        boolean addIndex = ((JCheckBox) comp).isSelected();

        comp = JChemFrame.getComponentByName(this, "CtTextPane");
        String ctExpression = ((JTextPane) comp).getText();
        // An empty pane skips the check. Otherwise the expression is compiled for a molecule
        // context and run once, so a parse error or a failing evaluation throws before any table
        // is altered.
        if (!ctExpression.equals("")) {
            try {
                Evaluator ev = new Evaluator();
                ChemJEP cjep = ev.compile(ctExpression, MolContext.class);
                // check if CT exists
                MolContext mc = new MolContext();
                // A small molecule built from a SMILES string gives the compiled expression
                // something to run on.
                mc.setMolecule(MolImporter.importMol("CCN"));
                cjep.evaluate(mc);
            } catch (ParseException e) {
                throw e;
            }
        }


        // The column has to exist before an index can be built on it, so addColumn runs before
        // addIndex.
        DBUtil.addColumn(conh.getConnection(), tableName, columnName, columnType);

        if (addIndex) {
            DBUtil.addIndex(conh.getConnection(), tableName, columnName);
        }

        if (!ctExpression.equals("")) {
            // The expression is stored under the upper-cased column name, while ctColumns below
            // keeps it lower-cased.
            new DatabaseProperties(conh, false).setChemTermForColumn(tableName, columnName.toUpperCase() , ctExpression);
            ArrayList<String> columns = new ArrayList<String>();
            // An existing list for the table is reused, so later columns are appended to it rather
            // than replacing it.
            if (ctColumns.containsKey(tableName)) {
                columns = ctColumns.get(tableName);
            }
            columns.add(columnName.toLowerCase());
            ctColumns.put(tableName, columns);
        }
    }
}
