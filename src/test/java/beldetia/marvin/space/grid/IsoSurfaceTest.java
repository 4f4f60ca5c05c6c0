package beldetia.marvin.space.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Grid interpolation and the triangulation of its level surfaces. */
public class IsoSurfaceTest {

    /** f = 4 - |p - c|² on a 0.2 Å grid around c = (1, 1, 1): the level 0 is the sphere of radius 2. */
    private static Grid sphere(float sign) {
        // 31 points 0.2 apart span 6 units, from -2 to 4. That covers radius 2 around the centre
        // 1.
        int n = 31;
        float h = 0.2f;
        float[][][] v = new float[n][n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                for (int k = 0; k < n; k++) {
                    // These are offsets from the centre (1,1,1). Index 15 sits exactly on it.
                    float x = -2f + i * h - 1, y = -2f + j * h - 1, z = -2f + k * h - 1;
                    v[i][j][k] = sign * (4 - (x * x + y * y + z * z));
                }
        // The origin is -2, the axes are unit vectors, and the step is h along each axis.
        return new Grid(new float[] {-2, -2, -2}, new float[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, new float[] {h, h, h}, v);
    }

    @Test
    public void gridInterpolatesTrilinearly() {
        Grid g = sphere(1);
        // The centre is the grid point (15,15,15), where the field has its maximum 4.
        assertEquals(4f, g.getValue(1f, 1f, 1f), 1e-5f);
        // halfway between two points: the mean of their values
        float mid = (g.getValue(15, 15, 15) + g.getValue(16, 15, 15)) / 2;
        // 1.1 lies halfway between index 15 (at 1.0) and index 16 (at 1.2).
        assertEquals(mid, g.getValue(1.1f, 1f, 1f), 1e-5f);
    }

    @Test
    public void levelSurfaceLiesOnTheSphereWithOutwardNormals() {
        for (float sign : new float[] {1, -1}) {
            // with the field negated the enclosed region is below the (negative) level
            IsoSurface s = new IsoSurface(sphere(sign), sign * 0.75f);
            // At level 0.75, |p - c|² = 4 - 0.75, so the radius is about 1.80.
            double radius = Math.sqrt(4 - 0.75);
            float[] v = s.getVertices();
            float[] nrm = s.getNormals();
            assertTrue(s.getTriangles().length / 3 > 500);
            for (int i = 0; i < v.length; i += 3) {
                float x = v[i] - 1, y = v[i + 1] - 1, z = v[i + 2] - 1;
                double d = Math.sqrt(x * x + y * y + z * z);
                // Each vertex must lie within 0.02 of that sphere. This is a tenth of the grid
                // step.
                assertEquals(radius, d, 0.02);
                // This is the dot product with the unit radial direction. Above 0.95 the normal is
                // within about 18° of radial.
                assertTrue("normal points outwards", (x * nrm[i] + y * nrm[i + 1] + z * nrm[i + 2]) / d > 0.95);
            }
            // Triangle entries are vertex numbers, not coordinate offsets, so each is below
            // v.length / 3.
            for (int t : s.getTriangles())
                assertTrue(t >= 0 && t < v.length / 3);
        }
    }
}
