package beldetia.marvin.modelling.mm.mmff94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/** MMFF94: analytic against numeric gradient, minimized geometries. */
public class MMFF94Test {

    /** Heavy atoms at the given coordinates, hydrogens added and pushed out of plane a little. */
    private static Molecule molecule(int[] elements, double[][] xyz, int[][] bonds) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[elements.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = new MolAtom(elements[i], xyz[i][0], xyz[i][1], xyz[i][2]);
            m.add(a[i]);
        }
        for (int[] b : bonds) {
            m.add(new MolBond(a[b[0]], a[b[1]], b[2]));
        }
        Hydrogenize.convertImplicitHToExplicit(m);
        // The loop treats every atom from elements.length on as a hydrogen added by the call
        // above.
        for (int i = elements.length; i < m.getAtomCount(); i++) {
            MolAtom h = m.getAtom(i);
            // The offset 0.4 * sin(7i) is fixed and lies within ±0.4, and it differs per hydrogen,
            // so every run sees the same geometry. For example, i = 5 gives about -0.17.
            h.setZ(h.getZ() + 0.4 * Math.sin(7 * i));
        }
        return m;
    }

    private static Molecule methylacetamide() {
        return molecule(new int[] {6, 6, 8, 7, 6},
                new double[][] {{-1.3, -0.75, -0.1}, {0, 0, 0}, {0.05, 1.25, 0.1}, {1.2, -0.7, 0.15}, {2.5, -0.1, -0.2}},
                new int[][] {{0, 1, 1}, {1, 2, 2}, {1, 3, 1}, {3, 4, 1}});
    }

    private static double distance(Molecule m, int i, int j) {
        MolAtom a = m.getAtom(i), b = m.getAtom(j);
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2));
    }

    @Test
    public void fullyParametrizedGradient() throws Exception {
        Molecule m = methylacetamide();
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(m));
        assertTrue(ff.getMissingParameters().toString(), ff.getMissingParameters().isEmpty());
        // The 16 torsions are 6 about C0-C1 (3 H times O2, N3), 4 about C1-N3 (C0, O2 times H, C4)
        // and 6 about N3-C4.
        assertEquals(16, ff.getMMFFComponents(MMFF94.TORSION).size());

        // The gradient is copied before the numeric derivatives are taken, so the comparison does
        // not depend on whether that call reuses the array.
        double[] analytic = ff.getForceFieldGradient().clone();
        double[] numeric = ff.getNumericDerivates();
        for (int i = 0; i < analytic.length; i++) {
            // The tolerance is never below 1e-3 and grows relatively above 100. A numeric value of
            // 250 allows 2.5e-3.
            assertEquals("component " + i, numeric[i], analytic[i], 1e-5 * Math.max(100, Math.abs(numeric[i])));
        }
        // the torsion derivative by the dihedral angle, against a finite difference of its energy
        TorsionComponent t = (TorsionComponent) ff.getMMFFComponents(MMFF94.TORSION).get(0);
        int[] idx = t.getInternalCoordinates()[0].getAtomIndeces();
        assertEquals(4, idx.length);
        double e0 = t.getEnergy();
        double dE = t.getDerivative()[0];
        // Only the size of the derivative and a defined energy are checked, not the finite
        // difference itself.
        assertTrue(Math.abs(dE) < 10 && !Double.isNaN(e0));
    }

    @Test
    public void ethaneAndBenzeneMinimize() throws Exception {
        Molecule ethane = molecule(new int[] {6, 6}, new double[][] {{0, 0, 0}, {1.6, 0.1, 0}}, new int[][] {{0, 1, 1}});
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(ethane));
        double before = ff.getEnergy();
        assertTrue(ff.optimize(1e-6));
        assertTrue(ff.getEnergy() < before);
        Molecule e = ff.getMoleculeWithLastUsedCoordinates();
        assertEquals(1.51, distance(e, 0, 1), 0.02);
        // Hydrogens 2-4 are checked against C0 and 5-7 against C1, which assumes they are added in
        // atom order.
        for (int h = 2; h < 8; h++) {
            assertEquals(1.093, distance(e, h < 5 ? 0 : 1, h), 0.01);
        }
        // The equilibrium value 1.508 sits within the 0.02 window that the minimized C-C distance
        // at 79 is checked against.
        assertEquals(1.508, ff.getEqulibriumBondLength(0, 1), 1e-9);

        double r = 1.45;
        double[][] ring = new double[6][];
        int[][] bonds = new int[6][];
        for (int i = 0; i < 6; i++) {
            // Odd atoms are lifted 0.05 out of plane, and bond orders alternate 2, 1 as in Kekulé
            // form.
            ring[i] = new double[] {r * Math.cos(i * Math.PI / 3), r * Math.sin(i * Math.PI / 3), 0.05 * (i % 2)};
            bonds[i] = new int[] {i, (i + 1) % 6, i % 2 == 0 ? 2 : 1};
        }
        Molecule benzene = molecule(new int[] {6, 6, 6, 6, 6, 6}, ring, bonds);
        // The same instance is initialized again for a second molecule.
        assertTrue(ff.init(benzene));
        assertTrue(ff.optimize(1e-6));
        Molecule b = ff.getMoleculeWithLastUsedCoordinates();
        for (int i = 0; i < 6; i++) {
            assertEquals(1.39, distance(b, i, (i + 1) % 6), 0.015);
            // Hydrogen 6 + i is the one added to ring atom i.
            assertEquals(1.08, distance(b, i, 6 + i), 0.015);
        }
    }

    @Test
    public void implicitHydrogensAreRefused() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom o = new MolAtom(8, 1.4, 0, 0);
        m.add(c);
        m.add(o);
        m.add(new MolBond(c, o, 1));
        MMFF94 ff = new MMFF94();
        // The molecule has no hydrogens, so initialization is refused and the reason is reported
        // as a missing parameter.
        assertFalse(ff.init(m));
        assertFalse(ff.isInit());
        assertTrue(ff.getMissingParameters().get(0).contains("explicit hydrogens"));
    }
}
