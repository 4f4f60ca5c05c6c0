package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.struc.Molecule;

import java.util.Properties;

import org.junit.Test;

/**
 * The plugin refuses to run without the "Conformation Plugin Group" licence; behind the check its
 * dynamics give frames with energies at the sampled times.
 */
public class MolecularDynamicsPluginTest {

    @Test
    public void runRefusesWithoutLicence() throws Exception {
        MolecularDynamicsPlugin p = new MolecularDynamicsPlugin();
        p.setParameters(new Properties());
        p.setMolecule(MolImporter.importMol("CC"));
        try {
            p.run();
            fail("ran without a licence");
        } catch (LicenseException expected) {
            // The product name is readable even though run refused.
            assertEquals("Conformation Plugin Group", p.getProductName());
        }
    }

    @Test
    public void dynamicsBehindTheCheckGiveFramesWithEnergies() throws Exception {
        MolecularDynamics md = new MolecularDynamics();
        md.setForceField("dreiding");
        md.setIntegrator("velocityverlet");
        // 40 steps of 0.005 give the elapsed time of 0.2 checked below.
        md.setTimeStep("0.005");
        md.setTemperature(300);
        // Centring keeps the mass-weighted sum of x at zero in every frame, and the loop below
        // checks it.
        md.setCenterMolecule(true);
        Molecule ethane = MolImporter.importMol("CC");
        // Dynamics need 3D coordinates, so the molecule is cleaned in 3D first.
        ethane.clean(3, null);
        md.setInputMolecule(ethane);
        Molecule f = null;
        for (int i = 0; i < 40; i++) {
            f = md.NextStep();
        }
        assertEquals(40, md.getCurrentStepNo());
        assertEquals(0.2, md.getElapsedTime(), 1e-9);
        double e = Double.parseDouble(f.getProperty("Energy"));
        // A loose bound only, so the check catches runaway energy and not exact values.
        assertTrue("energy " + e, e > -50 && e < 50);
        double cx = 0;
        for (int i = 0; i < f.getAtomCount(); i++) {
            cx += f.getAtom(i).getMass() * f.getAtom(i).getX();
        }
        assertEquals(0, cx, 1e-6);

        try {
            // Only the named integrators are accepted. Any other name throws.
            md.setIntegrator("leapfrog");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Stepping with no input molecule throws MDException.
            new MolecularDynamics().NextStep();
            fail();
        } catch (MDException expected) {
        }
    }
}
