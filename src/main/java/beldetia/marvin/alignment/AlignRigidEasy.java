package beldetia.marvin.alignment;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Rigid-body superposition of a rotatable structure onto a reference: given pairs of matching
 * atoms, finds the rotation (as a unit quaternion, Horn's closed-form method) and translation that
 * minimise the RMS distance of the pairs, and applies them to every rotatable atom.
 */
public class AlignRigidEasy {

    private Molecule reference;
    private double[][] refCoords;
    private Molecule rotatable;
    private double[][] rotCoords;
    private double[] quaternion = {1, 0, 0, 0};
    private double rmsd;

    public void setReference(Molecule m) {
        reference = m;
        refCoords = coords(m);
    }

    /**
     * The array is used as given, not copied; align only reads the reference.
     */
    public void setReference(double[][] coords) {
        reference = null;
        refCoords = coords;
    }

    public void setRotatable(Molecule m) {
        rotatable = m;
        rotCoords = coords(m);
    }

    public void setRotatable(double[][] coords) {
        rotatable = null;
        // Copied because align overwrites the rotatable coordinates in place; the caller's array
        // stays unchanged.
        rotCoords = copy(coords);
    }

    public Molecule getReference() {
        return reference;
    }

    /** Current coordinates of the rotatable atoms ({x, y, z} per atom), rotated after {@link #align}. */
    public double[][] getRotatedCoordinates() {
        // This is the internal array, so changes made by the caller carry into the next align.
        return rotCoords;
    }

    /** The rotation of the last alignment as a unit quaternion {w, x, y, z}. */
    public double[] getQuaternion() {
        return quaternion.clone();
    }

    /** RMS distance of the mapped atom pairs after the last alignment. */
    public double rmsd() {
        return rmsd;
    }

    /**
     * Superposes the rotatable structure onto the reference.
     *
     * @param map pairs {reference atom index, rotatable atom index}
     */
    public void align(int[][] map) {
        // With an empty map n is 0. The centroids stay at zero, the rotation is the identity and
        // the RMSD is 0, so the coordinates are left unchanged.
        int n = map.length;
        double[] cr = new double[3];
        double[] cm = new double[3];
        for (int[] p : map) {
            for (int k = 0; k < 3; k++) {
                // Each term is divided by n to give the centroid of the mapped atoms only. For
                // example, x values 1 and 3 give 2.
                cr[k] += refCoords[p[0]][k] / n;
                cm[k] += rotCoords[p[1]][k] / n;
            }
        }
        // S[a][b] = sum over pairs of (rotatable - cm)[a] * (reference - cr)[b]
        double[][] s = new double[3][3];
        for (int[] p : map) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    s[a][b] += (rotCoords[p[1]][a] - cm[a]) * (refCoords[p[0]][b] - cr[b]);
                }
            }
        }
        // Horn's symmetric 4x4 matrix built from S. The eigenvector of its largest eigenvalue is
        // the unit quaternion that minimises the summed squared pair distances.
        double[][] nm = {
            {s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0]},
            {s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2]},
            {s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1]},
            {s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2]}};
        quaternion = n == 0 ? new double[] {1, 0, 0, 0} : largestEigenvector(nm);
        // q and -q give the same rotation. Keeping w non-negative makes the returned quaternion
        // unique.
        if (quaternion[0] < 0) {
            for (int k = 0; k < 4; k++) {
                quaternion[k] = -quaternion[k];
            }
        }
        double[][] r = rotationMatrix(quaternion);
        // Every rotatable atom moves, not only the mapped ones. Each is rotated about the mapped
        // centroid cm and then shifted onto the reference centroid cr.
        for (double[] c : rotCoords) {
            double x = c[0] - cm[0];
            double y = c[1] - cm[1];
            double z = c[2] - cm[2];
            for (int k = 0; k < 3; k++) {
                c[k] = r[k][0] * x + r[k][1] * y + r[k][2] * z + cr[k];
            }
        }
        double sum = 0;
        for (int[] p : map) {
            for (int k = 0; k < 3; k++) {
                double d = rotCoords[p[1]][k] - refCoords[p[0]][k];
                sum += d * d;
            }
        }
        // The RMSD is taken over pairs, not coordinates. For example, two pairs at squared
        // distances 1 and 3 give sqrt(2).
        rmsd = n == 0 ? 0 : Math.sqrt(sum / n);
    }

    /**
     * Writes the rotated coordinates into the rotatable molecule and returns a copy of it (null if
     * the rotatable was given as coordinates).
     */
    public Molecule getRotatedMolecule() {
        if (rotatable == null) {
            return null;
        }
        // Atoms are matched by index, so the molecule must keep the atom order it had when
        // setRotatable read it.
        for (int i = 0; i < rotCoords.length; i++) {
            MolAtom a = rotatable.getAtom(i);
            a.setX(rotCoords[i][0]);
            a.setY(rotCoords[i][1]);
            a.setZ(rotCoords[i][2]);
        }
        // The coordinates are written into the rotatable molecule itself; only the returned object
        // is a copy.
        return rotatable.clone();
    }

    /** A copy of the reference with the rotated molecule fused in. */
    public Molecule getReferenceAndRotatedFused() {
        Molecule fused = reference.clone();
        fused.fuse(getRotatedMolecule(), true);
        return fused;
    }

    private static double[][] coords(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }

    private static double[][] copy(double[][] c) {
        double[][] r = new double[c.length][];
        for (int i = 0; i < c.length; i++) {
            r[i] = c[i].clone();
        }
        return r;
    }

    private static double[][] rotationMatrix(double[] q) {
        double w = q[0], x = q[1], y = q[2], z = q[3];
        // The rotation matrix of a unit quaternion. {1, 0, 0, 0} gives the identity.
        return new double[][] {
            {w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y)},
            {2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x)},
            {2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z}};
    }

    /** Eigenvector of the largest eigenvalue of a symmetric 4x4 matrix (Jama's eigenvalue decomposition). */
    private static double[] largestEigenvector(double[][] a) {
        EigenvalueDecomposition d = new Matrix(a).eig();
        double[] values = d.getRealEigenvalues();
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            // A symmetric matrix has only real eigenvalues. On a tie, the first index is kept.
            if (values[i] > values[best]) {
                best = i;
            }
        }
        double norm = 0;
        double[] e = new double[values.length];
        for (int k = 0; k < e.length; k++) {
            e[k] = d.getV().get(k, best);
            norm += e[k] * e[k];
        }
        // Normalised to unit length, so rotationMatrix gives a pure rotation without scaling.
        norm = Math.sqrt(norm);
        for (int k = 0; k < e.length; k++) {
            e[k] /= norm;
        }
        return e;
    }
}
