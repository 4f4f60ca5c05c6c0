package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.util.Properties;

import org.junit.Test;

/**
 * The result displays of the alignment and Markush enumeration plugins. Both plugins are behind
 * their licences ("3D Alignment", "Markush Enumeration Plugin"); the displays are built on the
 * plugins' molecules directly.
 */
public class PluginDisplayTest {

    @Test
    public void alignmentDisplayShowsTheResultMoleculeBehindTheLicence() throws Exception {
        AlignmentPlugin plugin = new AlignmentPlugin();
        plugin.setMolecule(MolImporter.importMol("CCO.c1ccccc1O"));
        try {
            plugin.run();
            fail("aligned without a 3D Alignment licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("3D Alignment"));
        }
        AlignmentPluginDisplay display = new AlignmentPluginDisplay();
        display.setPlugin(plugin);
        display.store();
        assertEquals("Alignment", display.getTitle());
        ViewPanel vp = (ViewPanel) display.getResultComponent();
        assertEquals(1, vp.getCellCount());
        assertEquals(10, vp.getM(0).getAtomCount());
        assertEquals(Color.white, vp.getMolbg(2));
        try {
            display.createViewPanel(new Molecule[] {vp.getM(0), vp.getM(0)});
            fail("the alignment view took two result molecules");
        } catch (UnsupportedOperationException e) {
            // one combined molecule only
        }
    }

    private static RgMolecule halobenzenes() throws Exception {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(MolImporter.importMol("c1ccccc1[*] |$;;;;;;_R1$|"));
        for (String s : new String[] {"Cl", "Br", "OC"}) {
            Molecule m = MolImporter.importMol(s);
            m.getAtom(0).setRgroupAttachmentPointOrder(1);
            rg.addRgroup(1, m);
        }
        return rg;
    }

    @Test
    public void markushEnumerationDisplayListsTheLibrary() throws Exception {
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setMolecule(halobenzenes());
        assertFalse("the host refuses the plugin without its licence", plugin.isLicensed());
        plugin.run();
        MarkushEnumerationPluginDisplay display = new MarkushEnumerationPluginDisplay();
        display.setPlugin(plugin);
        display.setParameters(new Properties());
        assertEquals("Markush Enumeration: 3 out of 3 structures", display.getTitle());
        assertNull(display.getRemark());
        ViewPanel grid = (ViewPanel) display.getResultComponent();
        assertTrue(grid.getCellCount() >= 3);
        // the source is kept until the next store
        assertSame(display.getLimitedResultSource(), display.getLimitedResultSource());

        Properties fused = new Properties();
        fused.setProperty("fusedmultiplemoleculedisplay", "TRUE");
        display.setParameters(fused);
        display.store();
        assertEquals(1, ((ViewPanel) display.getResultComponent()).getCellCount());
    }

    @Test
    public void countOnlyEnumerationUsesTheDefaultDisplay() throws Exception {
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        Properties params = new Properties();
        params.setProperty("calctype", "countonly");
        plugin.setParameters(params);
        plugin.setMolecule(halobenzenes());
        plugin.run();
        MarkushEnumerationPluginDisplay display = new MarkushEnumerationPluginDisplay();
        display.setPlugin(plugin);
        display.store();
        assertEquals("Markush Enumeration", display.getTitle());
        ViewPanel vp = (ViewPanel) display.getResultComponent();
        assertEquals("Markush library size: 3", display.getPropertyText(vp.getM(0)));
    }
}
