package beldetia.marvin.calculations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.CalculationException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.descriptors.SolubilityTrainingModel;

import org.junit.Test;

/**
 * The descriptors of the solubility prediction: the solubility training model stops at the first
 * plugin licence it lacks; behind the checks, the topology counts and the sphere model of the
 * surface and volume plugins are tried directly.
 */
public class SolubilityDescriptorsTest {

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // Aromatizing first makes the aromatic ring and atom counts come out.
        m.aromatize();
        return m;
    }

    @Test
    public void descriptorsRefuseWithoutLicences() throws Exception {
        try {
            // The first licence it lacks is Partitioning Plugin Group, so the check stops there.
            new SolubilityTrainingModel().getDescriptors(mol("CCO"), false);
            fail("solubility descriptors computed without plugin licences");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Partitioning Plugin Group"));
        }
        MSAPlugin msa = new MSAPlugin();
        try {
            // Surface type 2 is refused, and the message names the value.
            msa.setSurfaceAreaType(2);
            fail("an unknown surface type was accepted");
        } catch (CalculationException e) {
            assertTrue(e.getMessage().contains("2"));
        }
    }

    @Test
    public void topologyCounts() throws Exception {
        // atoms, bonds, rings, aromatic rings, aromatic atoms, rotatable bonds
        assertArrayEquals(new int[] {9, 10, 2, 1, 6, 1}, TopologyAnalyserPlugin.analyse(mol("c1ccccc1C2CC2")));
        // Only the central C-C of butane counts; the end bonds go to methyls.
        assertArrayEquals(new int[] {4, 3, 0, 0, 0, 1}, TopologyAnalyserPlugin.analyse(mol("CCCC")));
        // amide C-N and the bonds to methyls or a triple bond do not rotate
        assertEquals(1, TopologyAnalyserPlugin.analyse(mol("CC(=O)NCC#C"))[5]);
    }

    @Test
    public void sphereModel() throws Exception {
        // a lone atom is a whole sphere
        AtomSpheres argon = new AtomSpheres(mol("[Ar]"), 0);
        double r = beldetia.struc.PeriodicSystem.getVanDerWaalsRadius(18);
        assertEquals(4 * Math.PI * r * r, argon.surface(false), 1e-9);
        assertEquals(4 * Math.PI * r * r * r / 3, argon.volume(), 1e-9);
        // bonded spheres overlap: methane is smaller than its five spheres
        AtomSpheres methane = new AtomSpheres(mol("C"), 0);
        // Five separate spheres would be larger. Overlap keeps methane between 20 and 30.
        assertTrue(methane.volume() > 20 && methane.volume() < 30);
        // the probe enlarges the surface; in ethanol the polar part is the OH
        AtomSpheres vdw = new AtomSpheres(mol("CCO"), 0);
        AtomSpheres sas = new AtomSpheres(mol("CCO"), 1.4);
        // The 1.4 probe enlarges every radius, which more than doubles the surface here.
        assertTrue(sas.surface(false) > 2 * vdw.surface(false));
        assertTrue(sas.surface(true) > 0 && sas.surface(true) < sas.surface(false) / 2);
        // Propane has no polar atom, so its polar surface is exactly 0.
        assertEquals(0, new AtomSpheres(mol("CCC"), 1.4).surface(true), 0);
    }
}
