package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.Ring;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

import org.junit.Test;

/**
 * The charge plugin and the ring analysis start behind their licences ("Charge Plugin Group",
 * "Geometry Plugin Group"); the partial charges they guard are tested with the Charge engine.
 */
public class ChargeAndRingLicenceTest {

    @Test
    public void chargePluginRefusesWithoutLicence() throws Exception {
        ChargePlugin p = new ChargePlugin();
        p.setMolecule(MolImporter.importMol("CC(=O)O"));
        try {
            p.run();
            fail("charges calculated without a Charge Plugin Group licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Charge Plugin Group"));
        }
    }

    @Test
    public void chargeResultTypes() throws Exception {
        ChargePlugin p = new ChargePlugin();
        Properties params = new Properties();
        // Two known types give two result types.
        params.setProperty("type", "sigma,total");
        p.setParameters(params);
        assertEquals(2, p.getResultTypes().length);
        assertEquals("Sigma charge", p.getTypeString("sigma"));
        // pi is not a known charge type, so setParameters must throw.
        params.setProperty("type", "pi");
        try {
            p.setParameters(params);
            fail("an unknown charge type was accepted");
        } catch (PluginException e) {
            // refused
        }
    }

    @Test
    public void ringAnalysisRefusesWithoutLicence() throws Exception {
        Ring r = new Ring();
        // An environment for another product does not open the Geometry Plugin Group check.
        r.setLicenseEnvironment("3D Alignment");
        try {
            // The licence check already runs in setMolecule, before any analysis.
            r.setMolecule(MolImporter.importMol("c1ccccc1C1CC1"), 1);
            fail("rings analysed without a Geometry Plugin Group licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Geometry Plugin Group"));
        }
    }
}
