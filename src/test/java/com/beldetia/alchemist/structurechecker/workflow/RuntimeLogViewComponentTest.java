package com.beldetia.alchemist.structurechecker.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import beldetia.checkers.RadicalChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.ExpandGroupFixer;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Structure Checker wizard's live log: one row per checked
 * molecule, with its issues, the fixers applied and the remaining issues;
 * nothing is taken while logging is disabled.
 */
public class RuntimeLogViewComponentTest {

    @Test
    public void aRowPerMoleculeWithIssuesFixersAndRemainingIssues() throws Exception {
        Molecule radical = MolImporter.importMol("C[CH2]");
        // Makes atom 1 a radical so RadicalChecker reports an issue.
        radical.getAtom(1).setRadical(2);
        StructureCheckerResult issue = new RadicalChecker().check(radical);
        assertNotNull(issue);

        RuntimeLogViewComponent view = new RuntimeLogViewComponent();
        view.onFirstCheck(radical, Collections.singletonList(issue));
        // Both fix reports belong to the one molecule's row; the fixer column shows that fixer's
        // name.
        view.onFix(radical, radical, issue, new ExpandGroupFixer(), false);
        view.onFix(radical, radical, issue, new ExpandGroupFixer(), true);
        Molecule fixed = MolImporter.importMol("CC");
        view.onLastCheck(fixed, Collections.<StructureCheckerResult>emptyList());

        // With logging disabled, the following first and last checks add no row, so the count
        // stays at one.
        view.setLoggingEnabled(false);
        view.onFirstCheck(fixed, Collections.<StructureCheckerResult>emptyList());
        view.onLastCheck(fixed, Collections.<StructureCheckerResult>emptyList());
        flush();

        JTable table = find(view);
        assertEquals(1, table.getModel().getRowCount());
        // Column 0 numbers the molecules as a Long, starting at 1.
        assertEquals(1L, table.getModel().getValueAt(0, 0));
        assertEquals(issue.getName(), table.getModel().getValueAt(0, 2));
        assertEquals(new ExpandGroupFixer().getName(), table.getModel().getValueAt(0, 3));
        // Column 5 reads "No issues" when the last check found none.
        assertEquals("No issues", table.getModel().getValueAt(0, 5));

        view.setComparingViewMode(false);
        flush();
        // Leaving comparing mode cuts the table down to three columns.
        assertEquals(3, table.getColumnCount());
        view.resetView();
        flush();
        assertEquals(0, table.getModel().getRowCount());
    }

    /** A filter with no index map shows the first matching entry (file record 2) in row 0. */
    @Test
    public void reportFilterShowsTheFirstMatchingEntry() throws Exception {
        File sdf = File.createTempFile("report", ".sdf");
        sdf.deleteOnExit();
        MolExporter out = new MolExporter(sdf.getPath(), "sdf");
        for (String smiles : new String[] {"CC", "CCO", "CCN"}) {
            Molecule m = MolImporter.importMol(smiles);
            m.setProperty("Original Structure", smiles);
            if (!"CC".equals(smiles)) {
                m.setProperty(StructureCheckerResultFileView.getFoundProblemsPropertyName(), "Radical");
            }
            out.write(m);
        }
        out.close();
        // An anonymous subclass is used to read the view's loading flag.
        var view = new StructureCheckerResultFileView(4) {
            boolean isLoading() {
                return loading;
            }
        };
        view.setFile(sdf);
        // Polls for at most 100 x 50 ms = 5 s until loading has finished.
        for (int i = 0; i < 100 && view.isLoading(); i++) {
            Thread.sleep(50);
        }
        flush();
        view.setFilter(StructureCheckerResultFileView.Filter.HasIssues);
        // CC carries no found-problems property, so the first HasIssues entry is CCO.
        assertEquals("2", view.getLabelForCell(0, 0));
    }

    /**
     * Posts an empty task to the event thread and waits for it, so every update queued before it
     * has reached the table.
     */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Depth-first search for the first JTable in the component tree; null when there is none.
     */
    private static JTable find(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTable) {
                return (JTable) component;
            }
            if (component instanceof Container) {
                JTable table = find((Container) component);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }
}
