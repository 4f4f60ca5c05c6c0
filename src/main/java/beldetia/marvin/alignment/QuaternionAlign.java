/*
 * Superimposes the constraint points of one molecule onto their partner points by a weighted
 * least-squares rotation plus translation. align centers both point sets at the origin, qtrfit
 * builds a symmetric 4x4 matrix from weighted cross products, and jacobi yields its eigenvector
 * for the largest eigenvalue, used as the rotation quaternion and turned into the matrix u. All
 * coordinates of the moved molecule are then rotated and shifted onto the partner center, and the
 * partner points, shifted in place earlier, are moved back. Every field is scratch state rewritten
 * by each align call, so one instance serves one alignment at a time.
 */
package beldetia.marvin.alignment;

import java.util.List;

class QuaternionAlign {

    private static final int MAX_SWEEPS = 300;

    private final double[] q = new double[4];
    private final double[] constrCenter = new double[3];
    private final double[] molCenter = new double[3];
    /**
     * Rotation matrix built from q by q2mat and applied by rotmol.
     */
    private final double[][] u = new double[3][3];

    /**
     * cQ is the fitting matrix (only its upper triangle is filled and read), vQ receives
     * eigenvectors as columns and dQ the eigenvalues.
     */
    private final double[][] cQ = new double[4][4];
    private final double[][] vQ = new double[4][4];
    private final double[] dQ = new double[4];

    private List<AlignmentConstraint> constr;
    private AlignmentMolecule toRotate;

    public QuaternionAlign() {

    }

    /**
     * Each constraint needs exactly one node in the moved molecule: found = 2 means both ends
     * would move together, 0 means neither moves. An empty list passes here and is rejected in
     * align.
     */
    private void check() throws AlignmentException {
        for (int i = 0; i < constr.size(); i++) {
            AlignmentConstraint a = constr.get(i);
            int found = 0;
            if (a.getNode1().getMolID() == toRotate.getMolID()) found++;
            if (a.getNode2().getMolID() == toRotate.getMolID()) found++;
            if (found != 1) {
                throw new AlignmentException("constraint badly assigned");
            }

        }
    }



    public void align(List<AlignmentConstraint> constr, AlignmentMolecule toRotate) throws AlignmentException {
        this.constr = constr;
        this.toRotate = toRotate;
        check();
        // Without constraints the weight sum in calcCenter would be zero and the centers NaN.
        if (constr.isEmpty()) {
            throw new AlignmentException("No constraints are added.");
        }

        double[][] crdToRotate = toRotate.getAllCrd();

        // The rotation is about the origin, so both sets are centered first: the partner points
        // are shifted in place, and the moved molecule's coordinates by the center of its own
        // constraint points.
        calcCenter(constrCenter, false);
        translate(constrCenter, false, -1);
        calcCenter(molCenter, true);
        translateCrd(crdToRotate, molCenter, -1);
        qtrfit();
        rotmol(crdToRotate, u);
        // The molecule lands on the partner center, and the partner points are shifted back
        // because they belong to the fixed side.
        translateCrd(crdToRotate, constrCenter, 1);
        translate(constrCenter, false, 1);
    }

    private void translateCrd(double[][] crd, double[] offset, int sign) {
        for (int i = 0; i < crd.length; i++) {
            crd[i][0] += sign * offset[0];
            crd[i][1] += sign * offset[1];
            crd[i][2] += sign * offset[2];
        }
    }

    /**
     * Returns null when neither node is in molID; check rules that out for the molecule aligned
     * here.
     */
    private double[] getCrdFor(AlignmentConstraint am, int molID) {
        if (molID == am.getNode1().getMolID()) {
            return am.getNode1().crd;
        }
        if (molID == am.getNode2().getMolID()) {
            return am.getNode2().crd;
        }
        return null;
    }

    /**
     * Assumes one node is in molID: whenever node1 is not, node1 is returned.
     */
    private double[] getCrdNotFor(AlignmentConstraint am, int molID) {
        if (molID == am.getNode1().getMolID()) {
            return am.getNode2().crd;
        }
        return am.getNode1().crd;
    }

    /**
     * Weights each point by getWeightSqrt, not getWeight as qtrfit does: points at x = 0 and x = 2
     * with weights 1 and 4 get factors 1 and 2, so the center x is (0·1 + 2·2) / 3 = 4/3.
     */
    private void calcCenter(double[] center, boolean useToRotate) {
        center[0] = 0.0;
        center[1] = 0.0;
        center[2] = 0.0;
        double wnorm = 0;
        for (int i = 0; i < constr.size(); i++) {
            double[] x = getCrdNotFor(constr.get(i), toRotate.getMolID());
            if (useToRotate) {
                x = getCrdFor(constr.get(i), toRotate.getMolID());
            }
            center[0] += x[0] * constr.get(i).getWeightSqrt();
            center[1] += x[1] * constr.get(i).getWeightSqrt();
            center[2] += x[2] * constr.get(i).getWeightSqrt();
            wnorm += constr.get(i).getWeightSqrt();
        }
        center[0] /= wnorm;
        center[1] /= wnorm;
        center[2] /= wnorm;
    }

    /**
     * Edits the node coordinate arrays in place; sign −1 subtracts the offset and 1 adds it, so a
     * matching pair of calls restores the points up to rounding.
     */
    private void translate(double[] offset, boolean useMolExtr, int sign) {

        for (int i = 0; i < constr.size(); i++) {
            double[] x = getCrdNotFor(constr.get(i), toRotate.getMolID());
            if (useMolExtr) {
                x = getCrdFor(constr.get(i), toRotate.getMolID());
            }
            x[0] += sign * offset[0];
            x[1] += sign * offset[1];
            x[2] += sign * offset[2];

        }
    }





    /**
     * Point i becomes y_j = Σ_k rot[k][j]·x_k, so the transpose of rot is applied, overwriting the
     * coordinates in place.
     */
    private void rotmol(double[][] x, double[][] rot) {
        for (int i = 0; i < x.length; i++) {
            double yx = rot[0][0] * x[i][0] + rot[1][0] * x[i][1] + rot[2][0] * x[i][2];
            double yy = rot[0][1] * x[i][0] + rot[1][1] * x[i][1] + rot[2][1] * x[i][2];
            double yz = rot[0][2] * x[i][0] + rot[1][2] * x[i][1] + rot[2][2] * x[i][2];
            x[i][0] = yx;
            x[i][1] = yy;
            x[i][2] = yz;
        }//for
    }

    /**
     * Cyclic Jacobi eigen-solver for a symmetric 4x4 matrix stored in its upper triangle. Each
     * plane rotation zeroes one off-diagonal a[i][j] and folds the change into the diagonal copy d
     * and the columns of v; the upper off-diagonal of a is overwritten. Once the summed absolute
     * off-diagonal is at most 1e-12 of the summed absolute diagonal, eigenvalues are sorted
     * ascending with their columns; if nrot sweeps pass first, it returns with d and v unsorted.
     */
    private static void jacobi(double[][] a, double[] d, double[][] v, int nrot) {

        double small = 1.0e-12, zero = 0.0, half = 0.5, one = 1.0;

        int i;
        for (i = 0; i < 4; i++) {
// Initialize to identity matrix
            for (int j = 0; j < 4; j++) v[i][j] = zero;
            // v is only ever multiplied by plane rotations after this, so its columns stay
            // orthonormal.
            v[i][i] = one;
            d[i] = a[i][i]; // Initialize eigenvalues
        }

// Sweep for max iterations
        for (int l = 1; l <= nrot; l++) {
// Sum diagonal and off-diagonal elements
            double dnorm = zero;
            double onorm = zero;
            int j;
            for (j = 0; j < 4; j++) {
                dnorm += Math.abs(d[j]);
                for (i = 0; i <= j - 1; i++) {
                    onorm += Math.abs(a[i][j]);
                }
            }
// Check for convergence
            if ((onorm / dnorm) <= small) {
// Order eigenvectors and eigenvalues
                nrot = l;
                // Selection sort: k finds the smallest remaining eigenvalue, which swaps into slot
                // j together with its eigenvector column.
                for (j = 0; j < 3; j++) {
                    int k = j;
                    double dtemp = d[k];
                    for (i = j + 1; i <= 3; i++) {
                        if (d[i] < dtemp) {
                            k = i;
                            dtemp = d[k];
                        }
                    }

                    if (k > j) {
                        d[k] = d[j];
                        d[j] = dtemp;
                        for (i = 0; i < 4; i++) {

                            dtemp = v[i][k];
                            v[i][k] = v[i][j];
                            v[i][j] = dtemp;
                        }
                    }
                }
                return;
            }

// Initialize sweep
            for (j = 1; j < 4; j++) {
                for (i = 0; i < j; i++) {
                    double b = a[i][j];
                    if (Math.abs(b) > zero) {
                        double dma = d[j] - d[i];
                        double t;
                        // When |b| is too small to change |dma| in floating point, t ≈ b/dma
                        // avoids squaring a huge q.
                        if ((Math.abs(dma) + Math.abs(b)) <= Math.abs(dma)) {
                            t = b / dma;
                        } else {
                            // t is the smaller root of t² + 2qt − 1 = 0, so |t| ≤ 1 and the
                            // rotation angle stays within 45 degrees; c and s are its cosine and
                            // sine.
                            double q = half * dma / b;
                            t = one / (Math.abs(q) + Math.sqrt(one + q * q));
                            if (q < zero) t = -t;
                        }

                        double c = one / Math.sqrt(t * t + one);
                        double s = t * c;

                        a[i][j] = zero;
// Transform matrix a
                        int k;
                        // Only entries with row < column are stored, so k is split into k < i, i <
                        // k < j and k > j to reach each affected element in its upper-triangle
                        // slot.
                        for (k = 0; k < i; k++) {
                            double atemp = c * a[k][i] - s * a[k][j];
                            a[k][j] = s * a[k][i] + c * a[k][j];
                            a[k][i] = atemp;
                        }
                        for (k = i + 1; k < j; k++) {
                            double atemp = c * a[i][k] - s * a[k][j];
                            a[k][j] = s * a[i][k] + c * a[k][j];
                            a[i][k] = atemp;
                        }
                        for (k = j + 1; k < 4; k++) {
                            double atemp = c * a[i][k] - s * a[j][k];
                            a[j][k] = s * a[i][k] + c * a[j][k];
                            a[i][k] = atemp;
                        }
// Transform vectors of matrix v
                        for (k = 0; k < 4; k++) {
                            double vtemp = c * v[k][i] - s * v[k][j];
                            v[k][j] = s * v[k][i] + c * v[k][j];
                            v[k][i] = vtemp;
                        }
                        // Diagonal update of the rotated 2x2 block; b still holds the old a[i][j],
                        // which was zeroed above.
                        double dtemp = c * c * d[i] + s * s * d[j] - 2.0 * c * s * b;
                        d[j] = s * s * d[i] + c * c * d[j] + 2.0 * c * s * b;
                        d[i] = dtemp;
                    } // end if
                } // end for i loop
            } // end for j loop
        } // end for l loop
    }

    /**
     * Rotation matrix with q[0] as the scalar part; it is orthonormal only for unit q, which holds
     * here because the eigenvector columns from jacobi have length 1.
     */
    private static void q2mat(double[] q, double[][] u) {
        double two = 2.0;
        u[0][0] = q[0] * q[0] + q[1] * q[1] - q[2] * q[2] - q[3] * q[3];
        u[0][1] = two * (q[1] * q[2] - q[0] * q[3]);
        u[0][2] = two * (q[1] * q[3] + q[0] * q[2]);
        u[1][0] = two * (q[2] * q[1] + q[0] * q[3]);
        u[1][1] = q[0] * q[0] - q[1] * q[1] + q[2] * q[2] - q[3] * q[3];
        u[1][2] = two * (q[2] * q[3] - q[0] * q[1]);
        u[2][0] = two * (q[3] * q[1] - q[0] * q[2]);
        u[2][1] = two * (q[3] * q[2] + q[0] * q[1]);
        u[2][2] = q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3];

    }

    private void qtrfit() {
        double xxyx = 0, xxyy = 0, xxyz = 0, xyyx = 0, xyyy = 0,
                xyyz = 0, xzyx = 0, xzyy = 0, xzyz = 0;

        // x is the moved molecule's point and y its partner; the nine sums are the weighted
        // cross-covariance entries Σ w·x_a·y_b.
        for (int i = 0; i < constr.size(); i++) {
            AlignmentConstraint a = constr.get(i);
            double[] x = a.getNode1().crd;
            double[] y = a.getNode2().crd;
            if (a.getNode1().getMolID() != toRotate.getMolID()) {
                x = a.getNode2().crd;
                y = a.getNode1().crd;
            }
            double w = constr.get(i).getWeight();
            xxyx += x[0] * y[0] * w;
            xxyy += x[0] * y[1] * w;
            xxyz += x[0] * y[2] * w;
            xyyx += x[1] * y[0] * w;
            xyyy += x[1] * y[1] * w;
            xyyz += x[1] * y[2] * w;
            xzyx += x[2] * y[0] * w;
            xzyy += x[2] * y[1] * w;
            xzyz += x[2] * y[2] * w;

        }

        //  Quaternion symmetric matrix
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                cQ[i][j] = 0.0;
            }
        }
        cQ[0][0] = xxyx + xyyy + xzyz;
        cQ[0][1] = xzyy - xyyz;
        cQ[1][1] = xxyx - xyyy - xzyz;
        cQ[0][2] = xxyz - xzyx;
        cQ[1][2] = xxyy + xyyx;
        cQ[2][2] = xyyy - xzyz - xxyx;
        cQ[0][3] = xyyx - xxyy;
        cQ[1][3] = xzyx + xxyz;
        cQ[2][3] = xyyz + xzyy;
        cQ[3][3] = xzyz - xxyx - xyyy;

        jacobi(cQ, dQ, vQ, MAX_SWEEPS);

        // Eigenvalues are sorted ascending, so the largest one is in pos; put its eigenvector in q

        int pos = 3;
        // After the ascending sort, column 3 holds the eigenvector of the largest eigenvalue, the
        // quaternion maximizing the weighted overlap.
        q[0] = vQ[0][3];
        q[1] = vQ[1][3];
        q[2] = vQ[2][3];
        q[3] = vQ[3][3];


        // Generate rotation matrix
        q2mat(q, u);

    }

}
