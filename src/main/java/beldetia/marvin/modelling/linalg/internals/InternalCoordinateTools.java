package beldetia.marvin.modelling.linalg.internals;

/**
 * Products with the (sparse) B matrix of an internal coordinate system.
 */
public final class InternalCoordinateTools {

    private InternalCoordinateTools() {
    }

    /**
     * The Cartesian vector B^T q.
     * @param out the result array (3 entries per atom), zeroed first; null to allocate one for
     *            the largest atom index of the matrix
     */
    public static double[] bTMul(InternalCoordinate.BMatrixLine[] b, double[] q, double[] out) {
        // The allocated size is 3 × (largest atom index + 1), e.g. 15 when atom 4 is the highest;
        // atoms after it get no entries.
        if (out == null) {
            int n = 0;
            for (InternalCoordinate.BMatrixLine l : b) {
                for (int a : l.atoms) {
                    n = Math.max(n, a + 1);
                }
            }
            out = new double[3 * n];
        }
        // Zeroed because the loop adds into out; a reused array would otherwise keep old values.
        java.util.Arrays.fill(out, 0);
        for (int i = 0; i < b.length; i++) {
            for (int a = 0; a < b[i].atoms.length; a++) {
                for (int x = 0; x < 3; x++) {
                    // q has one entry per B row.
                    out[3 * b[i].atoms[a] + x] += b[i].d[a][x] * q[i];
                }
            }
        }
        return out;
    }
}
