package beldetia.calculations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The atom properties the BCUT descriptors rest on: hydrogen bond donor and acceptor sites, and
 * effective atom polarizabilities.
 */
public class InteractionAndPolarizabilityTest {

    /**
     * Imports without a format name and aromatizes before counting. Each returned array has one
     * entry per heavy atom, in input order.
     */
    private static Interaction sites(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.aromatize();
        Interaction i = new Interaction();
        i.setMolecule(m);
        i.calcAcceptorDonorCount();
        return i;
    }

    @Test
    public void donorAndAcceptorSites() throws Exception {
        // ethanol: the hydroxyl gives one hydrogen and takes two
        assertArrayEquals(new int[] {0, 0, 1}, sites("CCO").getDonorSiteCountListOfMacroState());
        assertArrayEquals(new int[] {0, 0, 2}, sites("CCO").getAcceptorSiteCountListOfMacroState());
        // acetamide: the amide nitrogen donates but does not accept
        Interaction amide = sites("CC(=O)N");
        // In acetamide, atom 2 is the carbonyl oxygen and atom 3 the nitrogen. The nitrogen
        // donates both of its hydrogens.
        assertArrayEquals(new int[] {0, 0, 0, 2}, amide.getDonorSiteCountListOfMacroState());
        assertArrayEquals(new int[] {0, 0, 2, 0}, amide.getAcceptorSiteCountListOfMacroState());
        // pyridine accepts at its nitrogen, pyrrole donates from it
        assertEquals(1, sites("c1ccncc1").getAcceptorSiteCountListOfMacroState()[3]);
        assertEquals(0, sites("c1cc[nH]c1").getAcceptorSiteCountListOfMacroState()[3]);
        assertEquals(1, sites("c1cc[nH]c1").getDonorSiteCountListOfMacroState()[3]);
        // ammonium and carboxylate
        assertArrayEquals(new int[] {0, 0}, sites("C[NH3+]").getAcceptorSiteCountListOfMacroState());
        assertEquals(3, sites("CC(=O)[O-]").getAcceptorSiteCountListOfMacroState()[3]);
    }

    @Test
    public void effectivePolarizabilities() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        AtomPolarizability p = new AtomPolarizability(m);
        // Index 2 is the ethanol oxygen; the expected value holds to 0.001.
        assertEquals(3.324, p.calculate(2), 0.001);
        // the carbon next to the oxygen feels more of the molecule than the methyl carbon
        assertEquals(true, p.calculate(1) > p.calculate(0));
        Molecule benzene = MolImporter.importMol("c1ccccc1");
        AtomPolarizability b = new AtomPolarizability(benzene);
        // Atoms 0 and 3 of benzene are equivalent, so their values must agree to 1e-9.
        assertEquals(b.calculate(0), b.calculate(3), 1e-9);
    }
}
