package beldetia.clustering.gui;

import beldetia.clustering.gui.action.ExportAction;
import beldetia.clustering.gui.action.ExportGraphAction;
import beldetia.clustering.gui.action.ImportAction;
import beldetia.clustering.gui.action.ImportGraphAction;
import beldetia.clustering.gui.action.LevelClusteringAction;
import beldetia.clustering.gui.action.LicenseAction;
import beldetia.license.LicenseException;
import beldetia.license.LicenseManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The actions of the JKlustor window, shared by its menu bar and tool bar, and its error
 * reporting.
 */
public class JKlustorActions {

    private final JKlustor jKlustor;

    final Action importAction;
    final Action addAction;
    final Action importGraphAction;
    final Action exportAction;
    final Action exportGraphAction;
    final Action clusteringAction;
    final Action levelClusteringAction;
    final Action optionsAction;
    final Action reportAction;
    final Action treeTableModeAction;
    final Action mviewModeAction;
    final Action rgroupModeAction;
    final Action licenseAction;
    final Action exitAction;

    /**
     * @param jKlustor the window the actions work on
     */
    public JKlustorActions(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        importAction = new ImportAction(jKlustor);
        importGraphAction = new ImportGraphAction(jKlustor);
        exportAction = new ExportAction(jKlustor);
        exportGraphAction = new ExportGraphAction(jKlustor);
        levelClusteringAction = new LevelClusteringAction(jKlustor);
        licenseAction = new LicenseAction(jKlustor);
        // The bound method references used below need a non-null window; Java throws at the point
        // a reference is created otherwise.
        addAction = new SimpleAction("Add Structures...", "Add structures to the clustered set", this::addStructures);
        clusteringAction = new SimpleAction("Cluster", "Cluster the structures again with the current options",
                jKlustor::clustering);
        clusteringAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
        optionsAction = new SimpleAction("Options...", "Clustering options", this::showOptions);
        reportAction = new SimpleAction("Report", "Statistics of the clustering", jKlustor::showReport);
        treeTableModeAction = new SimpleAction("Tree Table", "Show the hierarchy as a tree table", jKlustor::setTreeTableMode);
        mviewModeAction = new SimpleAction("Dendrogram and Structures", "Show the dendrogram and the marked structures",
                jKlustor::setMViewMode);
        rgroupModeAction = new SimpleAction("R-group Decomposition", "Show the dendrogram and the R-group decomposition",
                jKlustor::setRGroupMode);
        exitAction = new SimpleAction("Exit", "Close the window", this::exit);
        exitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
    }

    /**
     * Adds a filter of the extension to the chooser.
     * @param chooser the file chooser
     * @param extension the extension without the dot
     * @param description the text shown for the filter
     */
    public static void addFileFilter(JFileChooser chooser, String extension, String description) {
        chooser.addChoosableFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // The match ignores case, and directories pass so that the user can browse into
                // them.
                return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
            }

            @Override
            public String getDescription() {
                return description;
            }
        });
    }

    /**
     * Reports an error in a dialog; a licence refusal is shown with the licence panel.
     */
    public void handleErrors(Throwable t) {
        // A licence refusal gets the licence panel instead of its message.
        if (t instanceof LicenseException) {
            JOptionPane.showOptionDialog(jKlustor.getClusterViewer(),
                    LicenseManager.getLicenseExceptionPanel((LicenseException) t), "Error",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null);
            return;
        }
        // For exceptions without a message, such as many NullPointerExceptions, the class name is
        // shown instead.
        String msg = t.getMessage() != null ? t.getMessage() : t.toString();
        JOptionPane.showMessageDialog(jKlustor.getClusterViewer(), msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /** Closes the window as its Exit menu item does. */
    public void invokeExitAction() {
        // Going through actionPerformed means any RuntimeException during exit is shown by
        // handleErrors, as for the menu item.
        exitAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Exit"));
    }

    private void exit() {
        // With no viewer there is no window to dispose, and only onRemove runs.
        Window w = jKlustor.getClusterViewer() == null ? null
                : SwingUtilities.getWindowAncestor(jKlustor.getClusterViewer());
        jKlustor.onRemove();
        if (w != null) {
            w.dispose();
        }
    }

    private void addStructures() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Library MCS: Add Structures");
        // A cancelled chooser adds nothing.
        if (chooser.showOpenDialog(jKlustor.getClusterViewer()) == JFileChooser.APPROVE_OPTION) {
            try {
                jKlustor.addStructures(chooser.getSelectedFile().getPath());
            } catch (Exception e) {
                handleErrors(e);
            }
        }
    }

    private void showOptions() {
        JKlustorOptionsDialog d = new JKlustorOptionsDialog(jKlustor.getClusterViewer());
        jKlustor.getDataImporter().initOptionsDialog(d);
        // A modal dialog makes setVisible block until it closes, so the options are applied only
        // afterwards.
        d.setModal(true);
        d.setVisible(true);
        jKlustor.getDataImporter().applyOptions(d);
    }

    /** An action that runs a task and reports its errors. */
    private final class SimpleAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private final Runnable task;

        SimpleAction(String name, String description, Runnable task) {
            super(name);
            putValue(Action.SHORT_DESCRIPTION, description);
            this.task = task;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only RuntimeExceptions are caught; the tasks are Runnables and throw no checked
            // ones, and Errors pass through.
            try {
                task.run();
            } catch (RuntimeException ex) {
                handleErrors(ex);
            }
        }
    }
}
