package beldetia.marvin.modelling.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/** Conformer diversity: symmetry-aware best-fit RMSD of conformers against a query. */
public class DiversityTest {

    /** 2-methylpropan-1-ol heavy atoms C1(C2)(C3)C4-O5 at the given coordinates. */
    private static Molecule isobutanol(double[][] xyz) {
        Molecule m = new Molecule();
        m.setDim(3);
        MolAtom[] a = new MolAtom[5];
        for (int i = 0; i < 5; i++) {
            a[i] = new MolAtom(i == 4 ? 8 : 6, xyz[i][0], xyz[i][1], xyz[i][2]);
            m.add(a[i]);
        }
        m.add(new MolBond(a[0], a[1], 1));
        m.add(new MolBond(a[0], a[2], 1));
        m.add(new MolBond(a[0], a[3], 1));
        m.add(new MolBond(a[3], a[4], 1));
        return m;
    }

    @Test
    public void rmsdAgainstQuery() {
        double[][] q = {{0, 0, 0}, {-0.5, 1.4, 0.2}, {-0.6, -0.8, 1.1}, {1.5, 0, -0.1}, {2.1, -1.2, 0.3}};
        // the two methyl carbons swapped: the same conformer up to symmetry
        double[][] swapped = {q[0], q[2], q[1], q[3], q[4]};
        // rotated by 90 degrees about z and shifted
        double[][] moved = new double[5][];
        for (int i = 0; i < 5; i++) {
            // (x, y, z) becomes (-y + 3, x - 1, z + 2): a +90 degree turn about z followed by a
            // shift, which a best fit removes entirely.
            moved[i] = new double[] {-q[i][1] + 3, q[i][0] - 1, q[i][2] + 2};
        }
        // Only the oxygen moves, so neither a rigid fit nor the methyl swap can make this one
        // match.
        double[][] other = {q[0], q[1], q[2], q[3], {1.9, 0.9, 1.0}};
        Molecule[] mols = {isobutanol(swapped), isobutanol(moved), isobutanol(other)};
        double[] d = Diversity.getDiversity(isobutanol(q), mols);
        assertEquals(0, d[0], 1e-6);
        assertEquals(0, d[1], 1e-6);
        assertTrue(d[2] > 0.3);

        ConformationOverlay co = new ConformationOverlay();
        co.setMol(isobutanol(q));
        co.setQueryCoordinates(q);
        co.setTargetCoordinates(swapped);
        assertEquals(0, co.getBestRMS(), 1e-6);
        // The best match maps atom 1 to 2 and 2 to 1, which is the methyl swap.
        assertArrayEquals(new int[] {0, 2, 1, 3, 4}, co.getBestMatch());
        // With only the identity allowed, the swapped methyls can no longer be matched, so the RMS
        // rises.
        co.setMatches(new int[][] {{0, 1, 2, 3, 4}});
        assertTrue(co.getBestRMS() > 0.5);
    }

    @Test
    public void selfMatchesOfSymmetricGraph() {
        // All coordinates are zero: self matches depend on the graph alone.
        Molecule m = isobutanol(new double[5][3]);
        SelfMatch sm = new SelfMatch();
        sm.setMol(m);
        int[][] r = sm.getResult();
        // Isobutanol has just one non-trivial symmetry, and the identity comes first.
        assertEquals(2, r.length);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, r[0]);
        assertArrayEquals(new int[] {0, 2, 1, 3, 4}, r[1]);
    }
}
