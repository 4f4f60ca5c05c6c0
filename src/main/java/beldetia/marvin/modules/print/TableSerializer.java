package beldetia.marvin.modules.print;

import beldetia.formats.MolExporter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.SwingUtilities;

/**
 * Writes the molecules of a viewer table to a temporary MRV file on a background thread, so that a
 * long table can be printed page by page from the file. When the file is complete the listeners get
 * a "fileSaveEnd" event whose new value is this serializer.
 */
public class TableSerializer {

    private final ViewPanel viewPanel;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private File file;
    private int molCount;

    public TableSerializer(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    public void addListener(PropertyChangeListener l) {
        listeners.addPropertyChangeListener(l);
    }

    public void removeListener(PropertyChangeListener l) {
        listeners.removePropertyChangeListener(l);
    }

    /** @return the written file, null until it is complete */
    public File getFile() {
        return file;
    }

    /** @return the number of molecules written */
    public int getMolCount() {
        return molCount;
    }

    /** Starts writing the table; the listeners are told on the event thread when it is done. */
    public void saveViewPanelInBackground() {
        // Each call starts its own thread and writes its own file. The cells are read on this
        // thread, not the event thread.
        Thread t = new Thread(() -> {
            try {
                File f = File.createTempFile("table", ".mrv");
                // The file is deleted when the JVM exits, not when printing ends.
                f.deleteOnExit();
                int n = 0;
                try (OutputStream os = new FileOutputStream(f)) {
                    MolExporter exporter = new MolExporter(os, "mrv");
                    for (int i = 0; i < viewPanel.getCellCount(); i++) {
                        MDocument doc = viewPanel.getDocument(i);
                        // Cells without a document, or whose main graph is not a Molecule, are
                        // skipped. molCount can then be less than getCellCount, and record indexes
                        // then differ from cell indexes.
                        if (doc != null && doc.getMainMoleculeGraph() instanceof Molecule) {
                            exporter.write((Molecule) doc.getMainMoleculeGraph());
                            n++;
                        }
                    }
                    exporter.close();
                }
                // file and molCount are set only after everything is written, and before the event
                // is posted, so listeners see both.
                file = f;
                molCount = n;
                SwingUtilities.invokeLater(() -> listeners.firePropertyChange("fileSaveEnd", null, this));
            } catch (IOException e) {
                // On failure no event is fired and getFile stays null.
                viewPanel.getErrorDisplay().error("Cannot save the table for printing.", e);
            }
        }, "TableSerializer");
        // A daemon thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }
}
