package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

import org.junit.Test;

/**
 * The H-bond donor/acceptor plugin: it starts behind the "HBDA Plugin" licence (the site counting
 * it guards is tested in InteractionAndPolarizabilityTest), and checks its result types.
 */
public class HBDAPluginTest {

    @Test
    public void refusesWithoutLicence() throws Exception {
        HBDAPlugin p = new HBDAPlugin();
        p.setDoublePrecision(0);
        p.setMolecule(MolImporter.importMol("CC(=O)N"));
        try {
            p.run();
            fail("donors and acceptors counted without an HBDA Plugin licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HBDA Plugin"));
        }
    }

    @Test
    public void resultTypes() throws Exception {
        HBDAPlugin p = new HBDAPlugin();
        // Before any parameters are set there are already two result types.
        assertEquals(2, p.getResultTypes().length);
        Properties params = new Properties();
        // The type names are lower case and comma separated.
        params.setProperty("type", "donorsitecount,acceptorcount");
        p.setParameters(params);
        assertEquals("Donor site count", p.getTypeString(p.getResultTypes()[0]));
        // An unknown type name is refused, and the earlier valid types give no cover.
        params.setProperty("type", "polarity");
        try {
            p.setParameters(params);
            fail("an unknown result type was accepted");
        } catch (PluginException e) {
            // refused
        }
    }
}
