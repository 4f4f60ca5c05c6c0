/*
 * Rigidly rotates one 2D molecule onto a reference 2D molecule through an atom map with a
 * quaternion aligner, and detects whether the result is mirrored in the plane. Before aligning it
 * picks a triple of atoms whose two bond directions are far from parallel and records the sign of
 * their cross product's z part. After aligning it recomputes that sign on the same atom indices; a
 * sign change marks the result as flipped. Wedge flags are swapped when a flipped molecule is
 * returned. Both molecules must stay in the z = 0 plane, and results can only be read after align.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class HitAlignment2D {
    private double angle;
    private final AlignRigidEasy aligner;

    private static final double NULL_VEC_SIZE = 1e-6;
    private static final double Z_COORDINATE_LIMIT = 0.0001;
    /**
     * Cosine of 10 degrees, about 0.985; atom triples whose two directions lie within 10 degrees
     * of parallel or antiparallel are rejected.
     */
    private static final double COS_ANGLE_LIMIT = Math.cos(10.0 / 180.0 * Math.PI);
    private boolean flipped;
    private boolean alignWasPerformed = false;

    public HitAlignment2D(Molecule m) {
        check2D(m);
        aligner = new AlignRigidEasy();
        aligner.setReference(m);
    }

    public void setMoleculeToRotate(Molecule m2) {
        check2D(m2);
        aligner.setRotatable(m2);
        alignWasPerformed = false;
    }

    public void align(int[][] map) throws AlignmentException {
        // The orientation is recorded on the coordinates before alignment so it can be compared
        // afterwards.
        Norm before = normalOfMolecule(aligner.getRotatedCoordinates());
        aligner.align(map);
        // An atom map that forces an out-of-plane rotation leaves z values beyond the limit and is
        // reported as a mapping error.
        checkZExpansion(aligner.getRotatedCoordinates());
        double[] q = aligner.getQuaternion();
        // The scalar part of a unit quaternion is cos(theta/2), so theta = 2 acos(q0); for example
        // q0 = 0.7071 gives about pi/2, which is 90 degrees.
        angle = Math.acos(q[0]) * 2;
        if (before != null) {
            // The same atom indices are reused so the two signs describe the same corner; null
            // here means those atoms collapsed together or became collinear.
            Norm after = normalOfAtoms(aligner.getRotatedCoordinates(), before.i, before.j, before.k);
            if(after == null){
                throw new IllegalStateException("coordinates are messed up");
            }
            // Opposite signs give a negative product, for example 0.8 * -0.8 < 0, which means the
            // molecule was mirrored.
            flipped = before.normalZ * after.normalZ < 0;
        } else {
            // With fewer than three atoms, or no usable triple, no flip can be detected and none
            // is assumed.
            flipped = false;
        }
        alignWasPerformed = true;
    }

    boolean isFlipped() {
        checkAlignementConsistency();
        return flipped;
    }

    private void checkAlignementConsistency() {
        if (!alignWasPerformed) {
            throw new IllegalStateException("Incorrect usage: use align method first");
        }
    }

    /**
     * @deprecated
     * Use getRotatedMoleculeAndFlipBonds instead
     */
    @Deprecated
    public Molecule getRotatedMolecule() {
        return getRotatedMoleculeAndFlipBonds();
    }

    /**
     * After calling align(), this method returns the rotated molecule.
     * It also flip the 'up' and 'down' bonds, in case the resulting molecule is flipped.
     */
    public Molecule getRotatedMoleculeAndFlipBonds() {
        checkAlignementConsistency();
        Molecule ret = aligner.getRotatedMolecule();
        if (flipped) {
            for (MolBond b : ret.getBondArray()) {
                flipWedge(b);
            }
        }
        return ret;
    }

    private static void checkZExpansion(double[][] crds) throws AlignmentException {
        for (double[] crd : crds) {
            if (Math.abs(crd[2]) > Z_COORDINATE_LIMIT) {
                throw new AlignmentException("2D molecule has been rotated into the 3D space. Atom/atom mapping error!");
            }

        }
    }

    private static void flipWedge(MolBond b) {
        // Within mask 0x30 the values 0x10 and 0x20 are swapped; any other value under the mask
        // and all other bits stay unchanged.
        if ((b.getFlags() & 0x30) == 0x10) {
            b.setFlags(0x20, 0x30);
        } else if ((b.getFlags() & 0x30) == 0x20) {
            b.setFlags(0x10, 0x30);
        }
    }

    public double rmsd() {
        checkAlignementConsistency();
        return aligner.rmsd();
    }

    public double getRotationAngle() {
        checkAlignementConsistency();
        return angle;
    }

    private static Norm normalOfMolecule(double[][] crd) {
        // At least three atoms are needed to form two directions.
        if (crd.length < 3) return null;
        // most probably a ring is present, therefore we expect the normal in the center
        int g = crd.length - 1;
        // assume middle atom of an atom-atom mapping to be a center atom-atom mapping in a ring. 
        // Middle atom (counting from one) in case of small rings is a neighbour of the middle atom of the template too.
        Norm n = normalOfAtoms(crd, 0, (int) (g / 2.), g);
        if (n != null) {
            return n;
        }
        // Fallback: every triple i < j < k is tried in order and the first acceptable one is
        // returned, at cubic cost in atom count.
        for (int i = 0; i < crd.length; i++) {
            for (int j = i + 1; j < crd.length; j++) {
                for (int k = j + 1; k < crd.length; k++) {
                    Norm nn = normalOfAtoms(crd, i, j, k);
                    if (nn != null) {
                        return nn;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the unit vector from aj to ai in the xy-plane. Example: ai (3,4), aj (0,0) gives
     * squared length 25 and result (0.6, 0.8). Null if the squared length is below 1e-6, meaning
     * the points are closer than 0.001.
     */
    private static double[] normalVectorFor(double[] ai, double[] aj) {
        double d[] = new double[2];
        d[0] = ai[0] - aj[0];
        d[1] = ai[1] - aj[1];
        double length = d[0] * d[0] + d[1] * d[1];
        if (length < NULL_VEC_SIZE) {
            return null;
        }
        length = 1.0 / Math.sqrt(length);
        d[0] *= length;
        d[1] *= length;
        return d;
    }

    /**
     * Atom j is the shared vertex; both vectors point away from it toward i and k.
     */
    private static Norm normalOfAtoms(double[][] crd, int i, int j, int k) {
        double[] v1 = normalVectorFor(crd[i], crd[j]);
        if (v1 == null) {
            return null;
        }
        double[] v2 = normalVectorFor(crd[k], crd[j]);
        if (v2 == null) {
            return null;
        }
        // An absolute dot product below cos 10 degrees means the angle lies between 10 and 170
        // degrees.
        if (Math.abs(v1[0] * v2[0] + v1[1] * v2[1]) < COS_ANGLE_LIMIT) { // angle larger than limit
            return new Norm(normalZ(v1, v2), i, j, k);
        }
        return null;
    }

    private static class Norm {

        double normalZ;
        private final int i;
        private final int j;
        private final int k;

        public Norm(double z, int i, int j, int k) {
            this.i = i;
            this.j = j;
            this.k = k;
            this.normalZ = z;
        }
    }

    private static double normalZ(double[] v1, double[] v2) {
        // This is the z component of the 2D cross product; it is positive for a counterclockwise
        // turn, so (1,0) and (0,1) give 1.
        return v1[0] * v2[1] - v1[1] * v2[0];
    }

    private static void check2D(Molecule m) {
        // Each atom's z must also lie within the limit, not just the declared dimension.
        if (m.getDim() != 2) {
            throw new IllegalArgumentException("Molecule has to be in 2D.");
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (Math.abs(m.getAtom(i).getZ()) > Z_COORDINATE_LIMIT) {
                throw new IllegalStateException("2D molecule extends to Z direction");
            }
        }
    }

}
