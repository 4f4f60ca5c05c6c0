package beldetia.alchemist;

import static beldetia.marvin.ShownComponents.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist;
import beldetia.alchemist.moleculeeditor.MoleculeFileEditorAlchemist;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorAlchemist;
import beldetia.alchemist.reactor.reactioneditor.ide.ReactionEditorApplication;
import beldetia.alchemist.utils.AlchemistLauncher;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.license.LicenseHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The old Alchemist applications open their windows (the launcher, Standardizer
 * Configuration Builder, Reactor, Reaction Editor, Molecule File Editor). They need a
 * display (xvfb-run).
 */
public class AlchemistAppsTest {

    @Before
    public void noLicenceEnvironment() {
        // as a fresh program starts: each application's own start sets the GUI environment
        LicenseHandler.getInstance().setGlobalLicenseEnvironment(null);
    }

    @After
    public void closeWindows() {
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    private static Frame waitForFrame(String titleStart) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.getTitle() != null && f.getTitle().startsWith(titleStart)) {
                    return f;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void launcherListsTheFourApplications() throws Exception {
        AlchemistLauncher.main(new String[0]);
        Frame f = waitForFrame("BeldeTia Alchemist - Launcher");
        assertNotNull(f);
        JList<?> list = find(f, JList.class);
        assertEquals(4, list.getModel().getSize());
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    public void launcherStartsTheReactorWizard() throws Exception {
        AlchemistLauncher.main(new String[] {"REACTOR"});
        Frame f = waitForFrame("Reactor");
        assertNotNull(f);
        assertTrue(f.getWidth() >= 640);
    }

    @Test
    public void reactionEditorOpens() throws Exception {
        ReactionEditorAlchemist.main(new String[0]);
        assertNotNull(waitForFrame("Reaction Editor"));
    }

    @Test
    public void moleculeFileEditorOpensWithItsGrid() throws Exception {
        MoleculeFileEditorAlchemist.main(new String[0]);
        Frame f = waitForFrame("Alchemist Molecule File Editor");
        assertNotNull(f);
        JTable grid = find(f, JTable.class);
        assertEquals(3, grid.getRowCount() * grid.getColumnCount());
    }

    @Test
    public void standardizerConfigurationBuilderListsTheActions() throws Exception {
        StandardizerConfigBuilderAlchemist.main(new String[0]);
        Frame f = waitForFrame("Standardizer Editor");
        assertNotNull(f);
        JList<?> available = find(f, JList.class);
        assertTrue(available.getModel().getSize() > 20);
    }

    /** The launcher's targets build their sketch panes under the GUI environment their mains set. */
    @Test
    public void launcherStartsTheReactionEditor() throws Exception {
        AlchemistLauncher.main(new String[] {"reactioneditor"});
        assertNotNull(waitForFrame("Reaction Editor"));
    }

    /** The IDE reaction editor opens from its main and reads a reaction library. */
    @Test
    public void ideReactionEditorOpensAReactionLibrary() throws Exception {
        ReactionEditorApplication.main(new String[0]);
        Frame f = waitForFrame("Reaction Editor");
        assertNotNull(f);
        ReactionEditorApplication app = (ReactionEditorApplication) application(f);
        app.openDocumentActionHandler("src/test/resources/beldetia/metabolism/sample-library.rdf");
        for (int i = 0; i < 100 && app.getSelectedSchema() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("amide hydrolysis", app.getSelectedSchema().getProperty("Name"));
    }

    /** A save that cannot write the document keeps the molecules in the grid, unsaved. */
    @Test
    public void moleculeFileEditorKeepsTheGridWhenSavingFails() throws Exception {
        MoleculeFileEditorAlchemist.main(new String[0]);
        Frame f = waitForFrame("Alchemist Molecule File Editor");
        final AlchemistApplication app = application(f);
        final AlchemistMoleculeEditor editor = find(f, AlchemistMoleculeEditor.class);
        final File doc = File.createTempFile("molecules", ".smiles");
        doc.deleteOnExit();
        Files.write(doc.toPath(), "CCO\nc1ccccc1\n".getBytes(StandardCharsets.UTF_8));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        SwingUtilities.invokeAndWait(() -> {
            app.openDocumentActionHandler(doc.getPath());
            app.setDocumentFormat("smiles");
            app.setDocumentPath(new File(doc.getParent(), "missing/molecules.smiles").getPath());
            app.saveDocumentActionHandler();
            try {
                editor.writeToStream(out, "smiles");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(2, out.toString("UTF-8").trim().split("\n").length);
        assertTrue(app.isDocumentChanged());
    }

    /** The application of the window, as its Open action holds it. */
    private static AlchemistApplication application(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton
                    && ((AbstractButton) child).getAction() instanceof AlchemistApplication.OpenDocumentAction) {
                return (AlchemistApplication) ((AbstractButton) child).getAction()
                        .getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
            }
            AlchemistApplication app = child instanceof Container ? application((Container) child) : null;
            if (app != null) {
                return app;
            }
        }
        return null;
    }
}
