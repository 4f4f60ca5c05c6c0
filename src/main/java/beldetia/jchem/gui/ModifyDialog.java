/*
 * Builds and runs a modal dialog for changing the database tables that a ConnectionHandler
 * reaches. The user picks a table and can add or drop its custom columns, and add or remove
 * molecular descriptors and their configurations, which are shown in a tree. The upper panel
 * (table chooser and Add column) is built once. The lower panel (column table, descriptor tree,
 * Done) is rebuilt by refreshPane after each change. The static map AddColumnDialog.ctColumns
 * links this class with AddColumnDialog: deleting a column removes its entry, and Done offers to
 * recalculate every column still listed there.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDUtilities;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class implements the dialog for the Modify operation.
 */
class ModifyDialog extends JDialog {
    private static final long serialVersionUID = 1L;
   
    /**
     * Connection used for metadata reads and column drops, and handed on to every child dialog and
     * helper opened from here.
     */
    private ConnectionHandler conh;
    /**
     * Source of table names, descriptor names, configurations, table types and Chemical Terms
     * definitions.
     */
    private DatabaseProperties dbProps;
    /**
     * Structure table names, loaded once in the constructor; the combo box is filled from this
     * list and is not reloaded afterwards.
     */
    private Vector<String> tables;
    /**
     * Shared settings object; the key "modify.selectedTable" is read on open and written on every
     * combo selection, so the last chosen table is preselected the next time.
     */
    private Properties settings;
    /**
     * Owner frame for the child dialogs, and for the confirmation and result messages shown after
     * this dialog is disposed in doneAction.
     */
    private Frame parent;
    
    /**
     * Prefix (in the tree) for the names of descriptors (for easy recognition)
     */
    public static final String MD_PREFIX = "Descriptor: ";
    
    /**
     * Prefix (in the tree) for the names of descriptor configurations (for easy recognition)
     */
    public static final String MDCONFIG_PREFIX = "Configuration: ";

    /**
     * Builds the whole dialog at once; if there are no structure tables, only a message label is
     * shown and neither panel is built.
     */
    public ModifyDialog(Frame parent, ConnectionHandler conh, Properties settings) throws SQLException
    {
    	super(parent, true);
        setTitle("Modify");
        setResizable(false);
        // Closing the window hides and disposes the dialog directly, so the Chemical Terms
        // recalculation offered by Done is skipped.
        addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });
        this.parent = parent;
        this.conh = conh;
        
        // Created outside the try block, so anything this constructor throws escapes to the caller
        // instead of going to the error dialog below.
        dbProps = new DatabaseProperties(conh, false);

        this.settings = settings;
        
        try {
            tables = dbProps.getStructureTableNames();

            // A remembered table that no longer exists is replaced by the first table; for
            // example, a saved "old_t" with tables [a, b] yields "a".
            String tableName = settings.getProperty("modify.selectedTable");
            if (tables.size() == 0) {
                JLabel label = new JLabel("There are no JChem tables in the database.");
                GridBagConstraints gc = new GridBagConstraints();

                // Replaces the default layout so that the single label is centred with 50-pixel
                // top and bottom and 20-pixel side padding.
                setLayout(new GridBagLayout());

                gc.insets = new Insets(50,20,50,20);
                add(label, gc);
            } else {
                if (tableName == null || !tables.contains(tableName))
                    tableName = tables.get(0);

    			// The static panel goes to NORTH and the dynamic one to SOUTH; refreshPane only
    			// ever replaces the SOUTH one.
    			displayStaticComponents(tableName);
    			displayDynamicComponents(tableName);
            }
        } catch (Exception e) {
        	MessageDialog.showErrorMessage(this, e);
        }

        // Packed in every case, including after an error, so the dialog always gets a size before
        // it is shown.
        pack();
    }
    
    /**
     * Displays static components of this dialog.
     * @param tableName name of the currently selected table
     * @throws SQLException In case of a problem with the database connection 
     */
    private void displayStaticComponents(String tableName) throws SQLException {

    	JPanel staticPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();
        
    	staticPanel.setLayout(new GridBagLayout());
    	
    	// Grid: label in row 0 spanning two columns, combo box in row 1 column 0, Add column
    	// button in row 1 column 1.
    	gc.gridx = 0;
    	gc.gridy = 0;
    	gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = 2;

        gc.insets = new Insets(10,10,5,10);
       JLabel label = new JLabel("Database table:");
        staticPanel.add(label, gc);
        
       gc.gridy++;
        gc.gridwidth = 1;
        gc.insets = new Insets(0,10,0,10);
        final JComboBox tableComboBox = new JComboBox();
        tableComboBox.setName("TableComboBox");
        tableComboBox.setToolTipText("Select table");
        tableComboBox.setPreferredSize(new Dimension(200,25));
        tableComboBox.setEditable(false);
        for (Iterator<String> iterator=tables.iterator(); iterator.hasNext(); )
            tableComboBox.addItem(iterator.next());
        // The selection is set before the listener is attached, so the initial selection does not
        // trigger a refresh.
        tableComboBox.setSelectedItem(tableName);
        tableComboBox.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
                String selectedTable = (String)((JComboBox)evt.getSource()).getSelectedItem();
                // Remembered in the shared settings before the lower panel is rebuilt for the new
                // table.
                settings.put("modify.selectedTable", selectedTable);
                refreshPane(selectedTable);
            }
        });
        staticPanel.add(tableComboBox, gc);

        gc.insets = new Insets(0,0,0,10);
        gc.gridx = 1;
        JButton addButton = new JButton();
        addButton.setText("Add column");
        addButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
                // Reads the current combo selection at click time rather than the table the dialog
                // was opened with.
                String tableName = (String)tableComboBox.getSelectedItem();

                try {
                    // A SQLException from building the child dialog is only printed; the pane is
                    // refreshed either way.
                    new AddColumnDialog(parent, conh, tableName).setVisible(true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Runs after setVisible returns, so columns added in the child dialog show up in
                // the rebuilt panel.
                refreshPane(tableName);
            }
        });
        staticPanel.add(addButton, gc);
        
    	getContentPane().add(staticPanel, BorderLayout.NORTH);
    }
    
    /**
     * Displays all components, which are required, after the user changed the selected table.
     * @param tableName name of the selected table
     * @throws SQLException In case of a problem with the database connection
     */
    private void displayDynamicComponents(String tableName) throws SQLException {
        // The name is the key refreshPane uses to find and remove this panel before building a new
        // one.
        JPanel mainPanel = new JPanel();
        mainPanel.setName("modifyCustomPanel");
        GridBagConstraints gc = new GridBagConstraints();
        
        mainPanel.setLayout(new GridBagLayout());

        gc.insets = new Insets(20,10,10,10);

        JPanel customPanel = new JPanel();
        customPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        customPanel.setLayout(new GridBagLayout());

		gc.gridx = 0;
		gc.gridy = 0;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(5,5,5,165);
        JLabel label = new JLabel("Custom fields in the table");
        customPanel.add(label, gc);
        
        // Names and type codes are parallel: fieldTypes[i] is the type of fieldNames.get(i), which
        // the filter loop below relies on.
        final List<String> fieldNames = DatabaseTools.getFieldNames(conh, tableName, null);
        final int[] fieldTypes = DatabaseTools.getFieldTypes(conh, tableName);
        final TypeConverter typeConverter = new TypeConverter(conh.getConnection());
        
        // Parallel lists of the columns shown to the user: fn holds names and ft the matching
        // local type names.
        final ArrayList<String> fn = new ArrayList<String>();
        final ArrayList<String> ft = new ArrayList<String>();
        
        for (int i=0; i<fieldNames.size(); i++) {
        	String value = fieldNames.get(i);
        	// Columns whose names start with "cd_" in any case (for example "cd_id" or
        	// "CD_SMILES") are hidden; the others, such as "name", are listed.
        	if(!value.toLowerCase().startsWith("cd_")) {
        		fn.add(value);
        		ft.add(typeConverter.getLocalTypeByCode(fieldTypes[i]));
        	}
        }

        // Read-only two-column model over fn and ft; row i shows fn.get(i) and ft.get(i), so its
        // row indices are the indices into fn.
        TableModel dataModel = new AbstractTableModel() {
            private static final long serialVersionUID = 1L;
            public String getColumnName(int col) { return col==0 ? "Field Name" : "Field Type"; }
            public int getColumnCount() { return 2; }
            public int getRowCount() { return fn.size(); } 
            public Object getValueAt(int row, int col) { 
              	if (col==0)
            		return fn.get(row);
            	return ft.get(row);
            }
        };

        gc.gridy++;

        JTable table = new JTable(dataModel);

		// The table is not in a scroll pane, so its header is added to the panel by hand in the
		// row above it.
		if (fn.size() > 0) {
	        TableColumn column = null;
	        
	        column = table.getColumnModel().getColumn(0);
	        column.setPreferredWidth(140);
	        column = table.getColumnModel().getColumn(1);
	        column.setPreferredWidth(140);
	
	        gc.insets = new Insets(1,10,0,1);
	        customPanel.add(table.getTableHeader(), gc);
	
	        gc.gridy++;
	        gc.insets = new Insets(0,10,10,1);
	        customPanel.add(table, gc);
        } else {
            gc.insets = new Insets(1,10,15,10);
            gc.anchor = GridBagConstraints.CENTER;
            JLabel none1Label = new JLabel("- None -");
            customPanel.add(none1Label, gc);
        }

		// With columns present, header is row 1 and table row 2; this increment and the one inside
		// the branch put the delete button in row 4.
		gc.gridy++;
		if (fn.size() > 0) {
	        gc.gridwidth = 2;
	        gc.gridx = 0;
			gc.gridy++;
	        gc.anchor = GridBagConstraints.CENTER;
	        JButton deleteButton = new JButton();
	        deleteButton.setText("Delete selected columns");
	        customPanel.add(deleteButton, gc);
	        
	        deleteButton.addActionListener(new ActionListener() {
				@Override
	            public void actionPerformed(ActionEvent evt) {
	                // View rows equal model rows because no sorter is set; selecting rows {0, 2}
	                // removes fn.get(0) and fn.get(2).
	                int selected[] = table.getSelectedRows();
	                
	                if (selected.length > 0) {
	                    ArrayList<String> markedForRemoval = new ArrayList<String>();
	                    
		                for (int i=0; i<selected.length; i++) {
		                	markedForRemoval.add(fn.get(selected[i]));
		                }
	                    
		                try {
		                	// Either the success or the error message is shown, and the panel is
		                	// rebuilt afterwards in both cases to reflect the current columns.
		                	deleteCustomColumns(tableName, markedForRemoval);
		                    MessageDialog.showMessage(getParent(), "Columns have been removed successfully.");
		                } catch (Exception e) {
		                	MessageDialog.showErrorMessage(getParent(), e);
		                }

		                refreshPane(tableName);
	                }
	            }
	        });
	        
	        gc.gridx = 1;
		}

		 // The same constraints object is reset for placing panels into mainPanel; customPanel
		 // takes row 0 and spans two columns.
		 gc.gridx = 0;
		gc.gridy = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(20,10,10,10);
        mainPanel.add(customPanel, gc);
        
        JPanel mdPanel = new JPanel();
        mdPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        mdPanel.setLayout(new GridBagLayout());
        
		// Inside mdPanel these constraints (column 0, row 0) put the title label in row 0 and,
		// after the increment, the tree panel in row 1.
		gc.insets = new Insets(5,5,5,5);
        gc.anchor = GridBagConstraints.WEST;
        JLabel label2 = new JLabel("Molecular descriptors");
        mdPanel.add(label2, gc);
        
        gc.gridy++;
        mdPanel.add(getTree(tableName), gc);
        
        // mdPanel takes row 1 of mainPanel, and the Done button goes to row 2, aligned to the
        // right.
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 2;
        gc.insets = new Insets(10,10,10,10);
        gc.anchor = GridBagConstraints.CENTER;
        mainPanel.add(mdPanel, gc);
        
        gc.gridy++;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(20,10,10,10);
        JButton doneButton = new JButton();
        doneButton.setText("Done");
        doneButton.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
                doneAction();
            }
        });
        mainPanel.add(doneButton, gc);

        this.getContentPane().add(mainPanel, BorderLayout.SOUTH);
    }

    /**
     * @param tableName Name of the table, which currently selected
     * @return A panel with a tree in it.
     * The tree contains all of the descriptor type information.
     * @throws SQLException In case of a problem with the database connection
     */
    private JPanel getTree(String tableName) throws SQLException {

        String mds[] = dbProps.getMolecularDescriptors(tableName);
        // table type 3: Markush table
        if (dbProps.getTableType(tableName) == 3) {
        	// Markush descriptors are removed from the list, so they never appear as tree nodes.
        	mds = filterOutMarkushDescriptors(mds);
        }
        
        //create the nodes
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Molecular Descriptors");
        DefaultMutableTreeNode desc = null, conf = null;
        final DefaultTreeModel treeModel = new DefaultTreeModel(root);

        // Tree levels: the root is level 0, each descriptor is level 1, and each of its
        // configurations is level 2; the prefixes let the handlers strip the display text back to
        // the plain name.
        for (String mdName : mds) {
            desc = new DefaultMutableTreeNode(MD_PREFIX + mdName);
            for (String configName : dbProps.getMDConfigs(tableName, mdName)) {
                conf = new DefaultMutableTreeNode(MDCONFIG_PREFIX + configName);
                // Configurations are marked as unable to have children, so they are drawn as
                // leaves even though they can be selected.
                conf.setAllowsChildren(false);
                desc.add(conf);
            }
            root.add(desc);
        }

        final JTree tree = new JTree(treeModel);
        tree.setEditable(false);
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        
        //Expand all of the nodes
        for (int i = 0; i < tree.getRowCount(); i++) {
            // Expanding row i adds its children as new rows, and getRowCount is re-read on each
            // pass, so nodes at every level end up expanded.
            tree.expandRow(i);
        }
        
        
        final JScrollPane treeView = new JScrollPane(tree);
        treeView.setPreferredSize(new Dimension(280, 100));

        
        final JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(treeView, BorderLayout.NORTH);
        JButton addButton = new JButton("Add");
        // Add and Remove are disabled for Markush tables, so their descriptor tree is read-only.
        if (dbProps.getTableType(tableName) == 3)
        	addButton.setEnabled(false);
        // Owner frame for the descriptor and configuration dialogs, taken from this dialog's own
        // parent.
        final Frame frame = (Frame)ModifyDialog.this.getParent();
        addButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		DefaultMutableTreeNode parent = null;
        		TreePath parentPath = tree.getSelectionPath();
        		//no selected node - descriptor is going to be added
        		if (parentPath == null) {
        			parent = root;
        		} else {
        			parent = (DefaultMutableTreeNode)parentPath.getLastPathComponent();
        		}
        		
        		DefaultMutableTreeNode childNode;
        		String newNodeName = null;
        		try {
        			// Only levels 0 and 1 open a dialog; with a configuration selected (level 2),
        			// newNodeName stays null and nothing is added.
        			if (parent.getLevel()==0) {
        				//create new descriptor
        				AddDescriptorDialog add = new AddDescriptorDialog(frame, conh, tableName);
        				add.setVisible(true);
        				newNodeName = add.getDescriptorName();
        				if (newNodeName != null)
        					newNodeName = MD_PREFIX + newNodeName;
        			} else if (parent.getLevel()==1) {
        				//create new configuration
        				AddMDConfigDialog edd = new AddMDConfigDialog(frame, conh, tableName, parent.toString().substring(MD_PREFIX.length()));
        				edd.setVisible(true);
        				newNodeName = edd.getConfigurationName();
        				if (newNodeName != null)
        					newNodeName = MDCONFIG_PREFIX + newNodeName;
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		// A node is inserted only when the child dialog reported a name; a thrown
        		// exception is printed and leaves the tree unchanged.
        		if (newNodeName != null) {
        			childNode = new DefaultMutableTreeNode(newNodeName);
            		// insertNodeInto appends the node as the last child and notifies the JTree, so
            		// it redraws without rebuilding the model.
            		treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
            		tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        		}
        	}
        });

        JButton removeButton = new JButton("Remove");
        if (dbProps.getTableType(tableName) == 3)
        	removeButton.setEnabled(false);
        removeButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		// With no selection, the click does nothing.
        		TreePath currentSelection = tree.getSelectionPath();
        		if (currentSelection != null) {
        			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)
        			(currentSelection.getLastPathComponent());
        			try {
        				MDUtilities mdu = new MDUtilities(conh, tableName);
        				// Level 1 removes a descriptor and level 2 a configuration; the root
        				// (level 0) matches neither branch.
        				if (currentNode.getLevel() == 1) {
        					//remove descriptor
        					mdu.removeDescriptor(currentNode.toString().substring(MD_PREFIX.length()));
        				} else if (currentNode.getLevel() == 2) {
        					//remove configuration
        					mdu.removeConfiguration(((DefaultMutableTreeNode)currentNode.getParent()).toString().substring(MD_PREFIX.length()), currentNode.toString().substring(MDCONFIG_PREFIX.length()));
        				}
        			} catch (MDGeneratorException e) {
        				e.printStackTrace();
        				MessageDialog.showMessage(getParent(), e.getMessage());
        			}  catch (SQLException e) {
        				e.printStackTrace();
        				MessageDialog.showMessage(getParent(), e.getMessage());
        			}
        			// The root has no parent, so it is never removed from the model; removing a
        			// descriptor node also removes its configuration children from the tree.
        			MutableTreeNode parent = (MutableTreeNode)(currentNode.getParent());
        			if (parent != null) {
        				treeModel.removeNodeFromParent(currentNode);
        				return;
        			}
        		}
        	}
        });
        JPanel panel = new JPanel(new GridLayout(0,2));
        panel.add(addButton);
        panel.add(removeButton);
        treePanel.add(panel, BorderLayout.SOUTH);

       return treePanel;
    }
    
    /**
     * Filters the available descriptor names. The Markush descriptors
     * are removed, the rest is returned
     * @param originalStrings the unfiltered strings
     * @return the filtered string array
     */
    private String[] filterOutMarkushDescriptors(String[] originalStrings) {
    	String markushDescriptors[] = MarkushTableInfo.getMarkushDescriptorNames();
    	Vector<String> ret = new Vector<String>();
    	
    	//filtering
    	for(String value : originalStrings) {
    		boolean add = true;
    		for(String descName : markushDescriptors) {
    			if (value.equalsIgnoreCase(descName)) {
    				add = false;
    				break;
    			}
    		}
    		if (add) {
    			ret.add(value);
    		}
    	}
    	
    	// Copies into an array of exact size, keeping the original order of the names that remain.
    	String[] names = new String[ret.size()];
    	for (int i=0; i<names.length; i++) {
    		names[i] = ret.get(i);
    	}
    	return names;
    }

    /**
     * Deletes the specified columns from the given table
     * @param tableName name of the table
     * @param columns names of the columns to delete
     * @throws SQLException In case of a problem with the database connection
     */
    private void deleteCustomColumns(String tableName, ArrayList<String> columns) throws SQLException
    {
    	// An empty list does nothing; each column is handled in list order, and a failure stops
    	// the loop after the columns already dropped.
    	if (columns.size() > 0) {
	    	for (Iterator<String> iterator=columns.iterator(); iterator.hasNext(); ) {
	            String columnName = iterator.next();
	            // Any Chemical Terms definition for the column is deleted before the column itself
	            // is dropped.
	            if (dbProps.getChemTermForColumn(tableName, columnName) != null)
	                dbProps.deleteChemTermForColumn(tableName, columnName);
	            
				DBUtil.dropColumn(conh.getConnection(), tableName, columnName);
	            
	            // Keeps the pending-recalculation map in step: ctColumns maps a table name to
	            // lower-case column names, so dropping "LogP" removes "logp" from that table's
	            // list.
	            if(AddColumnDialog.ctColumns.containsKey(tableName) && AddColumnDialog.ctColumns.get(tableName).contains(columnName.toLowerCase())) {
	            	ArrayList<String> newColumns = AddColumnDialog.ctColumns.get(tableName);
	            	newColumns.remove(columnName.toLowerCase());
	            	// An emptied list is removed with its key, so ctColumns.size(), which
	            	// doneAction checks, counts only tables that still have pending columns.
	            	if (newColumns.size()<1) {
	            		AddColumnDialog.ctColumns.remove(tableName);
	            	}
	            }
        	}
    	}
    }
    
    /**
     * @param selectedTable the selected table
     * Refreshes the Frame
     */
    private void refreshPane(String selectedTable) {
        // Only the named lower panel is removed and rebuilt; the static panel and its combo box
        // stay in place.
        this.getContentPane().remove(JChemFrame.getComponentByName(ModifyDialog.this, "modifyCustomPanel"));
        try {
            displayDynamicComponents(selectedTable);
        } catch (Exception e) {
        	MessageDialog.showErrorMessage(this, e);
        }
        // Repacked because the rebuilt panel can differ in height, for example "- None -" versus a
        // table with many rows.
        pack();
        repaint();
    }
    
    /**
     * This method is called when the 'Done' button is pushed.
     * If there are new Chemical Term columns present in the table are to be recalculated:
     * a Messagedialog pops up which asks the user if the calculation has to be performed.
     * If the answer is 'Yes' the Chemical Term columns are calculated!
     */
    private void doneAction() {
    	
    	//calculate the CT columns
    	new Thread () {
        // The whole Done sequence, including the confirmation prompt and the recalculation, runs
        // on a new thread, so the button handler returns at once.
        @Override
        public void run() {
        	//if there are new CT columns in the table
    		if(AddColumnDialog.ctColumns.size() > 0) {
		    	// For each pending table, the message lists the upper-case table name and then one
		    	// indented column per line, for example "MYTABLE:" followed by "    logp".
		    	StringBuffer text = new StringBuffer("The following Chemical Terms columns have \n" +
		    											"been created and need to be generated \n" +
		    											"to contain the appropriate values.\n" +
		    											"Do you want to generate them?\n\n");
		    	Iterator<String> tables = AddColumnDialog.ctColumns.keySet().iterator();
		    	
		    	while (tables.hasNext()) {
		    		String tableName = tables.next();
		    		text.append(tableName.toUpperCase() + ":\n");
		    		Iterator<String> columns = AddColumnDialog.ctColumns.get(tableName).iterator();
		    		while (columns.hasNext()) {
		    			text.append("    " + columns.next() + "\n");
		    		}
		    	}
		    	
		    	int choice = JOptionPane.showConfirmDialog(parent, text, "", JOptionPane.YES_NO_OPTION);
		    	
		    	// The dialog is closed as soon as the user answers, whether Yes or No; only Yes
		    	// continues to the recalculation.
		    	setVisible(false);
		    	dispose();
		    	
		    	//if Yes is pushed
		    	if (choice == JOptionPane.YES_OPTION) {
		        	this.setPriority(Thread.MIN_PRIORITY);
			    	// A single progress reporter is reused for every table and reset at the start
			    	// of each one.
			    	ProgressReporter pr = new ProgressReporter(parent, "", "", true, 1L, 1L);
			    	boolean success = true;
			    	try {
		    			// Iterates over a copy, so removing finished tables from ctColumns inside
		    			// the loop does not change the key set being walked.
		    			Map<String, ArrayList<String>> set = new HashMap<String, ArrayList<String>>();
		    			set.putAll(AddColumnDialog.ctColumns);
			    	  Iterator<String> tablesToRecalculate = set.keySet().iterator();
				    	while (tablesToRecalculate.hasNext()) {
				    		String tableName = tablesToRecalculate.next();
				    		pr.reset();
				    		pr.setText("Counting new Chemical Terms of " + tableName + "...\n");
				    		//perform the calculation
				    		if (!UpdateHandler.recalculateCTColumns(conh, tableName, AddColumnDialog.ctColumns.get(tableName).toArray(new String[AddColumnDialog.ctColumns.get(tableName).size()]), pr)) {
				    			success = false;
				    		}
				    		if (pr != null) {
				    			//if cancel is pushed in the process
				    			if (pr.isCanceled()) {
				    				if (success) {
				    					MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled");
				    				} else {
				    					MessageDialog.showMessage(parent, "Chemical Terms recalculation cancelled. Please, check the console output because errors have occured during recalculation");
				    				}
				    				return;
				    			}
				    		}
				    		// The table is removed from the pending map once its pass finishes
				    		// without cancel, even if that pass reported errors.
				    		AddColumnDialog.ctColumns.remove(tableName);
				    }
			    	} catch (Exception e) {
						// An exception marks failure and ends the loop; the table being processed
						// and any later ones keep their ctColumns entries.
						e.printStackTrace();
						success=false;
					} finally {
				    	pr.close();
				    }
			    	
			    	//sucessful recalculation Message
			    	if (success) {
			    		MessageDialog.showMessage(parent,"Chemical Terms columns have been recalculated successfully");
			    		//unsuccessful recalculation Message
			    	} else {
			    		MessageDialog.showMessage(parent,"Errors have occurred during Chermical Terms recalculation, please, check the console output for details");
			    	}
			    	return;
		    	}//END of If YES is pushed
	    	}//END of If there are new CT columns
	    	
	        // Reached when there are no pending Chemical Terms columns, in which case Done simply
	        // closes the dialog.
	        setVisible(false);
	        dispose();
    	}
    	}.start();
    }
}
