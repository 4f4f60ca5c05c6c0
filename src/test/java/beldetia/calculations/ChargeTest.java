package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/** Gasteiger-Marsili charges and the neighbour and ring tables, as the tautomer and pKa engines read them. */
public class ChargeTest {

    /**
     * Builds the molecule, runs the charges with aromatization type 2, and fails the test at once
     * on a critical error, so each test starts from a complete calculation.
     */
    private static Charge charge(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles, "smiles");
        Charge c = new Charge();
        c.setMolecule(m);
        c.setAromatizationType(2);
        c.calcCharges();
        assertFalse(c.getCriticalErrorFlag());
        return c;
    }

    @Test
    public void signsOfPolarAtoms() throws Exception {
        // acetic acid: C0 C1(=O2) O3H
        Charge c = charge("CC(=O)O");
        assertTrue(c.getTotalCharge(2) < 0);
        assertTrue(c.getTotalCharge(3) < 0);
        assertTrue(c.getTotalCharge(1) > 0.2);
        // the hydroxy hydrogen is positive: O-H together is less negative than O
        assertTrue(c.getAccumulatedCharge(3) > c.getTotalCharge(3));
        // Accumulated charges include each atom's hydrogens, so the four heavy atoms of acetic
        // acid cover the whole molecule and a neutral molecule must sum to zero.
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += c.getAccumulatedCharge(i);
        }
        assertEquals(0.0, sum, 1e-6);
        // methylamine: N negative, the molecule stays neutral
        Charge n = charge("CN");
        assertTrue(n.getTotalCharge(1) < 0);
        assertEquals(0.0, n.getAccumulatedCharge(0) + n.getAccumulatedCharge(1), 1e-6);
    }

    @Test
    public void neighbourTableAndRings() throws Exception {
        // pyridin-2-ol: O0 C1 c2 c3 c4 c5 n6
        Charge c = charge("Oc1ccccn1");
        // The hydroxy oxygen has two neighbours, C1 and its hydrogen. Hydrogens are numbered after
        // the seven heavy atoms, so the second entry is at least 7.
        assertEquals(2, c.cHtab[0].length);
        assertTrue(c.cHtab[0][1] >= 7);
        assertEquals(3, c.cHtab[1].length);
        assertTrue(c.isArA(6) && !c.isArA(0));
        assertTrue(c.isInRing()[1] && !c.isInRing()[0]);
        assertEquals(1, c.aAtoms.length);
        assertEquals(0, c.findSmallestAraRing(3));
        assertEquals(-1, c.findSmallestAraRing(0));
        assertEquals(1, c.delocAble[0]);
        assertEquals(4, c.getBondType(1, 2));
        // Atoms 0 and 3 are not bonded, which gives bond type 0.
        assertEquals(0, c.getBondType(0, 3));
        c.getDelocalizationIsland(0, 2);
        assertEquals(4, c.getSphereSize());
        // the lactam ring is semi-aromatic (aromatic by the Hückel rule only) when not aromatized
        Molecule m = MolImporter.importMol("O=C1C=CC=CN1", "smiles");
        Charge p = new Charge();
        p.setMolecule(m);
        p.setAromatizationType(0);
        p.calcCharges();
        assertEquals(1, p.sAra[6]);
        assertEquals(100, p.isSemiAromaticRing(p.getNonARingIndex(6)));
        // propene: the methyl carbon is delocalizable only by hyperconjugation
        Charge q = charge("CC=C");
        assertEquals(1, q.hconj[0]);
        assertEquals(0, q.hconj[1]);
    }
}
