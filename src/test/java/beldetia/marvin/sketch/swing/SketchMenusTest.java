package beldetia.marvin.sketch.swing;

import static beldetia.marvin.ShownComponents.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.CopyAsDialog;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sketcher's menus as the application builds them: Edit > Select All, Copy, Copy As, File >
 * New, the Services menu read from a services configuration file, and the NMR and solubility
 * items of the Tools menu. Runs under Xvfb.
 */
public class SketchMenusTest {

    @BeforeClass
    public static void asTheApplicationStarts() {
        // Runs before any panel is built, as the desktop application does.
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
    }

    private static SketchPanel aspirin() throws Exception {
        SketchPanel p = new SketchPanel(null, 2, new JRootPane(), new UserSettings());
        p.init();
        p.init();
        p.setMol(MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O"));
        // An empty task waits until the event queue has run. By then setMol, called off the event
        // thread, has loaded the structure.
        SwingUtilities.invokeAndWait(() -> { });
        return p;
    }

    private static void menu(SketchPanel p, String id) throws Exception {
        // Run and waited for on the event thread, so the assertions after it see the action's
        // result.
        SwingUtilities.invokeAndWait(() -> ((SketchGUIModule) p.getGUIModule()).getActions().getAction(id)
                .actionPerformed(null));
    }

    @Test
    public void selectAllThenCopyPutsEveryAtomOnTheClipboardAndUnselectClearsTheMarks() throws Exception {
        SketchPanel p = aspirin();
        menu(p, "selectAll");
        for (MolAtom a : p.getEditor().getMol().getAtomArray()) {
            assertTrue(a.isSelected());
        }
        menu(p, "copy");
        // The copied text is read back with the importer. The 13 atoms are aspirin's heavy atoms.
        String text = ClipboardHandler.getStringFromClipboard();
        assertEquals(13, MolImporter.importMol(text).getAtomCount());

        SwingUtilities.invokeAndWait(() -> p.getEditor().unselect());
        for (MolAtom a : p.getEditor().getMol().getAtomArray()) {
            assertFalse(a.isSelected());
        }
    }

    @Test
    public void newEmptiesTheCanvas() throws Exception {
        SketchPanel p = aspirin();
        menu(p, "new");
        assertEquals(0, p.getMol().getAtomCount());
    }

    @Test
    public void copyAsOpensItsDialog() throws Exception {
        SketchPanel p = aspirin();
        // invokeLater rather than invokeAndWait, so the test thread stays free to look for the
        // dialog while the action may still be running on the event thread.
        SwingUtilities.invokeLater(() -> ((SketchGUIModule) p.getGUIModule()).getActions().getAction("copyAs")
                .actionPerformed(null));
        Window d = (Window) waitFor(c -> c instanceof CopyAsDialog);
        assertNotNull(d);
        // Disposed on the event thread so no dialog is left open for later tests.
        SwingUtilities.invokeAndWait(d::dispose);
    }

    /** A local service (String.concat of the structure as SMILES) listed in the Services menu and called. */
    @Test
    public void servicesMenuFromAConfigurationFileCallsALocalService() throws Exception {
        // The configuration is written to a temporary file. Its directory is given as the service
        // URL.
        File conf = File.createTempFile("services", ".xml");
        conf.deleteOnExit();
        // The local service calls String.concat with the structure exported as SMILES, so the
        // result shown is that SMILES text.
        Files.write(conf.toPath(), ("<services><service class=\"beldetia.marvin.services.localservice.LocalServiceDescriptor\">"
                + "<property name=\"name\">Echo SMILES</property>"
                + "<property name=\"url\">" + conf.getParentFile().toURI() + "</property>"
                + "<property name=\"class\">java.lang.String</property><property name=\"method\">concat</property>"
                + "<argument class=\"beldetia.marvin.services.MoleculeExporterArgument\" type=\"java.lang.String\""
                + " name=\"smiles\" format=\"smiles\"/></service></services>").getBytes(StandardCharsets.UTF_8));
        // Must be set before aspirin() builds the panel, which reads the Services menu then. It is
        // cleared in finally so later tests never see it.
        System.setProperty(ServiceDescriptorTools.SERVICE_CONFIGURATION_PATH_PROPERTY_KEY, conf.getPath());
        try {
            SketchPanel p = aspirin();
            // A one-element array carries the item out of the event-thread lambda.
            JMenuItem[] echo = new JMenuItem[1];
            SwingUtilities.invokeAndWait(() -> {
                JMenuBar mb = p.getGUIModule().getMenuBar();
                for (int i = 0; i < mb.getMenuCount(); i++) {
                    JMenu m = mb.getMenu(i);
                    if ("Services".equals(m.getText())) {
                        // The item is read while the menu is selected, as a user opening it would.
                        // The menu is deselected again afterwards.
                        m.setSelected(true);
                        echo[0] = m.getItem(0);
                        m.setSelected(false);
                    }
                }
            });
            assertEquals("Echo SMILES", echo[0].getText());
            // Clicked later on the event thread, so the test can wait for the result window from
            // this thread.
            SwingUtilities.invokeLater(echo[0]::doClick);
            // The expected text comes from the same exporter, so the test does not rest on one
            // exact SMILES spelling.
            String smiles = MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O").toFormat("smiles");
            Component result = waitFor(c -> c instanceof JTextComponent && smiles.equals(((JTextComponent) c).getText()));
            assertNotNull("the service's result is shown", result);
            // The window holding the result is closed, not just the text component.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(result).dispose());
        } finally {
            System.clearProperty(ServiceDescriptorTools.SERVICE_CONFIGURATION_PATH_PROPERTY_KEY);
        }
    }

    /** The item of a menu, or of one of its submenus, with the text. */
    private static JMenuItem item(JMenu m, String text) {
        // Depth first. A match inside a submenu is returned before the submenu's own entry is
        // checked, and the first match wins. A JMenu is also a JMenuItem, so a submenu whose text
        // matches is returned too. Gives null if nothing matches.
        for (Component c : m.getMenuComponents()) {
            JMenuItem in = c instanceof JMenu ? item((JMenu) c, text) : null;
            if (in != null || c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return in != null ? in : (JMenuItem) c;
            }
        }
        return null;
    }

    /**
     * Tools > NMR > CNMR Prediction stops at the NMR Predictor check, Tools > Aqueous Solubility
     * shows the Solubility Plugin demo notice, Tools > NMR > NMR Spectrum Viewer opens the viewer.
     */
    @Test
    public void toolsMenuRunsTheNmrAndSolubilityActions() throws Exception {
        SketchPanel p = aspirin();
        // The order is CNMR Prediction, Aqueous Solubility, NMR Spectrum Viewer. A missing item
        // stays null and fails at its doClick.
        JMenuItem[] items = new JMenuItem[3];
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar mb = p.getGUIModule().getMenuBar();
            for (int i = 0; i < mb.getMenuCount(); i++) {
                if ("Tools".equals(mb.getMenu(i).getText())) {
                    items[0] = item(mb.getMenu(i), "CNMR Prediction");
                    items[1] = item(mb.getMenu(i), "Aqueous Solubility");
                    items[2] = item(mb.getMenu(i), "NMR Spectrum Viewer");
                }
            }
        });
        // Each item is clicked with invokeLater, because the window it opens would otherwise block
        // this thread. Each window is closed before the next click.
        SwingUtilities.invokeLater(items[0]::doClick);
        Component refusal = waitFor(c -> c instanceof JOptionPane
                && String.valueOf(((JOptionPane) c).getMessage()).contains("Product name: NMR Predictor"));
        assertNotNull("the NMR Predictor licence refusal", refusal);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(refusal).dispose());

        SwingUtilities.invokeLater(items[1]::doClick);
        // The notice is HTML text, so the product name is matched with its bold tags.
        Component notice = waitFor(c -> c instanceof JTextComponent
                && ((JTextComponent) c).getText().contains("<b>Solubility Plugin</b>"));
        assertNotNull("the Solubility Plugin demo notice", notice);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(notice).dispose());

        SwingUtilities.invokeLater(items[2]::doClick);
        Window viewer = (Window) waitFor(c -> c instanceof JFrame && "NMR Spectrum Viewer".equals(((JFrame) c).getTitle()));
        assertNotNull(viewer);
        SwingUtilities.invokeAndWait(viewer::dispose);
    }
}
