package beldetia.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3D vector and 4x4 matrix arithmetic on pooled storage for the 3D viewer. Vectors and matrices
 * are referred to by int handles: {@code newVector}/{@code newMatrix} (and the methods that
 * return a new handle) allocate one, {@code deleteVector}/{@code deleteMatrix} give it back.
 * Matrices are stored as 16 floats in OpenGL (column-major) order; a vector is multiplied as a
 * point (w = 1).
 */
public final class GeomCalc {

    /**
     * These pools are shared by every caller. Pool methods are synchronized, but the float arrays
     * they hand out are not guarded.
     */
    private static final Pool VECTORS = new Pool(3);
    private static final Pool MATRICES = new Pool(16);
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private GeomCalc() {
    }

    /** Storage of fixed-length float arrays addressed by handles, with reuse of freed ones. */
    private static final class Pool {
        private final int length;
        private final List<float[]> items = new ArrayList<>();
        private final IntVector free = new IntVector();

        Pool(int length) {
            this.length = length;
        }

        synchronized int alloc() {
            if (!free.isEmpty()) {
                int h = free.removeLast();
                // A reused array is zeroed, so a new vector from a recycled handle starts at (0,
                // 0, 0).
                Arrays.fill(items.get(h), 0f);
                return h;
            }
            items.add(new float[length]);
            // Arrays are never removed from items, so handles stay stable and the storage never
            // shrinks.
            return items.size() - 1;
        }

        synchronized float[] get(int h) {
            return items.get(h);
        }

        synchronized void release(int h) {
            free.add(h);
        }
    }

    private static float[] v(int h) {
        return VECTORS.get(h);
    }

    private static float[] m(int h) {
        return MATRICES.get(h);
    }

    // ---- vectors ----

    /** @return a new zero vector */
    public static int newVector() {
        return VECTORS.alloc();
    }

    public static int newVector(float x, float y, float z) {
        int h = VECTORS.alloc();
        setVector(h, x, y, z);
        return h;
    }

    /** @return a new vector from the first three elements of the array */
    public static int newVector(float[] a) {
        return newVector(a[0], a[1], a[2]);
    }

    /** @return a new copy of the vector */
    public static int newVector(int h) {
        float[] a = v(h);
        return newVector(a[0], a[1], a[2]);
    }

    public static void deleteVector(int h) {
        VECTORS.release(h);
    }

    public static void setVector(int h, float x, float y, float z) {
        float[] a = v(h);
        a[0] = x;
        a[1] = y;
        a[2] = z;
    }

    /** @return the storage of the vector itself (3 floats), as OpenGL calls take it */
    public static float[] getVector(int h) {
        // Writes to the returned array change the vector, and after deleteVector the array may
        // belong to another handle.
        return v(h);
    }

    /** @return a copy of the vector's coordinates */
    public static float[] getFloatVector(int h) {
        return v(h).clone();
    }

    public static float getX(int h) {
        return v(h)[0];
    }

    public static float getY(int h) {
        return v(h)[1];
    }

    public static float getZ(int h) {
        return v(h)[2];
    }

    /** Adds {@code b} to {@code a}. */
    public static void increase(int a, int b) {
        // With a == b both arrays are the same, so increase(h, h) doubles the vector and
        // decrease(h, h) zeroes it.
        increase(a, v(b));
    }

    public static void increase(int a, float[] b) {
        float[] x = v(a);
        x[0] += b[0];
        x[1] += b[1];
        x[2] += b[2];
    }

    /** Subtracts {@code b} from {@code a}. */
    public static void decrease(int a, int b) {
        decrease(a, v(b));
    }

    public static void decrease(int a, float[] b) {
        float[] x = v(a);
        x[0] -= b[0];
        x[1] -= b[1];
        x[2] -= b[2];
    }

    /** @return a new vector {@code a - b} */
    public static int sub(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        // Like cross and half, this allocates a handle that the caller must give back with
        // deleteVector.
        return newVector(x[0] - y[0], x[1] - y[1], x[2] - y[2]);
    }

    /** @return a new vector, the midpoint of {@code a} and {@code b} */
    public static int half(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        return newVector((x[0] + y[0]) / 2, (x[1] + y[1]) / 2, (x[2] + y[2]) / 2);
    }

    /** @return a new vector, the cross product {@code a x b} */
    public static int cross(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        return newVector(x[1] * y[2] - x[2] * y[1], x[2] * y[0] - x[0] * y[2], x[0] * y[1] - x[1] * y[0]);
    }

    private static double dot(float[] x, float[] y) {
        // Operands are widened to double before multiplying, so the sum is kept in double.
        return (double) x[0] * y[0] + (double) x[1] * y[1] + (double) x[2] * y[2];
    }

    public static void scale(int h, float f) {
        float[] x = v(h);
        x[0] *= f;
        x[1] *= f;
        x[2] *= f;
    }

    /** Scales the vector to unit length; a zero vector is left unchanged. */
    public static void normalize(int h) {
        double len = Math.sqrt(dot(v(h), v(h)));
        // Skipping zero length avoids dividing by zero, which would fill the vector with NaN.
        if (len > 0) {
            scale(h, (float) (1 / len));
        }
    }

    /** @return the distance of the two points */
    public static double distance(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        double dx = x[0] - y[0];
        double dy = x[1] - y[1];
        double dz = x[2] - y[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** @return the angle between the two vectors in degrees, 0 if either is zero */
    public static double angle(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        // Zero whenever either vector is zero.
        double d = Math.sqrt(dot(x, x) * dot(y, y));
        if (d == 0) {
            return 0;
        }
        // Rounding can push the cosine slightly past +1 or -1, where acos returns NaN, so the
        // value is clamped.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot(x, y) / d))));
    }

    /** Rotates the vector about the X axis by the angle of the given sine and cosine. */
    public static void rotateX(int h, double sin, double cos) {
        float[] x = v(h);
        // Both new coordinates are computed from the old ones before either is stored. Storing
        // x[1] first would corrupt z. Example: (0, 1, 0) with sin 1 and cos 0 gives (0, 0, 1).
        double y = x[1] * cos - x[2] * sin;
        double z = x[1] * sin + x[2] * cos;
        x[1] = (float) y;
        x[2] = (float) z;
    }

    /** Rotates the vector about the Y axis by the angle of the given sine and cosine. */
    public static void rotateY(int h, double sin, double cos) {
        float[] x = v(h);
        // Example: (1, 0, 0) with sin 1 and cos 0 gives (0, 0, -1).
        double z = x[2] * cos - x[0] * sin;
        double xx = x[2] * sin + x[0] * cos;
        x[0] = (float) xx;
        x[2] = (float) z;
    }

    /** Rotates the vector about the Z axis by the angle of the given sine and cosine. */
    public static void rotateZ(int h, double sin, double cos) {
        float[] x = v(h);
        // Example: (1, 0, 0) with sin 1 and cos 0 gives (0, 1, 0).
        double xx = x[0] * cos - x[1] * sin;
        double y = x[0] * sin + x[1] * cos;
        x[0] = (float) xx;
        x[1] = (float) y;
    }

    // ---- matrices ----

    /** @return a new identity matrix */
    public static int newMatrix() {
        int h = MATRICES.alloc();
        // Recycled storage is zeroed rather than set to identity, so the identity is copied in
        // explicitly.
        System.arraycopy(IDENTITY, 0, m(h), 0, 16);
        return h;
    }

    /** @return a new matrix with the 16 given elements (column-major) */
    public static int newMatrix(float[] a) {
        int h = MATRICES.alloc();
        setMatrix(h, a);
        return h;
    }

    public static void deleteMatrix(int h) {
        MATRICES.release(h);
    }

    public static void setMatrix(int h, float[] a) {
        // Only the first 16 elements are read; a shorter array throws.
        System.arraycopy(a, 0, m(h), 0, 16);
    }

    /** @return the storage of the matrix itself (16 floats, column-major), as OpenGL takes it */
    public static float[] getMatrix(int h) {
        return m(h);
    }

    /** Transforms the vector in place by the matrix. */
    public static void multVectorWithMatrix(int vh, int mh) {
        multVectorWithMatrix(vh, m(mh));
    }

    /** Transforms the vector in place by the 16-element column-major matrix. */
    public static void multVectorWithMatrix(int vh, float[] a) {
        float[] x = v(vh);
        // The old coordinates are kept because each new coordinate needs all three.
        float x0 = x[0];
        float x1 = x[1];
        float x2 = x[2];
        // Column-major: a[12] to a[14] hold the translation, added because w = 1. The bottom row
        // (a[3], a[7], a[11], a[15]) is not used, so there is no perspective divide.
        x[0] = a[0] * x0 + a[4] * x1 + a[8] * x2 + a[12];
        x[1] = a[1] * x0 + a[5] * x1 + a[9] * x2 + a[13];
        x[2] = a[2] * x0 + a[6] * x1 + a[10] * x2 + a[14];
    }

    /** @return a new matrix, the inverse of the given one */
    public static int invertMatrix(int h) {
        int r = newMatrix();
        invertMatrix(h, r);
        return r;
    }

    /**
     * Writes the inverse of matrix {@code src} into matrix {@code dst}; a singular matrix gives
     * the identity.
     */
    public static void invertMatrix(int src, int dst) {
        float[] a = m(src);
        // inv receives the adjugate (the transposed cofactors) of a, element by element.
        double[] inv = new double[16];
        inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15]
                + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
        inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15]
                - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
        inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15]
                + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
        inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14]
                - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
        inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15]
                - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
        inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15]
                + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
        inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15]
                - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
        inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14]
                + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
        inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15]
                + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
        inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15]
                - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
        inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15]
                + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
        inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14]
                - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
        inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11]
                - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
        inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11]
                + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
        inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11]
                - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
        inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10]
                + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
        // Determinant from column 0 (a[0] to a[3]) and its matching cofactors.
        double det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
        // a has been fully read into inv and det, so src and dst may be the same handle.
        float[] d = m(dst);
        // Only an exact zero counts as singular; a nearly singular matrix gives very large
        // elements.
        if (det == 0) {
            System.arraycopy(IDENTITY, 0, d, 0, 16);
            return;
        }
        for (int i = 0; i < 16; i++) {
            d[i] = (float) (inv[i] / det);
        }
    }

    /** Constructions from several points. */
    public static final class GeomTransformations {

        private GeomTransformations() {
        }

        /**
         * @return a new unit vector perpendicular to the line {@code p1-p2}, lying in the plane
         *         of the three points and pointing towards {@code p3}'s side of the line
         */
        public static int linePerpendicularToLineInPlane(int p1, int p2, int p3) {
            // Removes from p3 - p1 its projection on p2 - p1. Example: p1 = (0, 0, 0), p2 = (2, 0,
            // 0), p3 = (1, 3, 0) gives t = 0.5 and (0, 3, 0), normalized to (0, 1, 0).
            float[] a = v(p1);
            float[] b = v(p2);
            float[] c = v(p3);
            double[] d = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
            double[] w = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
            double dd = d[0] * d[0] + d[1] * d[1] + d[2] * d[2];
            // If p1 equals p2, t is 0 and the result points from p1 to p3. If p3 lies on the line,
            // the result is a zero vector.
            double t = dd == 0 ? 0 : (w[0] * d[0] + w[1] * d[1] + w[2] * d[2]) / dd;
            int h = newVector((float) (w[0] - t * d[0]), (float) (w[1] - t * d[1]), (float) (w[2] - t * d[2]));
            normalize(h);
            return h;
        }
    }
}
