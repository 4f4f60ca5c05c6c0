package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lets the user pick a journal style file (a .properties file) for the journal style dialog.
 */
public class LoadSaveJSDialog {

    private final SketchPanel panel;
    private LoadJournalStyleDialog loadDialog;
    private File dir;

    public LoadSaveJSDialog(SketchPanel panel) {
        this.panel = panel;
    }

    /** The dialog the chosen file is given to. */
    public void setLoadJSDialog(LoadJournalStyleDialog d) {
        loadDialog = d;
    }

    /** The directory the chooser starts in. */
    public void setFile(File f) {
        dir = f;
    }

    /** Shows the chooser and gives the chosen file to the journal style dialog. */
    public void openFile() {
        // A null dir makes the chooser start in its default directory.
        JFileChooser fc = new JFileChooser(dir);
        fc.setFileFilter(new FileNameExtensionFilter("Journal styles (*.properties)", "properties"));
        // Cancelling, or having no load dialog set, does nothing.
        if (fc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION && loadDialog != null) {
            loadDialog.setFileFromUser(fc.getSelectedFile());
        }
    }
}
