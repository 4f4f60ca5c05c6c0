/*
 * Saves the current graph in serialized form, using an ObjectOutputStream handed to the graph's
 * saveGraph, into a file chosen by the user (bound to Alt+S). ".gsf" is appended only when the gsf
 * filter is active and the name has no usable extension. An existing file is replaced only after
 * the user confirms. The file stream is closed in a finally block, and errors from both the save
 * and the close go to jKlustor.handleError.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorActions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

public class ExportGraphAction extends AbstractAction 
{
    private JKlustor jKlustor;
    private JFileChooser saveDialog;


    public ExportGraphAction(JKlustor jKlustor)
    {
	super();
	this.jKlustor = jKlustor;
	// The chooser is built once in the constructor and reused, so it reopens in the last visited
	// directory.
	initFileChooser();

	this.putValue(Action.NAME, "Save Graph...");
	this.putValue(Action.SHORT_DESCRIPTION, "Save Graph");
	this.putValue(Action.ACTION_COMMAND_KEY, "ExportGraph");
	this.putValue(Action.ACCELERATOR_KEY, 
			  KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
	FileOutputStream fo = null;
	try {
	    if(saveDialog.showSaveDialog(jKlustor.getClusterViewer()) == JFileChooser.APPROVE_OPTION) {
		File saveFile =  saveDialog.getSelectedFile();
		FileFilter filter  = saveDialog.getFileFilter();

		// This must match, character for character, the description registered in initFileChooser.
		// Otherwise no extension is ever added.
		if (filter.getDescription().equals("Graph Save Files (*.gsf)")) {
		    String saveFileName  = saveFile.getName();
		    int lastDot = saveFileName.lastIndexOf('.');
		    // Examples: "graph" (lastDot -1) and ".hidden" (lastDot 0) get ".gsf", while "g.txt"
		    // is kept as typed.
		    if (lastDot < 1 || lastDot == saveFileName.length() -1) {
			saveFile = new File(saveFile.getCanonicalPath() + ".gsf");
		    }
		}
		if (overWriteCheck(saveFile)) {
		    fo = new FileOutputStream(saveFile);
		    // Only fo is closed, in the finally block. Flushing oo first pushes the serialized
		    // bytes through to the file before that close.
		    ObjectOutputStream oo = new ObjectOutputStream(fo);

		    jKlustor.getGraph().saveGraph(oo);
		    oo.flush();
		    fo.flush();
		}
	    }
	} catch (Exception ex) {
	    jKlustor.handleError(ex);
	} finally {
	    // A failure while closing is reported separately, even after a failed save has already
	    // been reported.
	    try {
		if (fo != null) {
		    fo.close();
		}
	    } catch (IOException io) {
		jKlustor.handleError(io);
	    }
	}
    }


    private void initFileChooser()
    {
	saveDialog = new JFileChooser();
	saveDialog.setDialogTitle("Library MCS: Save Graph");
	saveDialog.setMultiSelectionEnabled(false);
	JKlustorActions.addFileFilter(saveDialog, "gsf", "Graph Save Files (*.gsf)");
    }

    /**
     * Returns true when the file is absent or the user answers Yes. Any other answer, including
     * closing the prompt, cancels the save.
     */
    private boolean overWriteCheck(File f)
    {
	if( f.exists()) {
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
}
