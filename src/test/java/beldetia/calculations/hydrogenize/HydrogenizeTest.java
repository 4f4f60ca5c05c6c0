package beldetia.calculations.hydrogenize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/** Implicit hydrogens made explicit and back, with the kinds of hydrogens the flags admit. */
public class HydrogenizeTest {

    /**
     * Cleans in 2D first, so the heavy atoms have coordinates to place hydrogens against.
     */
    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles, "smiles");
        m.clean(2, null);
        return m;
    }

    @Test
    public void implicitHydrogensBecomeAtomsAwayFromTheirNeighbours() throws Exception {
        Molecule m = mol("CO");
        assertTrue(Hydrogenize.convertImplicitHToExplicit(m));
        // Methanol has 3 + 1 implicit hydrogens, so 2 + 4 = 6 atoms, with the new hydrogens at
        // indices 2-5.
        assertEquals(6, m.getAtomCount());
        assertEquals(0, m.getAtom(0).getImplicitHcount());
        for (int i = 2; i < 6; i++) {
            MolAtom h = m.getAtom(i);
            assertEquals(1, h.getAtno());
            for (int j = 0; j < i; j++) {
                MolAtom o = m.getAtom(j);
                assertTrue("overlapping atoms", Math.hypot(h.getX() - o.getX(), h.getY() - o.getY()) > 0.5);
            }
        }
        // A second call finds no implicit hydrogens and returns false.
        assertFalse(Hydrogenize.convertImplicitHToExplicit(m));
        assertTrue(Hydrogenize.convertExplicitHToImplicit(m));
        assertEquals(2, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(1).getImplicitHcount());

        Molecule only = mol("CCO");
        // Only the oxygen's single hydrogen is made explicit: 3 + 1 = 4 atoms.
        Hydrogenize.convertImplicitHToExplicit(only, new MolAtom[] {only.getAtom(2)});
        assertEquals(4, only.getAtomCount());

        Molecule methane = new Molecule();
        methane.add(new MolAtom(6));
        // Four hydrogens at 1.1 around a lone carbon. The edge of a regular tetrahedron is
        // r*sqrt(8/3), about 1.796 for r = 1.1.
        assertEquals(4, Hydrogenize.hydr3d(1, methane, methane.getAtom(0), 4, 1.1).size());
        double edge = 1.1 * Math.sqrt(8.0 / 3.0);
        for (int i = 1; i < 5; i++) {
            assertEquals(1.1, distance(methane.getAtom(0), methane.getAtom(i)), 1e-6);
            for (int j = i + 1; j < 5; j++) {
                assertEquals("tetrahedral", edge, distance(methane.getAtom(i), methane.getAtom(j)), 1e-3);
            }
        }
    }

    private static double distance(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Test
    public void onlyTheAdmittedKindsOfHydrogensAreRemoved() throws Exception {
        String smiles = "[2H]OC([H])([H])[H+].[H][H].[H]";
        Molecule m = mol(smiles);
        // The input has 9 atoms: D, O, C, two plain H, H+, the H-H pair and the lonely H. Flags 0
        // remove only the two plain H on carbon: 9 - 2 = 7.
        Hydrogenize.convertExplicitHToImplicit(m, 0);
        // the plain H on carbon go; deuterium, the charged H, H2 and the lonely H stay
        assertEquals(7, m.getAtomCount());
        m = mol(smiles);
        Hydrogenize.convertExplicitHToImplicit(m, Hydrogenize.ALL_H);
        // all go, the H-H pair and the lonely H too: only O and C are left
        assertEquals(2, m.getAtomCount());
        m = mol(smiles);
        // The isotopic and lonely flags also remove D and the lonely H: 9 - 4 = 5.
        Hydrogenize.convertExplicitHToImplicit(m, Hydrogenize.ISOTOPIC_H | Hydrogenize.LONELY_H);
        assertEquals(5, m.getAtomCount());
    }
}
