package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.calculations.RefractivityPlugin;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Molar refractivity: the plugin starts behind the "Refractivity Plugin" licence, so the
 * additive calculation it guards is run directly.
 */
public class RefractivityTest {

    /**
     * Computes the per-atom increments directly, without the licensed plugin. Aromatizing first
     * makes the aspirin ring atoms aromatic.
     */
    private static Refractivity calc(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.aromatize();
        Refractivity r = new Refractivity();
        r.setMolecule(m);
        r.calcAtomicRefrac();
        return r;
    }

    @Test
    public void refractivityOfEthanolAndChloroform() throws Exception {
        // measured 12.93 and 21.36 cm3/mol
        assertEquals(12.90, calc("CCO").getRefractivity(), 0.01);
        assertEquals(21.39, calc("ClC(Cl)Cl").getRefractivity(), 0.01);
    }

    @Test
    public void incrementsAddUpToTheMolecule() throws Exception {
        Refractivity r = calc("CC(=O)Oc1ccccc1C(=O)O");
        double sum = 0;
        for (int i = 0; i < r.getMolecule().getAtomCount(); i++) {
            double[] x = r.getAtomRefracIncrement(i);
            // Each increment is a triple: total = heavy-atom part + hydrogen part. The totals add
            // up to the molecular refractivity.
            assertEquals(x[0], x[1] + x[2], 1e-9);
            sum += x[0];
        }
        assertEquals(r.getRefractivity(), sum, 1e-9);
        // the methyl carbon carries three hydrogens, the carbonyl oxygen none
        assertEquals(3 * calc("[H][H]").getAtomRefracIncrement(0)[1], r.getAtomRefracIncrement(0)[2], 1e-9);
        assertEquals(0, r.getAtomRefracIncrement(2)[2], 0);
    }

    @Test
    public void elementsWithoutIncrementAreCriticalErrors() throws Exception {
        // Silicon has no increment. The error flag is set, and NaN reaches both the total and the
        // atom increments.
        Refractivity r = calc("C[Si](C)(C)C");
        assertTrue(r.getCriticalErrorFlag());
        assertTrue(Double.isNaN(r.getRefractivity()));
        assertTrue(Double.isNaN(r.getAtomRefracIncrement(0)[1]));
        assertFalse(calc("CCO").getCriticalErrorFlag());
    }

    @Test
    public void pluginRefusesWithoutLicence() throws Exception {
        RefractivityPlugin p = new RefractivityPlugin();
        p.setMolecule(MolImporter.importMol("CCO"));
        try {
            // run() must throw a LicenseException whose message names the plugin's licence.
            p.run();
            fail("refractivity calculated without a Refractivity Plugin licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Refractivity Plugin"));
        }
    }
}
