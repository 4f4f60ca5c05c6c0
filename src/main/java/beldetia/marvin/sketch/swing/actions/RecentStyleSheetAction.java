/*
 * Builds the menu actions for recent journal style sheets. The constructor scans the style
 * directory once and records each accepted file's name and full path in two parallel lists. It
 * also fixes the item count at up to three style entries plus a final "More..." entry. getActions
 * creates the delegates on its first call, reuses them afterwards, and hands each style delegate
 * its path before returning them. Of the delegates, only the "More..." entry reacts when
 * triggered, by opening the journal style loading dialog.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.FormatMoleculePanel;
import beldetia.marvin.sketch.swing.modules.InstallStyles;
import beldetia.marvin.sketch.swing.modules.LoadJournalStyleDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RecentStyleSheetAction {

	private static final String TEXT_MORE = "More...";
	
	/**
	 * Upper bound on style entries shown before the "More..." entry.
	 */
	private static final int MAX_RECENT_STYLE_LIMIT = 3;
	
	protected final MolPanel  panel;
	protected Delegate[] delegates;
	
	/**
	 * Parallel to journalStyleFiles: index i in both lists refers to the same file, which
	 * createDelegates and updateDelegates rely on.
	 */
	private ArrayList<String> journalStyles; // name of styles
	private ArrayList<String> journalStyleFiles; // full path of style files
	
	/**
	 * Number of menu entries, including the trailing "More..." entry; it stays 1 when no style
	 * directory was read.
	 */
	private int menuItemCount = 1;
	
	/**
	 * Constructor
	 * @param pan
	 */
	public RecentStyleSheetAction(MolPanel pan) {
		this.panel = pan;
		readDirectory();
		// Example: five style files give min(5, 3) + 1 = 4 entries, while a missing style
		// directory leaves the lists null and gives 1.
		menuItemCount = (journalStyleFiles == null) ? 1
				: Math.min(journalStyleFiles.size(), MAX_RECENT_STYLE_LIMIT) + 1;
	}

	
	public Action[] getActions() {
		if (delegates == null) {
			delegates  = createDelegates();
		}
		return updateDelegates();
	}
	

	/**
	 * Read the style files from the style directory into lists
	 * @return the list of the available styles
	 */
	private List<String> readDirectory() {
		List<String> styles = null;
        // Both lists are only created here, so they stay null unless the style directory exists
        // and really is a directory.
        if (InstallStyles.getStyleDir() != null && InstallStyles.getStyleDir().isDirectory()) {
            PropertiesFileFilter pff = new PropertiesFileFilter();
            File[] flist = InstallStyles.getStyleDir().listFiles();
            journalStyles = new ArrayList<String>(flist.length);
            journalStyleFiles = new ArrayList<String>();
            styles = new ArrayList<String>(flist.length);
            for (int i = 0; i < flist.length; i++) {
                // Only plain files that the properties file filter accepts are recorded;
                // subdirectories and other files are skipped.
                if (flist[i].isFile() && pff.accept(flist[i])) {
                	String fn = flist[i].getPath();
                    String styleName = flist[i].getName();

                    if (styleName == null) {
                        String fni = flist[i].getName();
                        int j = fni.lastIndexOf('.');
                        if (j > 0) {
                            styleName = fni.substring(0, j);
                        }
                    }

                    journalStyleFiles.add(fn);
                    styles.add(styleName);
                    journalStyles.add(flist[i].getName());
                }
            }
        }
        return styles;
	}

	
	private Action[] updateDelegates() {
		List<String> files = journalStyleFiles;
		Action[] result = new Action[menuItemCount];
		// The loop runs over menuItemCount - 1 entries, which by construction never exceeds the
		// list size, so files.get(i) stays in range.
		for (int i = 0; i < menuItemCount - 1; i++) {
			Delegate delegate = delegates[i];
			delegate.setFileName(files.get(i));
			result[i] = delegate;
		}
		// The last slot always holds the "More..." delegate created by createDelegates.
		result[menuItemCount - 1] = delegates[menuItemCount - 1];
		return result;
	}
	
	private Delegate[] createDelegates() {
		Delegate[] result = new Delegate[menuItemCount];
		for (int i = 0; i < menuItemCount - 1; i++) {
			// Style entries are labelled with the file name including its extension; the panel
			// must be a SketchPanel or this cast throws ClassCastException.
			result[i] = new Delegate(journalStyles.get(i), (SketchPanel)panel);			
		}
		result[menuItemCount - 1] = new Delegate(TEXT_MORE, (SketchPanel)panel);
		return result;
	}
	

	/**
	 * Menu action labelled with its name; its behaviour is chosen by comparing that name with
	 * TEXT_MORE.
	 */
	protected static class Delegate extends AbstractAction {
		private String name;
		private SketchPanel panel; 

		public Delegate(String name, SketchPanel panel) {
			this.name  = name;
			this.panel = panel;
			this.putValue(Action.NAME, name);
		}

		public void setFileName(String fileName) {
		
		}

		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only the entry labelled TEXT_MORE responds, opening the style dialog bound to the
			// sketch panel with a fresh FormatMoleculePanel.
			if (this.name.equals(TEXT_MORE)) {
				LoadJournalStyleDialog loadJournalStyleDialog = new LoadJournalStyleDialog(panel, 
						new FormatMoleculePanel(panel, null, null));
                loadJournalStyleDialog.show();				
			}
		}		
	}
	
}
