package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertEquals;

import java.util.BitSet;

import org.junit.Test;

/** RMSD superposition and the matrix eigenvalues used by the conformer tools. */
public class JQuatFitTest {

    /**
     * Five points not all in one plane (atoms 3 and 4 leave z = 0), so the fitted rotation is
     * fully determined.
     */
    private static final double[][] REF = {{0, 0, 0}, {1.5, 0, 0}, {1.5, 1.5, 0}, {0, 1.5, 1.0}, {-1, 0.3, 0.7}};

    @Test
    public void rotatedAndShiftedCopyFitsExactly() {
        double c = Math.cos(0.7), s = Math.sin(0.7);
        double[][] moved = new double[REF.length][3];
        for (int i = 0; i < REF.length; i++) {
            double[] p = REF[i];
            // rotation about z then about x, then a shift
            double x = c * p[0] - s * p[1], y = s * p[0] + c * p[1], z = p[2];
            // Rotates by 0.7 rad about x the point already turned about z, then shifts by (3, -2,
            // 1).
            moved[i] = new double[] {x + 3, c * y - s * z - 2, s * y + c * z + 1};
        }
        // Both index rows list all five points in the same order.
        int[][] pairs = {{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}};
        assertEquals(0.0, new JQuatFit(REF).quatfit(moved, pairs), 1e-6);

        // one atom off by 1 along x, the rest exact: the fit spreads the error, RMSD below 1/sqrt(5)
        double[][] off = new double[REF.length][];
        for (int i = 0; i < REF.length; i++) {
            off[i] = REF[i].clone();
        }
        off[4][0] += 1;
        double rmsd = new JQuatFit(REF).quatfit(off, pairs);
        // 1/sqrt(5) is the RMSD with no fit at all: one error of 1 spread over five points.
        assertEquals(true, rmsd > 0 && rmsd < 1 / Math.sqrt(5) + 1e-9);
    }

    @Test
    public void symmetricMatrixEigenvaluesAndVectorHelpers() {
        BitSet type = new BitSet();
        type.set(JLinAlg.Matrix.SYMMETRIC);
        type.set(JLinAlg.Matrix.SQUARE);
        JLinAlg.Matrix m = new JLinAlg.Matrix(2, 2, type);
        // Only element (1,0) is set, yet the eigenvalues come out as -2 and 2, ascending, as for
        // [[0,2],[2,0]].
        m.setElement(1, 0, 2.0);
        m.reDiagonalize(0.0);
        assertEquals(-2.0, m.aEVa.aVec[0], 1e-9);
        assertEquals(2.0, m.aEVa.aVec[1], 1e-9);

        double[] v = {3, -1, 2};
        // The smallest of v from index 0 is -1 at index 1. With true and start 2, only index 2 is
        // compared.
        assertEquals(1, JLinAlg.VectMinIndex(3, v, 0, false));
        assertEquals(2, JLinAlg.VectMinIndex(3, v, 2, true));
        // With true the minimum is taken over absolute values: |-1| = 1.
        assertEquals(1.0, JLinAlg.VectMinComponent(v, true), 0);
        // Only the first three components count: 9 + 1 + 4 = 14. The 100 is ignored.
        assertEquals(14, JLinAlg.VDot(v, new double[] {3, -1, 2, 100}), 0);
        double[] u = {3, 4};
        V.normalizeSafe(u);
        assertEquals(1.0, V.length(u), 1e-12);
        double[] zero = {0, 0};
        // A zero vector is left as zero.
        V.normalizeSafe(zero);
        assertEquals(0.0, zero[0], 0);
    }
}
