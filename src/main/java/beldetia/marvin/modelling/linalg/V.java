package beldetia.marvin.modelling.linalg;

/**
 * Small vector operations on double arrays. Methods named "WriteBack" change their first array
 * argument; the others return new arrays.
 */
public final class V {

    private V() {
    }

    /** The scalar product. */
    public static double dot(double[] a, double[] b) {
        double s = 0;
        // Uses a's length, so b must be at least as long as a.
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /** The vector multiplied by the scalar, as a new array. */
    public static double[] dot(double s, double[] v) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = s * v[i];
        }
        return r;
    }

    /** Multiplies a by the scalar in place. */
    public static void dotWriteBackToA(double s, double[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] *= s;
        }
    }

    /** The sum of the vectors, as a new array. */
    public static double[] plus(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + b[i];
        }
        return r;
    }

    /** Adds b to a in place. */
    public static void plusWriteBackToa(double[] a, double[] b) {
        // b must be at least as long as a.
        for (int i = 0; i < a.length; i++) {
            a[i] += b[i];
        }
    }

    /** Copies src into dst. */
    public static void copyV(double[] dst, double[] src) {
        // dst must be at least as long as src.
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** The Euclidean length. */
    public static double length(double[] v) {
        return Math.sqrt(dot(v, v));
    }

    /** Scales the vector to unit length in place (a zero vector gives NaN components). */
    public static void normalize(double[] v) {
        dotWriteBackToA(1 / length(v), v);
    }

    /** Scales the vector to unit length in place; a zero vector is left as it is. */
    public static void normalizeSafe(double[] v) {
        double l = length(v);
        // A NaN length also fails this test and leaves the vector as it is.
        if (l > 0) {
            dotWriteBackToA(1 / l, v);
        }
    }
}
