package beldetia.alchemist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist;
import beldetia.alchemist.moleculeeditor.MoleculeFileEditorAlchemist;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorAlchemist;
import beldetia.alchemist.utils.AlchemistLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The old Alchemist applications open their windows (J83 launcher, J84 Standardizer
 * Configuration Builder, J85 Reactor, J86 Reaction Editor, J87 Molecule File Editor). They need a
 * display.
 */
public class AlchemistAppsTest {

    @Before
    public void needsDisplay() {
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

    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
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
}
