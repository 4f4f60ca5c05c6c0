package beldetia.alchemist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.util.ConcurrentModificationException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

import org.junit.Test;

/**
 * The molecule editor of the Molecule File Editor and the Reaction Editor examples, on the paged
 * grid: added and imported molecules, moves, iteration and writing keep the display order.
 */
public class AbstractAlchemistMoleculeEditorTest {

    /** The editor without its sketcher window (no edit is started here). */
    private static final class Editor extends AbstractAlchemistMoleculeEditor {
        private static final long serialVersionUID = 1L;

        Editor() {
            // The constructor arguments are used as given here. Each test only imports, adds,
            // moves and removes, so no edit ever starts.
            super(1, 2, new SwingPropertyChangeSupport(new Object()), null);
        }

        @Override
        protected void showEditor() {
        }

        @Override
        protected void hideEditor() {
        }
    }

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    /**
     * Each molecule is written as its atom count. For the chains used here, "2134" means CC, C,
     * CCC, CCCC. This only works while every count is a single digit.
     */
    private static String smiles(Molecule[] ms) {
        StringBuilder sb = new StringBuilder();
        for (Molecule m : ms) {
            sb.append(m.getAtomCount());
        }
        return sb.toString();
    }

    @Test
    public void movesAndAdditionsKeepTheDisplayOrder() throws Exception {
        Editor e = new Editor();
        e.importMolecules(new Molecule[] {mol("C"), mol("CC"), mol("CCC")});
        e.addMolecule(mol("CCCC"));
        assertEquals(4, e.getMoleculeCount());
        // Adding a molecule after the import marks the editor modified.
        assertTrue(e.hasModified());
        assertEquals("1234", smiles(e.getMolecules()));

        e.view.changeSelection(0, 0, false, false); // first molecule moves one forward
        e.swapSelectedWithNext();
        assertEquals("2134", smiles(e.getMolecules()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.writeToStream(out, "smiles");
        // Carriage returns are stripped, so the check passes with either line separator.
        assertEquals("CC\nC\nCCC\nCCCC\n", out.toString().replace("\r", ""));
    }

    @Test
    public void removingAMoleculeKeepsTheLaterMovedOnesInPlace() throws Exception {
        Editor e = new Editor();
        e.importMolecules(new Molecule[] {mol("C"), mol("CC"), mol("CCC"), mol("CCCC")});
        e.view.changeSelection(0, 0, false, false);
        e.swapSelectedWithNext();
        assertEquals("2134", smiles(e.getMolecules()));

        e.view.changeSelection(0, 0, false, false); // the moved CC is removed, after a Yes
        // Started before removeMolecule, so the Yes can be given while its confirmation is
        // showing.
        answerYesWhenAsked("Remove structure");
        e.removeMolecule();
        assertEquals("134", smiles(e.getMolecules()));
    }

    /** Answers Yes to the confirmation dialog with the given title once it is shown (needs a display). */
    private static void answerYesWhenAsked(final String title) {
        // Polls up to 10 s (100 times at 100 ms) for the dialog. If it never appears, the thread
        // ends without answering.
        Thread answer = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        // The dialog's first content component is the JOptionPane that holds the
                        // buttons.
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        // Setting the value closes a JOptionPane dialog as if Yes were pressed. It
                        // is done on the event thread, like other Swing changes.
                        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        // A daemon thread, so a dialog that never appears cannot keep the JVM running.
        answer.setDaemon(true);
        answer.start();
    }

    @Test
    public void anIteratorFailsAfterTheEditorChanged() throws Exception {
        Editor e = new Editor();
        e.importMolecules(new Molecule[] {mol("C"), mol("CC"), mol("CCC")});
        MoleculeIterator it = e.getMoleculeIterator();
        assertEquals(1, it.next().getAtomCount());
        // Selects the second cell (CC). Moving it back gives CC, C, CCC.
        e.view.changeSelection(0, 1, false, false);
        e.swapSelectedWithPrevious();
        try {
            it.next();
            fail("iterator went on after a move");
        } catch (ConcurrentModificationException expected) {
            // the iterator is bound to the editor's state when it was made
        }
        // An iterator made after the move reads the new order "213".
        MoleculeIterator again = e.getMoleculeIterator();
        StringBuilder sb = new StringBuilder();
        while (again.hasNext()) {
            sb.append(again.next().getAtomCount());
        }
        assertEquals("213", sb.toString());
    }
}
