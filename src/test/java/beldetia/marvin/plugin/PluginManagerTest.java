package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * The calculator plugins of the viewer's Tools menu (run under Xvfb): the menu lists them by
 * group, a chosen plugin asks for its parameters and shows its result through its display, and a
 * plugin run outside the viewer and sketcher panels is refused without a licence.
 */
public class PluginManagerTest {

    private static ViewPanel viewerOfAspirin() throws Exception {
        ViewPanel vp = new ViewPanel(null, 2, new UserSettings(
                new File(System.getProperty("java.io.tmpdir"), "plugintest.properties").getPath()));
        // Aspirin: C9H8O4, mass 180.16. The last atom of this SMILES is the acid's hydroxyl
        // oxygen.
        vp.setM(0, MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O"));
        return vp;
    }

    /**
     * Searches one level of submenus only. A missing entry fails the test with its group and name.
     */
    private static JMenuItem item(JMenu tools, String group, String name) {
        for (Component g : tools.getMenuComponents()) {
            if (g instanceof JMenu && ((JMenu) g).getText().equals(group)) {
                for (Component c : ((JMenu) g).getMenuComponents()) {
                    if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(name)) {
                        return (JMenuItem) c;
                    }
                }
            }
        }
        throw new AssertionError("no " + group + " > " + name);
    }

    /** The visible window of the title, waited for up to 60 s. */
    private static Window window(String title) throws InterruptedException {
        // Polls 600 times at 100 ms, up to 60 s, because the windows appear later on the event
        // thread.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                // Only dialogs and frames have a title. Other windows give null and never match.
                String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
                if (w.isShowing() && title.equals(t)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Unlike a search that includes the root, c itself is not tested, only its descendants.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    private static void press(Window w, String button) throws Exception {
        for (AbstractButton b : find(w, AbstractButton.class, new ArrayList<AbstractButton>())) {
            if (button.equals(b.getText())) {
                // Clicks on the event thread and waits until the click's listeners have finished.
                SwingUtilities.invokeAndWait(b::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    private static Molecule resultMolecule(Window w) {
        return find(w, ViewPanel.class, new ArrayList<ViewPanel>()).get(0).getM(0);
    }

    /**
     * Disposes every window so a dialog left by one test cannot be matched by title in the next.
     */
    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    public void toolsMenuRunsThePluginsAndShowsTheirResults() throws Exception {
        ViewPanel vp = viewerOfAspirin();
        JMenuBar bar = new JMenuBar();
        vp.addViewToolsMenu(bar);
        JMenu tools = bar.getMenu(0);
        List<String> groups = new ArrayList<String>();
        for (Component c : tools.getMenuComponents()) {
            if (c instanceof JMenu) {
                groups.add(((JMenu) c).getText());
            }
        }
        // Groups are listed in this fixed order.
        assertEquals("[Elemental Analysis, Protonation, Partitioning, Charge, Isomers, Conformation, Geometry, "
                + "Markush, Other]", groups.toString());

        JMenuItem elemental = item(tools, "Elemental Analysis", "Elemental Analysis");
        // invokeLater, not invokeAndWait: the click opens a modal options dialog that blocks until
        // OK. The test thread has to stay free to press OK.
        SwingUtilities.invokeLater(elemental::doClick);
        press(window("Elemental Analysis Options"), "OK");
        Molecule result = resultMolecule(window("Elemental Analyser"));
        assertEquals("C9H8O4", result.getProperty("formula"));
        assertEquals("180.16", result.getProperty("mass"));

        // the licence code grants the calculator plugins to the viewer and sketcher panels
        JMenuItem pKa = item(tools, "Protonation", "pKa");
        SwingUtilities.invokeLater(pKa::doClick);
        press(window("pKa Options"), "OK");
        result = resultMolecule(window("pKa"));
        // The carboxylic acid oxygen's pKa label must parse as a number below 5.
        MolAtom acidicO = result.getAtom(result.getAtomCount() - 1);
        assertTrue(acidicO.getExtraLabel(), Double.parseDouble(acidicO.getExtraLabel()) < 5);
    }

    @Test
    public void sketcherOffersThePluginsAsActions() throws Exception {
        // as the desktop application starts
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        SketchPanel sketch = new SketchPanel(null, 2, new JRootPane(), new UserSettings());
        sketch.init();
        sketch.setMol(MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O"));
        // An empty task run and waited for, so that the events queued by init and setMol are
        // handled before the action is looked up.
        SwingUtilities.invokeAndWait(() -> { });
        Action tpsa = sketch.getPluginAction("plugin_TPSAPlugin");
        assertEquals("Polar Surface Area (2D)", tpsa.getValue(Action.NAME));
        // Asynchronous for the same reason as the menu click: the options dialog is modal.
        SwingUtilities.invokeLater(() -> tpsa.actionPerformed(new ActionEvent(sketch, 0, null)));
        press(window("Polar Surface Area (2D) Options"), "OK");
        // The result window's title, "TPSA", differs from the action's name. Aspirin's polar
        // surface area is 63.6.
        assertEquals("63.6", resultMolecule(window("TPSA")).getProperty("psa"));
    }

    @Test
    public void pluginRunOutsideThePanelsIsRefusedWithoutALicence() throws Exception {
        ViewPanel vp = viewerOfAspirin();
        PluginManager pm = new PluginManager();
        // The "init" callback returns the manager itself.
        assertEquals(pm, pm.callback("init", vp));
        // Arguments: the plugin class name, the molecule, 0, and the parameter string.
        pm.callback("runPlugin", new Object[] {"pKaPlugin", vp.getM(0), 0, "type=acidic"});
        Window error = window("Error");
        String text = "";
        for (JTextComponent t : find(error, JTextComponent.class, new ArrayList<JTextComponent>())) {
            text += t.getText();
        }
        // The text of every text component of the error dialog is joined, and it must name the
        // product that is refused.
        assertTrue(text, text.contains("Product name: Protonation Plugin Group"));
    }
}
