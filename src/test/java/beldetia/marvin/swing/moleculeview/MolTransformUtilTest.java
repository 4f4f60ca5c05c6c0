package beldetia.marvin.swing.moleculeview;

import static org.junit.Assert.assertEquals;

import java.awt.Point;

import org.junit.Test;

/** The rotation angle of a mouse drag around the molecule center. */
public class MolTransformUtilTest {

    @Test
    public void angleIsSignedAndWrapsAroundHalfTurn() {
        // Screen y grows downwards, so (100, 50) is above the centre. Going from right to above is
        // a positive quarter turn.
        Point c = new Point(100, 100);
        // a quarter turn counterclockwise on the screen: from right of the center to above it
        assertEquals(Math.PI / 2, MolTransformUtil.calcAngle(new Point(150, 100), c, new Point(100, 50)), 1e-9);
        assertEquals(-Math.PI / 2, MolTransformUtil.calcAngle(new Point(100, 50), c, new Point(150, 100)), 1e-9);
        // crossing the negative x axis gives the short way round, not nearly a full turn
        double a = MolTransformUtil.calcAngle(new Point(50, 99), c, new Point(50, 101));
        assertEquals(true, Math.abs(a) < 0.1);
    }
}
