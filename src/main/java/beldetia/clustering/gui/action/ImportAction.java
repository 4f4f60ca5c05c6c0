/*
 * Offers an open-file chooser (Ctrl+O) for structure files. It passes the canonical path of the
 * chosen file to jKlustor.importStructures, and only when the file is readable. Errors, including
 * failures in getCanonicalPath, are sent to jKlustor.handleError.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class ImportAction extends AbstractAction
{

    /**
     * Text, title and button labels for the merge prompt built by showCloseConfirmDialog.
     */
    private static final String confirmText =
        "Merge structures into current clusters?";
    private static final String confirmTitle =
        "Merge structures";
    private static final Object[] confirmOptions =
        {"Merge", "No"};
    JKlustor jKlustor;
    private JFileChooser importDialog;

    public ImportAction(JKlustor jKlustor)
    {
	super();
        this.jKlustor = jKlustor;

	// Built once so the chooser keeps its directory and filter between invocations.
	initChooser();

	ImageIcon importIcon = new ImageIcon(JKlustor.class.getResource("icons/open.png"));
	this.putValue(Action.NAME, "Open...");
        this.putValue(Action.SMALL_ICON, importIcon);
	this.putValue(Action.SHORT_DESCRIPTION, "Open Structures");
	this.putValue(Action.ACTION_COMMAND_KEY, "Import");
	this.putValue(Action.ACCELERATOR_KEY, 
   		      KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
	try {
            if (importDialog.showOpenDialog(jKlustor.getClusterViewer())== JFileChooser.APPROVE_OPTION) {
                 // An unreadable file is skipped without any message.
                 if (importDialog.getSelectedFile().canRead()) {
                     jKlustor.importStructures(importDialog.getSelectedFile().getCanonicalPath());
		}
            }
	} catch(Exception ex) {
	    jKlustor.handleError(ex);
	}
    }
    
    
    private void initChooser()
    {
	importDialog = new JFileChooser();
	importDialog.setDialogTitle("Library MCS: Open Structures");
	importDialog.setMultiSelectionEnabled(false);
	importDialog.addChoosableFileFilter(new MolFileFilter("sdf"));
	importDialog.addChoosableFileFilter(new MolFileFilter("smiles"));
	importDialog.addChoosableFileFilter(new MolFileFilter("ALL_STRUCTURE_FILES"));
    }

   
    /**
     * Returns the index of the chosen button: 0 for "Merge", 1 for "No", or
     * JOptionPane.CLOSED_OPTION when the prompt is closed. "No" is the default.
     */
    private int showCloseConfirmDialog()
    {
        return JOptionPane.showOptionDialog(this.jKlustor.getClusterViewer(),
            confirmText,
            confirmTitle,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
                                            null,
                                            confirmOptions,
                                            confirmOptions[1]);
    }
}
