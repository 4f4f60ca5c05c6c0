package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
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
 * The result display of the alignment plugin, behind its "3D Alignment" licence, built on the
 * plugin's molecules directly; the Markush enumeration plugin refuses to run without its licence.
 */
public class PluginDisplayTest {

    @Test
    public void alignmentDisplayShowsTheResultMoleculeBehindTheLicence() throws Exception {
        AlignmentPlugin plugin = new AlignmentPlugin();
        plugin.setMolecule(MolImporter.importMol("CCO.c1ccccc1O"));
        try {
            // Run refuses, yet the display below is built from the molecules the plugin holds.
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
        // The two fragments together have 3 + 7 = 10 heavy atoms, shown as one combined molecule.
        assertEquals(10, vp.getM(0).getAtomCount());
        assertEquals(Color.white, vp.getMolbg(2));
        try {
            // The view takes one combined molecule only. A second one throws.
            display.createViewPanel(new Molecule[] {vp.getM(0), vp.getM(0)});
            fail("the alignment view took two result molecules");
        } catch (UnsupportedOperationException e) {
            // one combined molecule only
        }
    }

    private static RgMolecule halobenzenes() throws Exception {
        RgMolecule rg = new RgMolecule();
        // The extended label marks the attachment atom as R1.
        rg.setRoot(MolImporter.importMol("c1ccccc1[*] |$;;;;;;_R1$|"));
        for (String s : new String[] {"Cl", "Br", "OC"}) {
            Molecule m = MolImporter.importMol(s);
            // Each substituent attaches through its first atom.
            m.getAtom(0).setRgroupAttachmentPointOrder(1);
            rg.addRgroup(1, m);
        }
        return rg;
    }

    @Test
    public void markushEnumerationRefusesWithoutItsLicence() throws Exception {
        Properties countOnly = new Properties();
        countOnly.setProperty("calctype", "countonly");
        // The licence is checked for a full run and for a count-only run alike.
        for (Properties params : new Properties[] {new Properties(), countOnly}) {
            MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
            plugin.setParameters(params);
            plugin.setMolecule(halobenzenes());
            try {
                plugin.run();
                fail("enumerated without a licence");
            } catch (LicenseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Markush Enumeration Plugin"));
            }
        }
    }
}
