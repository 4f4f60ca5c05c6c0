package beldetia.clustering.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.action.ExportAction;
import beldetia.clustering.gui.action.ImportGraphAction;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.ShownComponents;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.Test;

/** The JKlustor window (run under Xvfb): refused from its start, working behind the check. */
public class JKlustorTest {

    @Test(expected = LicenseException.class)
    public void startIsGuardedByTheJKlustorLicence() {
        LicenseHandler.getInstance().checkLicense("JKlustor");
    }

    @Test
    public void windowBuiltBehindTheCheckShowsTheClusters() throws Exception {
        final int[] rows = new int[1];
        final MGraph[] graph = new MGraph[1];
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            JKlustor k = new JKlustor(f);
            try {
                graph[0] = k.getDataImporter().createDefaultTestGraph();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            k.setGraph(graph[0]);
            assertTrue(k.isTreeTableMode());
            JTable table = find(k.getClusterViewer());
            // both top-level clusters are shown expanded: 2 clusters + 5 structures
            rows[0] = table.getRowCount();
            assertEquals("Cluster", table.getValueAt(0, 0).toString().substring(0, 7));
            assertEquals("3", table.getValueAt(0, 2));
            f.dispose();
        });
        assertEquals(2, graph[0].getTopLevelClusterCount());
        assertEquals(7, rows[0]);
    }

    /** Open Graph reads back what Save Graph wrote, also under a name without .gsf. */
    @Test
    public void openGraphRestoresASavedGraph() throws Exception {
        final JKlustor[] k = new JKlustor[1];
        final MGraph[] saved = new MGraph[1];
        SwingUtilities.invokeAndWait(() -> {
            k[0] = new JKlustor(new JFrame());
            try {
                saved[0] = k[0].getDataImporter().createDefaultTestGraph();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        final File file = File.createTempFile("graph", ".txt");
        file.deleteOnExit();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            saved[0].saveGraph(out);
        }
        SwingUtilities.invokeLater(() -> new ImportGraphAction(k[0]).actionPerformed(null));
        final JFileChooser chooser = (JFileChooser) ShownComponents.waitFor(c -> c instanceof JFileChooser);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        for (int i = 0; i < 50 && k[0].getGraph() == null; i++) {
            Thread.sleep(100);
        }
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            w.dispose();
        }
        assertEquals(2, k[0].getGraph().getTopLevelClusterCount());
    }

    /** Save as... "Selection with input structures" writes the marked structure, not every node. */
    @Test
    public void exportOfTheSelectionWithInputStructuresKeepsToTheSelection() throws Exception {
        final JKlustor[] k = new JKlustor[1];
        SwingUtilities.invokeAndWait(() -> {
            k[0] = new JKlustor(new JFrame());
            try {
                k[0].setGraph(k[0].getDataImporter().createDefaultTestGraph());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            k[0].getGraph().getTopLevelCluster(0).getChild(0).mark();
        });
        final ExportAction export = new ExportAction(k[0]);
        final File dir = Files.createTempDirectory("export").toFile();
        dir.deleteOnExit();
        final File file = new File(dir, "selection.smiles");
        file.deleteOnExit();
        final String path = file.getCanonicalPath();
        SwingUtilities.invokeAndWait(() -> export.actionPerformed(new ActionEvent(this, 0, "Export")));
        SwingUtilities.invokeLater(() -> export.actionPerformed(new ActionEvent(this, 0, "Browse")));
        final JFileChooser chooser = (JFileChooser) ShownComponents.waitFor(c -> c instanceof JFileChooser);
        SwingUtilities.invokeAndWait(() -> {
            for (FileFilter f : chooser.getChoosableFileFilters()) {
                if (f.getDescription().contains("*.smiles")) {
                    chooser.setFileFilter(f);
                }
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        ShownComponents.waitFor(c -> c instanceof javax.swing.JTextField
                && path.equals(((javax.swing.JTextField) c).getText()));
        // opened again, the dialog offers the option; OK writes the chosen content
        SwingUtilities.invokeAndWait(() -> export.actionPerformed(new ActionEvent(this, 0, "Export")));
        for (String option : new String[] {"Selection with input structures", "Identifier", "Parent identifier"}) {
            AbstractButton b = (AbstractButton) ShownComponents.waitFor(
                    c -> c instanceof AbstractButton && option.equals(((AbstractButton) c).getText()));
            SwingUtilities.invokeAndWait(b::doClick);
        }
        SwingUtilities.invokeAndWait(() -> export.actionPerformed(new ActionEvent(this, 0, "OK")));
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            w.dispose();
        }
        assertEquals(1, Files.readAllLines(file.toPath()).size());
    }

    private static JTable find(java.awt.Container c) {
        for (java.awt.Component x : c.getComponents()) {
            if (x instanceof JScrollPane && ((JScrollPane) x).getViewport().getView() instanceof JTable) {
                return (JTable) ((JScrollPane) x).getViewport().getView();
            }
            if (x instanceof java.awt.Container) {
                JTable t = find((java.awt.Container) x);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
