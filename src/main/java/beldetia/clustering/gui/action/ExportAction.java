/*
 * Shows a lazily built export dialog and writes the clustered structures as SDF, SMILES or
 * Graphviz dot. One actionPerformed serves both the menu action and the dialog's own Browse, OK
 * and Cancel buttons, choosing what to do from the action command. Browse sets exportType from the
 * chosen file filter and enables only the options that type uses. OK fixes the file extension,
 * asks before overwriting, runs the writer for exportType and then hides the dialog. Any other
 * command syncs the content radio buttons with the marked graph nodes and shows the dialog.
 * Exceptions from any path go to jKlustor.handleError.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.LibraryMCS;
import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorActions;
import beldetia.clustering.gui.JKlustorDialog;
import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

public class ExportAction extends AbstractAction 
{
    /**
     * Codes held in exportType; OK writes OTHER_FILE exactly like SDF_FILE.
     */
    private static final int SDF_FILE = 1;
    private static final int SMILES_FILE = 2;
    private static final int DOT_FILE = 3;
    private static final int OTHER_FILE = 4;
    private JFileChooser exportFileChooser;
    /**
     * The four radio buttons share one ButtonGroup, so at most one is selected. The writers read
     * them directly when OK is pressed.
     */
    JRadioButton saveAll;
    JRadioButton saveBottom;
    JRadioButton saveSelected;
    JRadioButton saveExtended;
    /**
     * Stays null until the first actionPerformed, which builds the dialog and the file chooser
     * together. The null check is the only guard, so both exist in every later call.
     */
    private JDialog parameterDialog = null;
    private JTextField locationTF;
    private JCheckBox saveIdentifier;
    private JCheckBox saveParentID;
    private JCheckBox saveParentSmiles;
    private JCheckBox saveElementCount;

    /**
     * Kept across dialog openings and changed only by Browse. A typed path is therefore written in
     * the last browsed type: with the SDF default, "out.smiles" is saved as "out.smiles.sdf".
     */
    private int exportType = SDF_FILE; //Default save file to SDF
    /**
     * Taken from the location field when OK is pressed; Browse fills that field.
     */
    private File outputFile = null;
    private JKlustor jKlustor;


    public ExportAction(JKlustor jKlustor)
    {
	super();
	this.jKlustor = jKlustor;
 
	ImageIcon exportIcon = new ImageIcon(JKlustor.class.getResource("icons/save.png"));
	this.putValue(Action.NAME, "Save as...");
	this.putValue(Action.SMALL_ICON, exportIcon);
	this.putValue(Action.SHORT_DESCRIPTION, "Save Structures");
	this.putValue(Action.ACTION_COMMAND_KEY, "Export");
        // Ctrl+S.
        this.putValue(Action.ACCELERATOR_KEY, 
		      KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
    }

    /**
     * getFileType later maps the selected filter to a type by searching its description for
     * "*.sdf", "*.smiles" or "*.dot". Any filter added here must keep that pattern in its
     * description, or it falls back to OTHER_FILE.
     */
    private void initFileChooser()
    {
	exportFileChooser = new JFileChooser();
	exportFileChooser.setDialogTitle("Library MCS: Save Structures");
	exportFileChooser.setMultiSelectionEnabled(false);
        JKlustorActions.addFileFilter(exportFileChooser, "dot", "Graphviz/dot files (*.dot)");
	exportFileChooser.addChoosableFileFilter(new MolFileFilter("smiles"));
	exportFileChooser.addChoosableFileFilter(new MolFileFilter("sdf"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
	try {
	    // Builds the dialog first, because the Browse, OK and Cancel branches all use
	    // parameterDialog and its fields.
	    if (parameterDialog == null) {
		initParameterDialog();
		initFileChooser();
	    }
	    if(e.getActionCommand().equals("Browse")) {
		int result = exportFileChooser.showSaveDialog(parameterDialog);
		if (result == JFileChooser.APPROVE_OPTION) {
		    // The type comes from the active filter, not from the typed name, and
		    // checkFileExtension then appends that type's extension.
		    int type = getFileType(exportFileChooser.getFileFilter());
		    outputFile = checkFileExtension(exportFileChooser.getSelectedFile(), type);
		    parameterDialog.requestFocus();
		    // OTHER_FILE is kept here, and OK writes it as SDF since checkFileExtension has
		    // already appended ".sdf".
		    switch (type) {
		    case SDF_FILE: exportType = SDF_FILE; break;
		    case SMILES_FILE: exportType = SMILES_FILE; break;
		    case DOT_FILE: exportType = DOT_FILE; break;
		    default : exportType = OTHER_FILE;
		    }
		    // Only the text field carries the path forward, because OK rebuilds outputFile from
		    // it. A path edited after browsing still counts.
		    locationTF.setText(outputFile.getCanonicalPath());
		    updateFieldsOnType();
		} else {
		    parameterDialog.requestFocus();
		}
		// Returns without hiding, so the dialog stays open for the rest of the settings.
		return;
	    }
	    if (e.getActionCommand().equals("OK")) {
		String location = locationTF.getText().trim();
		// An empty or blank location does nothing and leaves the dialog open, without a message.
		if (location.length() == 0) {
		    parameterDialog.requestFocus();
		    return;
		}
		outputFile = checkFileExtension(new File(location), exportType);
		// If the user declines the overwrite, nothing is written and the dialog stays open for
		// another path.
		if (!overWriteCheck(outputFile)) {
		    parameterDialog.requestFocus();
		    return;
		}
		switch(exportType) {
		case OTHER_FILE:
		case SDF_FILE:
		    exportToSDF(outputFile, saveParentID.isSelected(), saveElementCount.isSelected());
		    break;
		case SMILES_FILE:
		    // SMILES export only honours the Selection choice, the extended one counting as
		    // Selection (reopening the dialog enables it again); the bottom radio button is not
		    // passed on.
		    exportToSmiles(outputFile, saveSelected.isSelected() || saveExtended.isSelected(), saveParentSmiles.isSelected(),
				   saveIdentifier.isSelected(), saveParentID.isSelected(), saveElementCount.isSelected());
		    break;
		case DOT_FILE:
		    exportToDot(outputFile);
		    break;
                default:
                    break;
		}

		// Hidden only after the writer returns. If it throws, the catch reports the error and the
		// dialog stays visible.
		parameterDialog.setVisible(false);
		return;
	    }
	    if (e.getActionCommand().equals("Cancel")) {
		parameterDialog.setVisible(false);
		return;
	    }
	    // Reached for the action's own trigger, with any command other than Browse, OK or Cancel.
	    updateContentGroup();
	    parameterDialog.setVisible(true);
	} catch(Exception ex) {
	    jKlustor.handleError(ex);
	}
    }


    /**
     * Builds the components into a GridBagLayout. The even columns 0, 2, 4 and 6 are fixed-width
     * spacers, and the odd rows are gaps between option rows. The Browse button and the button bar
     * route their clicks back to this action.
     */
    private void initParameterDialog()
    {
	JPanel contentPanel;
	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	JLabel title3;
	JButton button1;
	JLabel title2;
	JLabel title1;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
	// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
	contentPanel = new JPanel();
	title3 = new JLabel();
	locationTF = new JTextField();
	button1 = new JButton();
	title2 = new JLabel();
	saveAll = new JRadioButton("All nodes", true);
	saveBottom = new JRadioButton("Input structures only");
	saveSelected = new JRadioButton("Selection");
	saveExtended = new JRadioButton("Selection with input structures");
    	ButtonGroup selgr = new ButtonGroup();
        selgr.add(saveAll);
        selgr.add(saveBottom);
        selgr.add(saveSelected);
        selgr.add(saveExtended);
	title1 = new JLabel();
	saveIdentifier = new JCheckBox("Identifier");
	saveParentID = new JCheckBox("Parent identifier");
	saveParentSmiles = new JCheckBox("Parent smiles");
	saveElementCount = new JCheckBox("Element count of cluster");

	//======== contentPanel ========
	{
	    contentPanel.setLayout(new GridBagLayout());
	    ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {11, 0, 5, 0, 11, 0, 5, 0, 0};
	    ((GridBagLayout)contentPanel.getLayout()).rowHeights = new int[] {0, 11, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
	    ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};
	    ((GridBagLayout)contentPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4};

	    //---- title3 ----
	    title3.setText("Location:");
	    contentPanel.add(title3, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
							    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							    new Insets(0, 0, 0, 0), 0, 0));
	    //---- locationTF ----

	    contentPanel.add(locationTF, new GridBagConstraints(3, 0, 3, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

	    //---- button ----
	    button1.setText("Browse...");
	    // The "Browse" command is what actionPerformed checks to open the file chooser.
	    button1.setActionCommand("Browse");
	    button1.addActionListener(this);

	    contentPanel.add(button1, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
							     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							     new Insets(0, 0, 0, 0), 0, 0));

	    //---- title2 ----
	    title2.setText("Content:");
	    contentPanel.add(title2, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
							    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							    new Insets(0, 0, 0, 0), 0, 0));

	    contentPanel.add(saveAll, new GridBagConstraints(1, 4, 3, 1, 0.0, 0.0,
							     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							     new Insets(0, 0, 0, 0), 0, 0));


	    contentPanel.add(saveBottom, new GridBagConstraints(1, 6, 3, 1, 0.0, 0.0,
								     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								     new Insets(0, 0, 0, 0), 0, 0));
	    contentPanel.add(saveSelected, new GridBagConstraints(1, 8, 3, 1, 0.0, 0.0,
								  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								  new Insets(0, 0, 0, 0), 0, 0));

	    contentPanel.add(saveExtended, new GridBagConstraints(1, 10, 3, 1, 0.0, 0.0,
								  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								  new Insets(0, 0, 0, 0), 0, 0));

	    //---- title1 ----
	    title1.setText("Additional Fields:");
	    contentPanel.add(title1, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
							    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							    new Insets(0, 0, 0, 0), 0, 0));

	    contentPanel.add(saveIdentifier, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
								    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								    new Insets(0, 0, 0, 0), 0, 0));

	    contentPanel.add(saveParentID, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
								     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								     new Insets(0, 0, 0, 0), 0, 0));
	    contentPanel.add(saveParentSmiles, new GridBagConstraints(5, 8, 1, 1, 0.0, 0.0,
								     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								     new Insets(0, 0, 0, 0), 0, 0));

	    contentPanel.add(saveElementCount, new GridBagConstraints(5, 10, 3, 1, 0.0, 0.0,
								     GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								     new Insets(0, 0, 0, 0), 0, 0));


	}
	// JFormDesigner - End of component initialization  //GEN-END:initComponents
	/// Building parameterDialog
	//======== dialogPane ========
	JPanel dialogPane = new JPanel();
	dialogPane.setBorder(new EmptyBorder(8, 8, 8, 8));
	dialogPane.setLayout(new BorderLayout());
	dialogPane.add(contentPanel, BorderLayout.CENTER);

	//======== buttonBar ========
	JPanel buttonBar=createButtonBar();

	dialogPane.add(buttonBar, BorderLayout.SOUTH);

	// The dialog is owned by the cluster viewer. pack runs before setLocationRelativeTo so that
	// the size is known when the dialog is centred.
	parameterDialog = new JKlustorDialog(jKlustor.getClusterViewer());

	parameterDialog.setTitle("Export Data");
	parameterDialog.getContentPane().setLayout(new BorderLayout());
	parameterDialog.getContentPane().add(dialogPane);
	parameterDialog.pack();
	parameterDialog.setLocationRelativeTo(jKlustor.getClusterViewer());
	parameterDialog.setResizable(false);
    }


    /**
     * OK and Cancel carry the commands actionPerformed dispatches on. Column 0 has weight 1.0, so
     * the two 75-pixel button columns are pushed to the right.
     */
    private JPanel createButtonBar()
    {
	JPanel buttonBar = new JPanel();
	buttonBar.setBorder(new EmptyBorder(17, 0, 0, 0));
	buttonBar.setLayout(new GridBagLayout());
	((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 75, 6, 75, 0};
	((GridBagLayout)buttonBar.getLayout()).rowHeights = new int[] {0, 0};
	((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0, 0.0, 1.0E-4};
	((GridBagLayout)buttonBar.getLayout()).rowWeights = new double[] {0.0, 1.0E-4};

	//---- okButton ----
	JButton okButton = new JButton("OK");
	okButton.setActionCommand("OK");
	okButton.addActionListener(this);
	buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						       new Insets(0, 0, 0, 0), 0, 0));

	//---- cancelButton ----
	JButton cancelButton = new JButton("Cancel");
	cancelButton.setActionCommand("Cancel");
	cancelButton.addActionListener(this);
	buttonBar.add(cancelButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
							   GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							   new Insets(0, 0, 0, 0), 0, 0));
	return buttonBar;
    }



    //Update Export Content selectors in settings dialog to actual selection
    private void updateContentGroup()
    {
       // With no marked nodes, this selects "All nodes" and disables both selection options.
       // Otherwise it preselects "Selection". It runs every time the dialog is opened, so earlier
       // radio choices are overwritten.
       boolean noneMarked =  (jKlustor.getGraph().getMarkedNodeCount() == 0);
       this.saveAll.setSelected(noneMarked);
       this.saveSelected.setSelected(!noneMarked);
       this.saveSelected.setEnabled(!noneMarked);
       this.saveExtended.setEnabled(!noneMarked);
    }

    /**
     * For dot, all additional fields are disabled. SDF re-enables only parent ID and element
     * count, plus "Input structures only". Every other type disables "Input structures only" and
     * "Selection with input structures". It runs only after Browse, so until then the controls
     * keep their creation-time enabled state.
     */
    private void updateFieldsOnType()
    {
 	boolean notDot = (this.exportType != DOT_FILE);
	this.saveIdentifier.setEnabled(notDot);
	this.saveParentID.setEnabled(notDot);
	this.saveParentSmiles.setEnabled(notDot);
	this.saveElementCount.setEnabled(notDot);
	this.saveBottom.setEnabled(false);
	if (this.exportType == SDF_FILE) {
	    this.saveIdentifier.setEnabled(false);
	    this.saveParentSmiles.setEnabled(false);
	    this.saveBottom.setEnabled(true);
	 }
	if (this.exportType != SDF_FILE) {
            if (this.saveExtended.isSelected())
		this.saveSelected.setSelected(true);                
	    this.saveExtended.setEnabled(false);
	}
    }

    /**
     * Returns true when the file does not exist or the user answers Yes.
     */
    private boolean overWriteCheck(File f)
    {
	if( f.exists()) {
	    // Only an explicit Yes overwrites; closing the prompt returns CLOSED_OPTION and cancels.
	    if (JOptionPane.YES_OPTION != JOptionPane.showOptionDialog(jKlustor.getClusterViewer(),
								      "Overwrite selected file?",
								      "File exists",
								      JOptionPane.YES_NO_OPTION,
								      JOptionPane.QUESTION_MESSAGE,
								      null,null,null)) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Example: the dot filter described as "Graphviz/dot files (*.dot)" yields DOT_FILE. A
     * description with none of the three patterns yields OTHER_FILE.
     */
    private int getFileType(FileFilter filter)
    {
	String desc = filter.getDescription();
	if (desc.indexOf("*.sdf") > -1) {
	    return SDF_FILE;
	} else if (desc.indexOf("*.smiles") > -1) {
	    return SMILES_FILE;
	} else if (desc.indexOf("*.dot") > -1) {
	    return DOT_FILE;
	} else {
	    return OTHER_FILE;
	}
    }

    /**
     * The check is a case-sensitive suffix match on the name. For example, "/tmp/run" with
     * SMILES_FILE becomes "/tmp/run.smiles", and "a.SDF" with SDF becomes "a.SDF.sdf".
     * getCanonicalPath can throw an IOException, which propagates.
     */
    private File checkFileExtension(File f, int type) throws Exception
    {
	String saveFileName  = f.getName();
	String ext;
	switch (type) {
 	case (SMILES_FILE):
	    ext = ".smiles";
	    break;
	case (DOT_FILE):
	    ext = ".dot";
	    break;
        default:
	    ext = ".sdf";
	    break;
	}

	if (!saveFileName.endsWith(ext)) {
	    f = new File(f.getCanonicalPath() + ext);
	} 
	return f; 
    }

    /**
     * Streams molecules from the cluster enumerator into an SDF exporter. Property edits are made
     * on the result of clone(), not on the enumerated molecule itself.
     */
    private void exportToSDF(File f, boolean saveParent, boolean saveElementCount) throws Exception
    {
	FileOutputStream fo = new FileOutputStream(f);
	BufferedOutputStream bo = new BufferedOutputStream(fo);
	MolExporter molExporter = new MolExporter(bo,"sdf");
        // The first flag is true for "Input structures only" or the extended choice, and the
        // second for "Selection" or the extended choice. So "All nodes" passes (false, false) and
        // the extended choice passes (true, true).
        LibraryMCS.ClusterEnumerator enumerator=jKlustor.
                  getLibMCS().getClusterEnumerator(saveBottom.isSelected() || saveExtended.isSelected(),
                                        saveSelected.isSelected() || saveExtended.isSelected());
        while(enumerator.hasNext())  {
            Molecule mol=enumerator.next().clone();
            // RG is removed from every written molecule, whatever the check boxes say.
            mol.setProperty("RG", null);  //remove RG property
	    // Input structures are labeled with ClusterID: drop their ID field
            if (mol.getProperty("ClusterID") != null) {
		mol.setProperty("ID",null);
	    }
	    // Parent ID and element count survive only when their check boxes are ticked.
	    if (!saveParent) mol.setProperty("ParentID",null);
	    if (!saveElementCount) mol.setProperty("ElementCount",null);
	    molExporter.write(mol);
	}
	// Closes the exporter first so that it can flush into the buffered stream before the streams
	// close.
	molExporter.close();
	bo.close();
	fo.close();
    }

    /**
     * The graph's saveSmiles formats every record. This method only opens the file and passes the
     * flags through in order.
     */
    private void exportToSmiles(File f, boolean saveSelectedOnly, boolean saveParent, 
				boolean saveID, boolean saveParentID, boolean saveElementCount) throws Exception
    {
	FileOutputStream fo = new FileOutputStream(f);
	BufferedOutputStream bo = new BufferedOutputStream(fo);
	jKlustor.getGraph().saveSmiles( bo, saveSelectedOnly, saveParent, 
					saveID, saveParentID, saveElementCount);
	// Flushes the buffer before closing so the tail of the SMILES output reaches the file.
	bo.flush();
	bo.close();

    }

    /**
     * The graph writes its dot text into a buffered stream over the file. The stream is flushed
     * and then closed.
     */
    private void exportToDot(File f) throws Exception
    {
	FileOutputStream fo = new FileOutputStream(f);
	BufferedOutputStream bo = new BufferedOutputStream(fo);
	jKlustor.getGraph().saveDotFormat(bo);
	bo.flush();
	bo.close();
	fo.close();
    }
}
