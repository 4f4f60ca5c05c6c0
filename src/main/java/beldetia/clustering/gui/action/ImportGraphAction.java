/*
 * Offers an open chooser filtered to "Graph Save Files (*.gsf)" (Alt+O). It hands the canonical
 * path of a readable selected file to jKlustor.importStructures, and exceptions go to
 * jKlustor.handleError.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorActions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

public class ImportGraphAction extends AbstractAction 
{
    private JKlustor jKlustor;
    private JFileChooser loadDialog;


    public ImportGraphAction(JKlustor jKlustor)
    {
	super();
	this.jKlustor = jKlustor;
	// Built in the constructor and reused, so the last directory is kept.
	initFileChooser();

	this.putValue(Action.NAME, "Open Graph...");
	this.putValue(Action.SHORT_DESCRIPTION, "Open Graph");
	this.putValue(Action.ACTION_COMMAND_KEY, "ImportGraph");
	this.putValue(Action.ACCELERATOR_KEY, 
			  KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_MASK));

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
	try {
            if (loadDialog.showOpenDialog(jKlustor.getClusterViewer())== JFileChooser.APPROVE_OPTION) {
                 // An unreadable selection does nothing and shows no message.
                 if (loadDialog.getSelectedFile().canRead()) {
		     jKlustor.importStructures(loadDialog.getSelectedFile().getCanonicalPath());
                 }
	    }


	} catch (Exception ex) {
	    jKlustor.handleError(ex);
	}
    }

    private void initFileChooser()
    {
	loadDialog = new JFileChooser();
	loadDialog.setDialogTitle("Library MCS: Open Graph");
	loadDialog.setMultiSelectionEnabled(false);
	JKlustorActions.addFileFilter(loadDialog, "gsf", "Graph Save Files (*.gsf)");
    }
}
