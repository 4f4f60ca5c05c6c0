package beldetia.marvin.space.grid;

import beldetia.marvin.modules.mprop.VolumetricData;

/**
 * A scalar field sampled on a regular grid: point (i, j, k) lies at
 * origin + i*step0*axis0 + j*step1*axis1 + k*step2*axis2. Values between the points are
 * interpolated trilinearly. Built from {@link VolumetricData} (cube files, CHARMM grids, shape
 * volumes) or from arrays the surface builder fills.
 */
public class Grid {
    private final float[] origin;
    /** Columns: the step vectors of the three axes. */
    private final float[][] stepVectors = new float[3][3];
    /** Inverse of the step matrix: from a point relative to the origin to grid indices. */
    private final double[][] inverse = new double[3][3];
    /**
     * Shared with the caller, not copied. The sizes come from values[0] and values[0][0], so the
     * array must be non-empty and every row as long.
     */
    private final float[][][] values;
    private final int nx;
    private final int ny;
    private final int nz;

    /** The grid of volumetric data (shares its value array). */
    public Grid(VolumetricData vd) {
        this(vd.origo, vd.axes, vd.step, vd.grid);
    }

    /**
     * @param origin the position of point (0, 0, 0)
     * @param axes unit direction of each grid axis
     * @param step spacing along each axis
     * @param values values indexed [i][j][k]
     */
    public Grid(float[] origin, float[][] axes, float[] step, float[][][] values) {
        this.origin = origin.clone();
        this.values = values;
        nx = values.length;
        ny = values[0].length;
        nz = values[0][0].length;
        for (int a = 0; a < 3; a++)
            for (int c = 0; c < 3; c++)
                stepVectors[a][c] = axes[a][c] * step[a];
        invert();
    }

    private void invert() {
        float[][] m = stepVectors; // m[a] is the step vector of axis a, a column of the matrix
        double a = m[0][0], b = m[1][0], c = m[2][0];
        double d = m[0][1], e = m[1][1], f = m[2][1];
        double g = m[0][2], h = m[1][2], k = m[2][2];
        // Only an exact zero is rejected. Orthogonal axes with spacing 0.5 give an inverse with 2
        // on the diagonal.
        double det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);
        if (det == 0)
            throw new IllegalArgumentException("Grid axes are not independent");
        inverse[0][0] = (e * k - f * h) / det;
        inverse[0][1] = (c * h - b * k) / det;
        inverse[0][2] = (b * f - c * e) / det;
        inverse[1][0] = (f * g - d * k) / det;
        inverse[1][1] = (a * k - c * g) / det;
        inverse[1][2] = (c * d - a * f) / det;
        inverse[2][0] = (d * h - e * g) / det;
        inverse[2][1] = (b * g - a * h) / det;
        inverse[2][2] = (a * e - b * d) / det;
    }

    /** Number of points along axis 0, 1 or 2. */
    public int getSize(int axis) {
        return axis == 0 ? nx : axis == 1 ? ny : nz;
    }

    public float getValue(int i, int j, int k) {
        return values[i][j][k];
    }

    /** The position of grid point (i, j, k). */
    public float[] getPoint(int i, int j, int k) {
        float[] p = origin.clone();
        for (int c = 0; c < 3; c++)
            p[c] += i * stepVectors[0][c] + j * stepVectors[1][c] + k * stepVectors[2][c];
        return p;
    }

    /** The fractional grid indices of a point. */
    private double[] toIndices(float x, float y, float z) {
        double dx = x - origin[0], dy = y - origin[1], dz = z - origin[2];
        double[] r = new double[3];
        for (int a = 0; a < 3; a++)
            r[a] = inverse[a][0] * dx + inverse[a][1] * dy + inverse[a][2] * dz;
        return r;
    }

    /** The trilinearly interpolated value at a point; points outside take the nearest border value. */
    public float getValue(float x, float y, float z) {
        double[] t = toIndices(x, y, z);
        int[] i0 = new int[3];
        double[] f = new double[3];
        int[] n = {nx, ny, nz};
        for (int a = 0; a < 3; a++) {
            // Indices are clamped to the grid, and i0 to at most n-2 so that i0+1 exists. With nx
            // = 4, t = 1.25 gives i0 = 1 and f = 0.25, so 0.75*v1 + 0.25*v2. t = 5.3 gives i0 = 2
            // and f = 1, the last value.
            double c = Math.max(0, Math.min(n[a] - 1, t[a]));
            i0[a] = Math.min((int) c, Math.max(0, n[a] - 2));
            // An axis of one point has no neighbour, so f = 0 and the min below keep the index at
            // 0.
            f[a] = n[a] == 1 ? 0 : c - i0[a];
        }
        double v = 0;
        for (int di = 0; di < 2; di++) {
            for (int dj = 0; dj < 2; dj++) {
                for (int dk = 0; dk < 2; dk++) {
                    int i = Math.min(i0[0] + di, nx - 1), j = Math.min(i0[1] + dj, ny - 1), k = Math.min(i0[2] + dk, nz - 1);
                    double w = (di == 0 ? 1 - f[0] : f[0]) * (dj == 0 ? 1 - f[1] : f[1]) * (dk == 0 ? 1 - f[2] : f[2]);
                    v += w * values[i][j][k];
                }
            }
        }
        return (float) v;
    }

    /** The smallest value of the grid. */
    public float getMinimum() {
        // A NaN value makes the result NaN, since Math.min passes NaN on.
        float m = Float.MAX_VALUE;
        for (float[][] a : values)
            for (float[] b : a)
                for (float v : b)
                    m = Math.min(m, v);
        return m;
    }

    /** The largest value of the grid. */
    public float getMaximum() {
        // As in getMinimum, a NaN value makes the result NaN.
        float m = -Float.MAX_VALUE;
        for (float[][] a : values)
            for (float[] b : a)
                for (float v : b)
                    m = Math.max(m, v);
        return m;
    }
}
