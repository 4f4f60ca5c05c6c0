package com.beldetia.alchemist.metabolizer;

import static beldetia.marvin.ShownComponents.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.metabolism.BiotransformationInfo;
import beldetia.metabolism.Metabolite;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionPerformer;
import beldetia.reaction.TestStructures;
import beldetia.struc.Molecule;

import com.beldetia.alchemist.components.FilePickerComponent;
import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.framework.features.persistence.Persistence;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The Metabolizer GUI builds its menus from its action definitions, and
 * the tree actions expand computed paths only and collapse them again.
 */
public class MetabolizerApplicationTest {

    @Test
    public void menusAndTreeExpandCollapseActions() {
        MetabolizerApplication application = new MetabolizerApplication();
        try {
            // The application's action definitions give five top-level menus.
            assertEquals(5, application.getMenuBar().getMenuCount());
            ActionSupport actions = application.getFeature(ActionSupport.class);

            DefaultMutableTreeNode root = new DefaultMutableTreeNode("substrate");
            DefaultMutableTreeNode computed = new DefaultMutableTreeNode("metabolite 1");
            DefaultMutableTreeNode pending = new DefaultMutableTreeNode("metabolite 2");
            computed.add(new DefaultMutableTreeNode("metabolite 1.1"));
            // A VirtualNode child marks metabolite 2 as having children not computed yet.
            pending.add(new VirtualNode());
            root.add(computed);
            root.add(pending);
            JTree tree = application.getTree();
            // A fresh model lets the test control exactly what the tree holds.
            tree.setModel(new DefaultTreeModel(root));

            // The action is called directly on the test thread, with a synthetic event.
            actions.getAction("expandall").actionPerformed(new ActionEvent(this, 0, "expandall"));
            assertTrue(tree.isExpanded(new TreePath(computed.getPath())));
            // a node whose children are not computed yet stays collapsed
            assertFalse(tree.isExpanded(new TreePath(pending.getPath())));

            actions.getAction("collapseall").actionPerformed(new ActionEvent(this, 0, "collapseall"));
            assertFalse(tree.isExpanded(new TreePath(computed.getPath())));
            // Collapse all keeps the root expanded, so its children stay visible.
            assertTrue(tree.isExpanded(new TreePath(root.getPath())));
        } finally {
            // Disposed in finally, so a failed assert does not leave the window behind.
            application.dispose();
        }
    }

    /**
     * Metabolism > Reaction Library... opens with the built-in library unreadable, takes the
     * sample library; the window's metabolism stops at the Reactor check, and behind it the
     * library's reactions give the metabolites of paracetamol.
     */
    @Test
    public void libraryDialogTakesAUserLibraryAndMetabolizesBehindTheReactorCheck() throws Exception {
        final MetabolizerApplication application = new MetabolizerApplication();
        // Accept stores the library path in the user's preferences; the old value is put back
        final Persistence persistence = application.getFeature(Persistence.class);
        // The preference key is the class name followed by "/biotransformationLibraryFilePath".
        final String key = MetabolizerApplication.class.getName() + "/biotransformationLibraryFilePath";
        // Read before anything changes, so the finally block can put the user's value back.
        final String stored = persistence.get(key);
        try {
            final Molecule paracetamol = MolImporter.importMol("CC(=O)NC1=CC=C(O)C=C1");
            application.setSubstrate(paracetamol);
            final ActionSupport actions = application.getFeature(ActionSupport.class);
            // Posted without waiting: the action may not return while its dialog is open, and the
            // test thread must stay free to drive that dialog.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    actions.getAction("showlibrary").actionPerformed(new ActionEvent(this, 0, "showlibrary"));
                }
            });
            // The dialog is found by title prefix, polling until it shows.
            JDialog dialog = waitForDialog("Biotransformation Library");
            final FilePickerComponent picker = find(dialog, FilePickerComponent.class);
            JList preview = find(dialog, JList.class);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // This relative path resolves against the working directory, the project root.
                    picker.setSelectedFile(new File("src/test/resources/beldetia/metabolism/sample-library.rdf"));
                }
            });
            // Accept is disabled while the file loads
            JButton accept = button(dialog, "Accept");
            // Polls for at most 100 × 100 ms = 10 s.
            for (int i = 0; i < 100 && !accept.isEnabled(); i++) {
                Thread.sleep(100);
            }
            // The sample library holds three reactions, all listed in the preview.
            assertEquals(3, preview.getModel().getSize());
            click(accept);
            // The library is taken over after the click, so this polls, again for at most 10 s,
            // until it is non-empty.
            for (int i = 0; i < 100 && application.getBiotransformationLibraryInfo().isEmpty(); i++) {
                Thread.sleep(100);
            }
            List<String> names = new ArrayList<String>();
            for (BiotransformationInfo info : application.getBiotransformationLibraryInfo()) {
                names.add(info.name);
            }
            // The names keep the order of the library file.
            assertEquals("[amide hydrolysis, O-dealkylation, N-hydroxylation]", names.toString());

            final Metabolite root = (Metabolite) ((DefaultMutableTreeNode) application.getTree().getModel()
                    .getRoot()).getUserObject();
            // Run off the event thread, because the calculation shows a dialog the test has to
            // answer.
            new Thread(new Runnable() {
                public void run() {
                    application.calculateMetabolites(root, 1, false);
                }
            }).start();
            JDialog refusal = waitForDialog("Enumeration");
            JOptionPane pane = find(refusal, JOptionPane.class);
            // The message is also the failure text, so a mismatch shows what was said.
            assertTrue(String.valueOf(pane.getMessage()), String.valueOf(pane.getMessage()).contains("Reactor"));
            click(button(refusal, "OK"));

            // behind the check: the reactions the window took, on paracetamol
            TreeSet<String> metabolites = new TreeSet<String>();
            for (BiotransformationInfo info : application.getBiotransformationLibraryInfo()) {
                Reaction r = new Reaction();
                r.setReaction(info.reaction, false);
                ReactionPerformer p = TestStructures.performer(r, TestStructures.productOptions());
                // A clone per reaction, so nothing a performer does to its reactant reaches the
                // next reaction.
                p.setReactant(paracetamol.cloneMolecule());
                Molecule[] set;
                // react() gives one product set per call and null once none is left.
                while ((set = p.react()) != null) {
                    // The TreeSet sorts "N-..." before "amide" because uppercase letters sort
                    // before lowercase.
                    metabolites.add(info.name + ": " + TestStructures.formulas(set));
                }
            }
            // O-dealkylation gives no product on paracetamol, so it has no entry.
            assertEquals("[N-hydroxylation: [C8H9NO3], amide hydrolysis: [C2H4O2, C6H7NO]]", metabolites.toString());
        } finally {
            // Restores the user's library path even when the test fails.
            persistence.put(key, stored);
            application.dispose();
        }
    }

    /** File > New after a substrate was shown leaves no tile of the old document in the Flow tab. */
    @Test
    public void newDocumentClearsTheFlowTiles() throws Exception {
        final MetabolizerApplication application = new MetabolizerApplication();
        final Molecule paracetamol = MolImporter.importMol("CC(=O)NC1=CC=C(O)C=C1");
        // a readable library, so showing the window does not stop at the built-in one's error
        final Persistence persistence = application.getFeature(Persistence.class);
        final String key = MetabolizerApplication.class.getName() + "/biotransformationLibraryFilePath";
        final String stored = persistence.get(key);
        // An absolute path, so the stored preference does not depend on the working directory.
        persistence.put(key, new File("src/test/resources/beldetia/metabolism/sample-library.rdf").getAbsolutePath());
        try {
            // Runs on the event thread and finishes before the frame is searched.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    application.setVisible(true);
                    application.setSubstrate(paracetamol);
                }
            });
            // Showing the substrate puts a GridComponent tile into the Flow tab.
            assertNotNull(find(application.getApplicationFrame(), GridComponent.class));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    application.newDocument();
                }
            });
            // After newDocument, no GridComponent of the old document remains.
            assertNull(find(application.getApplicationFrame(), GridComponent.class));
        } finally {
            persistence.put(key, stored);
            application.dispose();
        }
    }

    /**
     * Polls for at most 200 × 100 ms = 20 s. Only showing dialogs whose title starts with the
     * given text match.
     */
    private static JDialog waitForDialog(String titleStart) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(titleStart)) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        // Fails the test with the title that was awaited.
        throw new AssertionError("no dialog " + titleStart);
    }

    /**
     * Depth-first search in component order. It returns the first button with the exact text, or
     * null.
     */
    private static JButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            JButton b = child instanceof Container ? button((Container) child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static void click(final JButton button) throws Exception {
        // The click runs on the event thread, and the test resumes only after it has been handled.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }
}
