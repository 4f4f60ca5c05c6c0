package beldetia.marvin.sketch.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.MapStrategy;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;


import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sketcher panel as the application builds it: a structure set into it is read back, and
 * commands and named GUI actions act on it. Needs a display (Xvfb) but shows no
 * window; runs in the licence environment the desktop application sets.
 */
public class SketchPanelTest {

    /** The desktop application sets the GUI licence environment before it builds a panel. */
    @BeforeClass
    public static void asTheApplicationStarts() {
        // the panel sets up drag and drop, which needs a display (run under Xvfb)
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
    }

    private static SketchPanel newPanel() {
        SketchPanel p = new SketchPanel(null, 2, new JRootPane(), new UserSettings());
        p.init();
        p.init();
        return p;
    }

    @Test
    public void structureSetIsReadBackAndCommandsChangeIt() throws Exception {
        SketchPanel p = newPanel();
        p.setMol(MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O"));
        // off the event thread the panel loads the structure later, on that thread
        SwingUtilities.invokeAndWait(() -> { });
        Molecule back = p.getMol();
        assertEquals(13, back.getAtomCount());
        assertEquals(13, back.getBondCount());

        p.execute(new AtomChangeCommand(p.getEditor().getMol().getAtom(0), 3, new MapStrategy()));
        assertEquals(3, p.getMol().getAtom(0).getAtomMap());
        p.undo();
        assertEquals(0, p.getMol().getAtom(0).getAtomMap());
    }

    @Test
    public void exitAsksAgainAfterTheDocumentIsEditedAgain() throws Exception {
        SketchPanel p = newPanel();
        p.setMol(MolImporter.importMol("CCO"));
        SwingUtilities.invokeAndWait(() -> { });
        p.execute(new AtomChangeCommand(p.getEditor().getMol().getAtom(0), 1, new MapStrategy()));
        answerNextDialog(JOptionPane.NO_OPTION);
        assertFalse(p.isExitCanceled());
        p.execute(new AtomChangeCommand(p.getEditor().getMol().getAtom(1), 2, new MapStrategy()));
        Thread.sleep(200);
        answerNextDialog(JOptionPane.CANCEL_OPTION);
        assertTrue(p.isExitCanceled());
    }

    @Test
    public void exitAsksAgainAfterTheDialogWasClosed() throws Exception {
        SketchPanel p = newPanel();
        p.setMol(MolImporter.importMol("CCO"));
        SwingUtilities.invokeAndWait(() -> { });
        p.execute(new AtomChangeCommand(p.getEditor().getMol().getAtom(0), 1, new MapStrategy()));
        answerNextDialog(JOptionPane.CLOSED_OPTION);
        assertTrue(p.isExitCanceled());
        Thread.sleep(200);
        answerNextDialog(JOptionPane.CANCEL_OPTION);
        assertTrue(p.isExitCanceled());
    }

    @Test
    public void cancelledImageImportKeepsTheStructure() throws Exception {
        SketchPanel p = newPanel();
        p.setMol(MolImporter.importMol("c1ccccc1"));
        SwingUtilities.invokeAndWait(() -> { });
        File f = File.createTempFile("highlighted", ".smi");
        f.deleteOnExit();
        Files.write(f.toPath(), "CCO".getBytes("UTF-8"));
        onNextDialog(JFileChooser.class, fc -> {
            fc.setSelectedFile(f);
            fc.cancelSelection();
        });
        p.doOpenImage();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(6, p.getMol().getAtomCount());
    }

    @Test
    public void periodicTableIsDroppedOnceThePanelIsGone() throws Exception {
        SketchPanel p = newPanel();
        JFrame f = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            f.add(p);
            f.pack();
            f.setVisible(true);
            p.setPeriodicSystemVisible(true);
        });
        assertTrue(p.isPeriodicSystemVisible());
        SwingUtilities.invokeAndWait(() -> {
            f.remove(p);
            f.setVisible(false);
            f.setVisible(true);
        });
        assertFalse(p.isPeriodicSystemVisible());
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof PeriodicSystemDialog && w.isShowing());
        }
        SwingUtilities.invokeAndWait(f::dispose);
    }

    @Test
    public void resizedSketchModeGetsTheStandardBondLength() throws Exception {
        SketchPanel p = newPanel();
        Molecule m = MolImporter.importMol("C1CCCCC1");
        Cleaner.clean(m, 2, null);
        CTransform3D twice = new CTransform3D();
        twice.setScale(3.08 / m.bondlength());
        m.transform(twice);
        p.setSketchMode(new MoleculeSM(p.getEditor(), p, m, null), false, true, false, true);
        assertEquals(1.54, m.bondlength(), 1e-6);
    }

    /** Answers the next option dialog that shows with the given option. */
    private static void answerNextDialog(int option) {
        onNextDialog(JOptionPane.class, op -> op.setValue(option));
    }

    /** Acts, on the event thread, on the content of the next dialog that shows one of that type. */
    private static <T> void onNextDialog(Class<T> type, Consumer<T> action) {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog
                            && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
                        T c = type.cast(((JDialog) w).getContentPane().getComponent(0));
                        SwingUtilities.invokeLater(() -> action.accept(c));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void guiModuleHasTheNamedToolActions() {
        SketchPanel p = newPanel();
        SketchGUIModule m = (SketchGUIModule) p.getGUIModule();
        for (String id : new String[] {"rectangleSelectMode", "eraseMode", "bond.single", "bond.double",
            "bond.coord", "atom.N", "addAnalysisBox"}) {
            assertNotNull(id, m.getActions().getAction(id));
        }
        m.getActions().getAction("bond.double").actionPerformed(null);
        assertTrue(p.getTool() instanceof beldetia.marvin.sketch.tool.BondSM);
        assertNotNull(m.getMenuBar());
    }

    @Test
    public void typedElementSymbolsBecomeAtomTools() {
        SketchPanel p = newPanel();
        KeyboardInput in = new KeyboardInput(p, () -> { });
        // "C" begins Cl, Ca, ... so it waits; "l" completes chlorine
        in.add('C');
        assertEquals("C", in.getString());
        assertEquals("C", in.getPossibleCompletions()[0]);
        assertNull(in.getSketchMode());
        in.add('l');
        SketchMode sm = in.getSketchMode();
        assertTrue(sm instanceof AtomSM);
        assertEquals(17, ((AtomSM) sm).getAtom().getAtno());
        assertEquals("", in.getString());
        // Enter takes the exact name typed so far; a name nothing begins with is dropped
        in.add('N');
        assertTrue(in.enter());
        assertEquals(7, ((AtomSM) in.getSketchMode()).getAtom().getAtno());
        in.add('Q');
        in.add('q');
        assertEquals("", in.getString());
        assertFalse(in.isUnfinishedButCompletionPossible());
    }
}
