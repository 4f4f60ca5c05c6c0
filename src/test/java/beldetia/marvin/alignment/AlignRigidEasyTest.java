package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rigid superposition of mapped atom pairs.
 */
public class AlignRigidEasyTest {

    private static final double[][] REF = {{0, 0, 0}, {1.5, 0, 0}, {1.5, 1.2, 0}, {0.3, 0.4, 0.9}};

    /** The reference turned by 90 degrees about z and shifted. */
    private static double[][] moved() {
        double[][] m = new double[REF.length][];
        for (int i = 0; i < REF.length; i++) {
            // (x, y, z) becomes (5 - y, x - 2, z + 1): a 90 degree turn about z, then a shift by
            // (5, -2, 1).
            m[i] = new double[] {-REF[i][1] + 5, REF[i][0] - 2, REF[i][2] + 1};
        }
        return m;
    }

    @Test
    public void rotatedCopyIsBroughtBackOntoTheReference() {
        AlignRigidEasy a = new AlignRigidEasy();
        a.setReference(REF);
        a.setRotatable(moved());
        // Every atom is mapped to itself, so an exact superposition leaves zero RMSD.
        a.align(new int[][] {{0, 0}, {1, 1}, {2, 2}, {3, 3}});
        assertEquals(0, a.rmsd(), 1e-9);
        double[][] r = a.getRotatedCoordinates();
        for (int i = 0; i < REF.length; i++) {
            for (int k = 0; k < 3; k++) {
                assertEquals(REF[i][k], r[i][k], 1e-9);
            }
        }
        // undoing a 90 degree turn: cos(45 degrees) in the quaternion's scalar part
        assertEquals(Math.cos(Math.PI / 4), a.getQuaternion()[0], 1e-9);
    }

    @Test
    public void unmappedAtomsMoveWithTheMappedOnesAndRmsdCountsThePairs() {
        AlignRigidEasy a = new AlignRigidEasy();
        a.setReference(REF);
        double[][] m = moved();
        a.setRotatable(m);
        // atom 3 is left out of the map; it still follows the rigid motion
        a.align(new int[][] {{0, 0}, {1, 1}, {2, 2}});
        assertEquals(0, a.rmsd(), 1e-9);
        // The unmapped atom 3 gets back its reference z of 0.9.
        assertEquals(REF[3][2], a.getRotatedCoordinates()[3][2], 1e-9);
        // a pair that cannot be superposed leaves a residual
        a.setRotatable(moved());
        // Swapping atoms 1 and 2, which lie 1.2 apart in the reference, leaves no exact fit.
        a.align(new int[][] {{0, 0}, {1, 2}, {2, 1}});
        assertEquals(true, a.rmsd() > 0.1);
    }
}
