package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

/**
 * The atomic parameters of the canonical tautomer's polarizability score: Miller's estimate
 * 4 (sum of tau)^2 / N built from them stays within 3 % (hydrocarbons) to 10 % of the additive atomic
 * polarizabilities they come from.
 */
public class AtomPolarizabilityTautomterTest {

    private static AtomPolarizabilityTautomter params(String smiles) throws Exception {
        Charge c = new Charge();
        c.setMolecule(MolImporter.importMol(smiles));
        return new AtomPolarizabilityTautomter(c);
    }

    @Test
    public void millerEstimateOfMethaneAndMethanol() throws Exception {
        // Element [1] is 6 for carbon and 8 for oxygen and enters N, where each hydrogen adds 1.
        double[] carbon = params("C").getPolarizabilityParameter(0);
        assertEquals(6, carbon[1], 0);
        // The hydrogens are implicit, so their tau is fixed here rather than read from the
        // parameters.
        double tauH = 0.314;
        // For methane, N = 6 + 4 = 10.
        double millerMethane = 4 * Math.pow(carbon[0] + 4 * tauH, 2) / (6 + 4);
        // additive: 1.064 for an sp3 carbon, 0.387 for each hydrogen
        assertEquals(1.064 + 4 * 0.387, millerMethane, 0.03 * millerMethane);

        AtomPolarizabilityTautomter m = params("CO");
        double[] o = m.getPolarizabilityParameter(1);
        assertEquals(8, o[1], 0);
        // For methanol, N = 6 + 8 + 4 = 18. The additive value is 1.064 + 0.664 + 4*0.387 = 3.276,
        // with 10 % tolerance.
        double millerMethanol = 4 * Math.pow(m.getPolarizabilityParameter(0)[0] + o[0] + 4 * tauH, 2) / (6 + 8 + 4);
        assertEquals(1.064 + 0.664 + 4 * 0.387, millerMethanol, 0.1 * millerMethanol);
    }

    @Test
    public void canonicTautomerKeepsPhenol() throws Exception {
        CanonicTautomer ct = new CanonicTautomer();
        ct.setMolecule(MolImporter.importMol("Oc1ccccc1"));
        ct.calcCanonicalTautomer();
        assertEquals(false, ct.getCriticalErrorFlag());
        // Phenol stays as the aromatic enol: the formula is unchanged and atom 1 is still a ring
        // carbon.
        assertEquals("C6H6O", ct.getCanonicalTautomer().getFormula());
        assertEquals(6, ct.getCanonicalTautomer().getAtom(1).getAtno());
    }
}
