/*
 * Builds a panel that lets the user choose between default standardization and a custom
 * configuration string, and opens a configuration editor for the custom one. The custom string
 * comes from TableInfo.getStandardizerConfig for the connection and table name, and later from the
 * string the editor returns. A null string selects the default button. getPanel must run before
 * setTableName, because setTableName updates the radio buttons and editor button that getPanel
 * creates. getConfig reports null for default, otherwise the current string.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.TableInfo;
import beldetia.jchem.gui.standardization.StandardizationConfigEditor;
import beldetia.jchem.gui.standardization.model.StandardizationConfigEditorModel;
import beldetia.util.ConnectionHandler;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;

class StandardizationChooser {

    final Dialog owner;

    private String stConfig;
    private String category;
    private JRadioButton customStandRadioButton;
    private JRadioButton defaultStandRadioButton;
    private JButton editorButton;
    
    private ConnectionHandler conh = null;
    private String tableName = null;
    
    public StandardizationChooser(Dialog owner) {
        this.owner = owner;
        // Category passed to the editor model when the constructor is given none.
        category = "molecule";
    }
    
    public StandardizationChooser(Dialog owner, ConnectionHandler conh, String tableName) {
        this.owner = owner;
        this.conh = conh;
        this.tableName = tableName;
        category = "molecule";
    }
    
    public StandardizationChooser(Dialog owner, ConnectionHandler conh, String tableName, String category) {
        this.owner = owner;
        this.conh = conh;
        this.tableName = tableName;
        this.category = category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    
    /**
     * Rereads the table's stored configuration and updates the buttons to match; getPanel must
     * have run first, or the button fields are still null.
     */
    public void setTableName(String tableName) {
    	this.tableName = tableName;
    	readStandardizerConfiguration();
    	setSelectedRadioButton();
    }
    
    private void readStandardizerConfiguration() {
    	// Without a connection or table name, the current stConfig is kept; a failed query resets
    	// it to null, which selects default.
    	if (conh == null || tableName == null) {
    		return;
    	}
        try {
        	stConfig = TableInfo.getStandardizerConfig(conh, tableName); 
        } catch (SQLException e) {
            e.printStackTrace();
            stConfig = null;
        }
    }

    /**
     * Each call makes new buttons and replaces the fields, so getConfig and setTableName act on
     * the most recently built panel. The initial selection follows stConfig: a non-null string
     * selects custom and enables the editor button.
     */
    public JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new BevelBorder(BevelBorder.RAISED));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.WEST;
        
        customStandRadioButton = getCustomStandRadioButton();
        defaultStandRadioButton = new JRadioButton("Default standardization");
        defaultStandRadioButton.addActionListener(
        		new ActionListener() {
                    @Override
					public void actionPerformed(ActionEvent e) {
                        // Default standardization needs no editor, so the editor button is
                        // disabled.
                        if (defaultStandRadioButton.isSelected()) {
                            editorButton.setEnabled(false);
                        }
                    }
        		}
        );

        ButtonGroup bg = new ButtonGroup();
        bg.add(customStandRadioButton);
        bg.add(defaultStandRadioButton);

        editorButton = new JButton();
        editorButton.setText("Open Standardizer Editor");
        editorButton.addActionListener(
        		new java.awt.event.ActionListener() {
        			@Override
					public void actionPerformed(java.awt.event.ActionEvent evt) {
        				try {
							configureStandardizationActionPerformed(owner);
						} catch (Exception e) {
							e.printStackTrace();
						}
        			}
        		}
        );

        setSelectedRadioButton();
        
        gc.gridwidth = 2;
        panel.add(new JLabel("Standardization"), gc);
        gc.gridy = 1;
        gc.gridwidth = 1;
        // A 30-pixel-wide spacer spanning both radio rows indents the buttons under the label,
        // which sits in column 1.
        gc.gridheight = 2;
        panel.add(Box.createRigidArea(new Dimension(30, 10)), gc);

        gc.gridy = 1;
        gc.gridx = 1;
        gc.gridheight = 1;
        panel.add(defaultStandRadioButton, gc);
        gc.gridy++;
        panel.add(customStandRadioButton, gc);

        gc.gridy++;
        // Wide side insets keep the editor button narrower than the panel and centered.
        gc.insets = new Insets(10, 60, 5, 60);
        gc.anchor = GridBagConstraints.CENTER;
        panel.add(editorButton, gc);
        return panel;
    }

    /**
     * Retrieves user's setting.
     * @return null is returned if the default standardization is selected otherwise
     *         the standardization configuration is returned.
     */
    public String getConfig() {
        // While default is selected, any string left in stConfig is ignored.
        return defaultStandRadioButton.isSelected() ? null : stConfig;
    }
    
    private void setSelectedRadioButton() {
    	if (stConfig != null) {
    		defaultStandRadioButton.setSelected(false);
    		customStandRadioButton.setSelected(true);
    		editorButton.setEnabled(true);
    	}
    	else {
    		defaultStandRadioButton.setSelected(true);
    		customStandRadioButton.setSelected(false);
    		editorButton.setEnabled(false);
    	}
    }

    private JRadioButton getCustomStandRadioButton() {
    	JRadioButton button = new JRadioButton("Custom standardization");
        button.addActionListener(
            new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent event) {
                    try {
                        editorButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
        return button;
    }

    /**
     * Passes the category and the current string to the editor model and shows the editor. After
     * show returns, it takes the model's string as the new stConfig, so a later getConfig returns
     * the edited configuration while custom is selected.
     */
    private void configureStandardizationActionPerformed(Dialog owner) throws FileNotFoundException {
        StandardizationConfigEditorModel standardizationConfigEditorModel =
                new StandardizationConfigEditorModel(category, stConfig);
        StandardizationConfigEditor configEditor =
                new StandardizationConfigEditor(owner, standardizationConfigEditorModel);
        configEditor.show();
        stConfig = standardizationConfigEditorModel.getConfigString();
    }
}
