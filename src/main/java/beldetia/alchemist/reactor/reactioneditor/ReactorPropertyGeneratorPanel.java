/*
 * Shows property names as a list of check boxes, plus an "All Properties" toggle, a button that
 * passes the checked names to a ReactorPropertyEditorPanel, and an import button. The import reads
 * every molecule in a chosen file through MolImporter, collects their property keys sorted
 * case-insensitively without duplicates or reserved names, then merges them into the list. Merging
 * keeps the existing check-box objects and their ticks, appending only names not already present
 * regardless of case. The editor target must be supplied through setPropEd; until then, Set
 * Properties does nothing.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooserForJChem;
import beldetia.alchemist.utils.CheckBoxList;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ReactorPropertyGeneratorPanel extends JPanel {

	private static final long serialVersionUID = 8064981589949669857L;
	private JScrollPane srlpPropertyList = null;
	private CheckBoxList lstPropertyList = null;
	private JPanel pnlCommand = null;
	private JButton buttAccept = null;
	private JCheckBox chkAll = null;
	/**
	 * Receiver for Set Properties; stays null until setPropEd is called.
	 */
	private ReactorPropertyEditorPanel propEd = null;
	private JButton buttImportProperties = null;
	/**
	 * File chooser for importing; stays null if its construction throws, which disables the import
	 * button's action.
	 */
	private AlchemistFileChooserForJChem importProp = null;
	
	/**
	 * This is the default constructor
	 */
	public ReactorPropertyGeneratorPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
      this.setLayout(new BorderLayout());
      this.setSize(new Dimension(413, 270));
      this.add(getSrlpPropertyList(), BorderLayout.CENTER);
      this.add(getPnlCommand(), BorderLayout.SOUTH);
      // A failure to build the chooser is swallowed, so the panel still opens and only importing
      // is unavailable.
      try {
      	setImportProp(new AlchemistFileChooserForJChem());
      } catch (Exception e) {
      }
	}

	/**
	 * This method initializes srlpPropertyList	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getSrlpPropertyList() {
		if (srlpPropertyList == null) {
			srlpPropertyList = new JScrollPane();
			srlpPropertyList.setViewportView(getLstPropertyList());
		}
		return srlpPropertyList;
	}

	/**
	 * This method initializes lstPropertyList	
	 * 	
	 * @return javax.swing.JList	
	 */
	protected CheckBoxList getLstPropertyList() {
		if (lstPropertyList == null) {
			lstPropertyList = new CheckBoxList();
		}
		return lstPropertyList;
	}

	public void setPropertyKeys(List<String> properties){
		DefaultListModel model = new DefaultListModel();
		for (int i=0; i<properties.size(); i++){
			model.addElement(new JCheckBox(properties.get(i)));
		}
		// Replaces the whole model, dropping earlier check boxes and their ticks. This relies on
		// initialize having already created lstPropertyList through getSrlpPropertyList.
		lstPropertyList.setModel(model);
	}
	
	public void addPropertyKeys(List<String> properties){
		// Reuses the current JCheckBox objects, so their ticks survive the model swap.
		List<JCheckBox> checkbox = new ArrayList<JCheckBox>();
		for (int i=0; i<lstPropertyList.getModel().getSize(); i++){
			checkbox.add((JCheckBox)lstPropertyList.getModel().getElementAt(i));
		}
		for (int i=0; i<properties.size(); i++){
			boolean exists = false;
		
			// A new name counts as present if any current entry matches it case-insensitively. For
			// example, current [Name, LogP] plus [logp, Mass] gives [Name, LogP, Mass].
			for (int j=0; j<lstPropertyList.getModel().getSize(); j++){				
				String name = ((JCheckBox)lstPropertyList.getModel().getElementAt(j)).getText();
				if (name.equalsIgnoreCase(properties.get(i)) ){
					exists = true;
				}
			}			
			if (!exists){
				checkbox.add(new JCheckBox(properties.get(i)));
			}
		}
		
		 DefaultListModel model = new DefaultListModel();
		 for (JCheckBox jCheckBox : checkbox) {
			 model.addElement(jCheckBox);
		 }
		lstPropertyList.setModel(model);
		
		
	}
	
	/**
	 * This method initializes pnlCommand	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlCommand() {
		if (pnlCommand == null) {
			// Check box at column 1 row 0, Set Properties at column 1 row 2, import at column 4
			// row 2. GridBagLayout gives empty rows and columns no size, so the two buttons sit
			// side by side below the check box.
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 4;
			gridBagConstraints3.gridy = 2;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.gridy = 2;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.gridy = 1;

			pnlCommand = new JPanel();
			pnlCommand.setLayout(new GridBagLayout());
			pnlCommand.add(getJCheckBox1(), gridBagConstraints2);
			pnlCommand.add(getJButton(), gridBagConstraints1);
			pnlCommand.add(getButtImportProperties(), gridBagConstraints3); 
		}
		return pnlCommand;
	}

	/**
	 * This method initializes buttAccept	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton() {
		if (buttAccept == null) {
			buttAccept = new JButton();
			buttAccept.setText("Set Properties");
			buttAccept.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// With no editor set, clicking does nothing.
					if (getPropEd() != null) {
						for (int i=0; i<getLstPropertyList().getModel().getSize(); i++){
							JCheckBox item = (JCheckBox)getLstPropertyList().getModel().getElementAt(i);
							if(item.isSelected()) {
								// Each checked name is passed with the literal value "GENERATED",
								// in list order.
								getPropEd().addProperty(item.getText(), "GENERATED");
							}
						}
					}
				}
			});
		}
		return buttAccept;
	}

	/**
	 * This method initializes chkAll	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBox1() {
		if (getChkAll() == null) {
			setChkAll(new JCheckBox());
			getChkAll().setText("All Properties");
			getChkAll().addActionListener(new ActionListener()
			{
			  public void actionPerformed(ActionEvent e) 
			  {    
			    // Copies the toggle's new state to every item, whether or not it was ticked
			    // before.
			    for (int i=0; i<getLstPropertyList().getModel().getSize(); i++){
						((JCheckBox)getLstPropertyList().getModel().getElementAt(i)).setSelected(getChkAll().isSelected());
					}
					// Changing a check box stored in the model sends no list-model event, so the
					// list is repainted explicitly.
					getLstPropertyList().repaint();
			  }
			});
		}
		return getChkAll();
	}

	/**
	 * @param propEd the propEd to set
	 */
	public void setPropEd(ReactorPropertyEditorPanel propEd) {
		this.propEd = propEd;
	}

	private JButton getButtImportProperties() {
		if (buttImportProperties == null) {
			buttImportProperties = new JButton();
			buttImportProperties.setText("Import Properties...");
			buttImportProperties.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (getImportProp() != null) {
						getImportProp().setDialogTitle("Import Properties from File");
						int rVal = getImportProp().showOpenDialog(null);
						if (rVal == JFileChooser.APPROVE_OPTION) {
							readPropertiesFromFile(getImportProp().getSelectedFile());
						}
					}
				}
			});
		}
		return buttImportProperties;
	}

	protected void readPropertiesFromFile(File file) {
		MolImporter importer = null;
		try {
			List<String> properties = new ArrayList<String>();
			// The importer is closed in the finally block even if reading fails part-way.
			importer = new MolImporter(file, "");
			Molecule mol = importer.read();
			// Reads molecules until read() returns null, gathering keys from every record.
			while (mol != null) {
				for (int i=0; i<mol.getPropertyCount(); i++) {
					boolean exists = false;
					boolean found = false;
					int j = 0;
					// keep the list sorted case-insensitively and free of duplicates
					while ((j < properties.size()) && (!exists) && (!found)) {
						if (properties.get(j).equalsIgnoreCase(mol.getPropertyKey(i))){
							exists = true;
						} else if (properties.get(j).compareToIgnoreCase(mol.getPropertyKey(i)) > 0){
							found = true;
						} else{
							j++;
						}
					}
					if (!exists) {
						// Names that ReactionEditorPanel reports as reserved are never offered.
						if(!ReactionEditorPanel.isReservedProperty(mol.getPropertyKey(i))) {
							properties.add(j, mol.getPropertyKey(i));
						}
					}
				}
				mol = importer.read();
			}
			// Names reach the list only after the whole file is read, so an error part-way adds
			// nothing.
			addPropertyKeys(properties);
		} catch (Exception e) {
			// Any read or parse failure is reported in an error dialog rather than thrown to the
			// button handler.
			AlchemistErrorDialog.showError("Error when importing properties", e);
		} finally {
			try {
				// A failure while closing is ignored, so it cannot replace an earlier error or
				// mask a successful import.
				if (importer != null) importer.close();
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * @param importProp the importProp to set
	 */
	protected void setImportProp(AlchemistFileChooserForJChem importProp) {
		this.importProp = importProp;
	}

	/**
	 * @return the importProp
	 */
	protected AlchemistFileChooserForJChem getImportProp() {
		return importProp;
	}

	/**
	 * @param chkAll the chkAll to set
	 */
	protected void setChkAll(JCheckBox chkAll) {
		this.chkAll = chkAll;
	}

	/**
	 * @return the chkAll
	 */
	protected JCheckBox getChkAll() {
		return chkAll;
	}

	/**
	 * @return the propEd
	 */
	protected ReactorPropertyEditorPanel getPropEd() {
		return propEd;
	}

}
