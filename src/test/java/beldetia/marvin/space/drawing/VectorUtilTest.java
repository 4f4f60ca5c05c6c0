package beldetia.marvin.space.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rotations and matrix conventions of the 3D drawing helpers. */
public class VectorUtilTest {

    @Test
    public void axisRotationAndBothMatrixLayouts() {
        // A 90° turn about z takes the x axis onto the y axis.
        float[] r = VectorUtil.RotAx(new float[] {0, 0, 1}, VectorUtil.DegToRad(90));
        assertArrayEquals(new float[] {0, 1, 0}, VectorUtil.MatMul(r, new float[] {1, 0, 0}), 1e-6f);
        // the same rotation as an OpenGL column-major 4x4 matrix (translation ignored for directions)
        float[] gl = {0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 5, 6, 7, 1};
        assertArrayEquals(new float[] {0, 1, 0}, VectorUtil.MatMul(gl, new float[] {1, 0, 0}), 1e-6f);
        float[] v = {3, 4, 0};
        // Normalize scales v in place and returns its former length: 3-4-0 gives 5.
        assertEquals(5.0, VectorUtil.Normalize(v), 1e-9);
        assertArrayEquals(new float[] {0.6f, 0.8f, 0}, v, 1e-6f);
        // DotRad returns the angle between two vectors in radians. The x and z axes are a right
        // angle apart.
        assertEquals(90f, VectorUtil.RadToDeg(VectorUtil.DotRad(new float[] {1, 0, 0}, new float[] {0, 0, 1})), 1e-4f);
    }
}
