package beldetia.marvin.space.drawing;

/**
 * Vector and matrix helpers of the 3D drawing: 3-component float vectors, 3x4 row-major matrices (12
 * floats) and OpenGL 4x4 column-major matrices (16 floats).
 */
public final class VectorUtil {

    private VectorUtil() {
    }

    /** a x b. */
    public static float[] Cross(float[] a, float[] b) {
        return new float[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }

    /** a - b. */
    public static float[] VSub(float[] a, float[] b) {
        return new float[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /** Scales the vector to unit length in place (a zero vector becomes NaN) and returns its former length. */
    public static double Normalize(float[] v) {
        // {3, 4, 0} becomes {0.6, 0.8, 0} and 5 is returned.
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] /= len;
        v[1] /= len;
        v[2] /= len;
        return len;
    }

    /** A unit-length copy of the vector. */
    public static float[] Normalize2(float[] v) {
        float[] c = {v[0], v[1], v[2]};
        Normalize(c);
        return c;
    }

    /** The distance of two points. */
    public static double Distance(float[] a, float[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The angle (radians) between two unit vectors. */
    public static double DotRad(float[] a, float[] b) {
        double d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        // The clamp keeps rounding error on nearly parallel unit vectors from making acos return
        // NaN. A NaN component still gives NaN.
        return Math.acos(Math.max(-1, Math.min(1, d)));
    }

    public static float RadToDeg(double rad) {
        return (float) Math.toDegrees(rad);
    }

    public static float DegToRad(float deg) {
        return (float) Math.toRadians(deg);
    }

    /**
     * The rotation about the unit axis by the angle (radians, counterclockwise looking down the axis), as
     * a 3x4 row-major matrix.
     */
    public static float[] RotAx(float[] axis, float angle) {
        // RotAx({0,0,1}, π/2) turns {1,0,0} into {0,1,0}. The fourth column, the translation, is
        // zero.
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        double x = axis[0];
        double y = axis[1];
        double z = axis[2];
        return new float[] {
            (float) (t * x * x + c), (float) (t * x * y - s * z), (float) (t * x * z + s * y), 0,
            (float) (t * x * y + s * z), (float) (t * y * y + c), (float) (t * y * z - s * x), 0,
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c), 0
        };
    }

    /**
     * The matrix applied to the vector's first three components (as a direction: the translation column
     * is not added). A 12-float matrix is 3x4 row-major, a 16-float one an OpenGL column-major 4x4.
     */
    public static float[] MatMul(float[] m, float[] v) {
        float[] r = new float[3];
        for (int i = 0; i < 3; i++) {
            double sum = 0;
            for (int j = 0; j < 3; j++) {
                // Element (row i, column j) is at index j*4+i in the column-major layout and at
                // i*4+j in the row-major one.
                sum += (m.length == 16 ? m[j * 4 + i] : m[i * 4 + j]) * v[j];
            }
            r[i] = (float) sum;
        }
        return r;
    }
}
