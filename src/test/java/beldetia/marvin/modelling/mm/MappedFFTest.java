package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/** Minimizing a molecule onto the mapped atoms of a reference. */
public class MappedFFTest {

    /** Propan-1-ol heavy atoms C-C-C-O at the given coordinates, hydrogens added. */
    private static Molecule propanol(double[][] xyz) {
        Molecule m = new Molecule();
        m.setDim(3);
        MolAtom[] a = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            // Index 3 is the oxygen. Heavy atoms come first, so map indexes 0 to 3 refer to them,
            // and hydrogens follow.
            a[i] = new MolAtom(i == 3 ? 8 : 6, xyz[i][0], xyz[i][1], xyz[i][2]);
            m.add(a[i]);
        }
        for (int i = 0; i < 3; i++) {
            m.add(new MolBond(a[i], a[i + 1], 1));
        }
        Hydrogenize.convertImplicitHToExplicit(m);
        for (int i = 4; i < m.getAtomCount(); i++) {
            // Shifts each hydrogen's z by 0.4*sin(5i): a fixed per-atom distortion within ±0.4,
            // the same on every run.
            m.getAtom(i).setZ(m.getAtom(i).getZ() + 0.4 * Math.sin(5 * i));
        }
        return m;
    }

    private static double distance(MolAtom a, double[] p) {
        return Math.sqrt(Math.pow(a.getX() - p[0], 2) + Math.pow(a.getY() - p[1], 2) + Math.pow(a.getZ() - p[2], 2));
    }

    @Test
    public void mappedAtomsGoOntoTheReference() throws Exception {
        double[][] ref = {{0, 0, 0}, {1.52, 0, 0}, {2.03, 1.43, 0}, {3.45, 1.45, 0.1}};
        Molecule reference = propanol(ref);
        Molecule mol = propanol(new double[][] {{0.3, 0.2, 0.5}, {1.7, -0.3, 0.4}, {2.4, 1.2, -0.6}, {3.9, 1.0, -0.5}});
        // the carbons are mapped, the oxygen and the hydrogens are not
        int[] map = new int[mol.getAtomCount()];
        // -1 marks an atom with no partner in the reference.
        java.util.Arrays.fill(map, -1);
        map[0] = 0;
        map[1] = 1;
        map[2] = 2;
        // With the first flag true, unmapped atoms may move too. The second case below turns it
        // off.
        MappedFF ff = new MappedFF(reference, mol, map, true, true, null);
        double before = ff.getEnergy();
        GradientOptimization o = new GradientOptimization(ff);
        o.setGradientRMSLimit(1e-5);
        assertTrue(o.run());
        assertTrue(ff.getEnergy() < before);
        Molecule result = ff.getMoleculeWithLastUsedCoordinates();
        for (int i = 0; i < 3; i++) {
            // The mapped carbons end within 0.05 of the reference positions.
            assertEquals(0, distance(result.getAtom(i), ref[i]), 0.05);
        }
        // the unmapped oxygen keeps its C-O bond length (MMFF94 r0 1.451)
        MolAtom c = result.getAtom(2), oxygen = result.getAtom(3);
        assertEquals(1.45, distance(oxygen, new double[] {c.getX(), c.getY(), c.getZ()}), 0.02);

        // only the mapped atoms move: the oxygen stays where it was
        Molecule fixed = propanol(new double[][] {{0.3, 0.2, 0.5}, {1.7, -0.3, 0.4}, {2.4, 1.2, -0.6}, {3.9, 1.0, -0.5}});
        MappedFF f2 = new MappedFF(reference, fixed, map, false, true, null);
        new GradientOptimization(f2).run();
        // A 1e-12 tolerance: with the flag off, the unmapped oxygen is not moved at all.
        assertEquals(0, distance(f2.getMoleculeWithLastUsedCoordinates().getAtom(3), new double[] {3.9, 1.0, -0.5}), 1e-12);
    }

    @Test
    public void mappingOntoAnotherElementIsInconsistent() {
        Molecule reference = propanol(new double[][] {{0, 0, 0}, {1.5, 0, 0}, {2, 1.4, 0}, {3.4, 1.4, 0}});
        Molecule mol = propanol(new double[][] {{0, 0, 0}, {1.5, 0, 0}, {2, 1.4, 0}, {3.4, 1.4, 0}});
        try {
            // map[2] = 3 pairs carbon 2 with the reference oxygen, and the constructor must reject
            // that.
            new MappedFF(reference, mol, new int[] {0, 1, 3}, true, true, null);
            fail("carbon mapped onto oxygen");
        } catch (InconsistentMCSException expected) {
        }
    }
}
