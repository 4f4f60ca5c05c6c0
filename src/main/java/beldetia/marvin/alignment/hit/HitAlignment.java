/*
 * Superimposes a target molecule onto a query molecule using a hit map that gives, for each query
 * atom index, the matched target atom index or -1. The query is split into disconnected fragments
 * once, at construction. align validates dimensions and the map, splits the target into fragments,
 * and pairs each target fragment with the largest query fragment it shares mapped atoms with. It
 * then rigidly aligns each pair through the shared AlignRigidEasy and writes the rotated
 * coordinates back into the target atoms. For 2D targets it requires the result to stay in the
 * plane and flips wedge bonds when a fragment has been mirrored.
 */
package beldetia.marvin.alignment.hit;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.util.BondTable;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

public final class HitAlignment {

    /**
     * Compared against a squared length, so points closer than about 0.001 count as coincident.
     */
    private static final double NULL_VEC_SIZE = 1e-6;
    /**
     * the limit used to determine if a 2D molecule extends to the Z direction.
     */
    private static final double Z_COORDINATE_LIMIT = 1e-4;
    /**
     * Three atoms count as a usable plane only if their angle lies between 10 and 170 degrees.
     */
    private static final double ANGLE_LIMIT_DEG = 10;
    private static final double COS_ANGLE_LIMIT = Math.cos(ANGLE_LIMIT_DEG / 180 * Math.PI);
    /**
     * Reused for every fragment pair; its reference and rotatable coordinates are replaced before
     * each alignment.
     */
    private final AlignRigidEasy aligner;
    private final List<Fragment> queryFragments;
    /**
     * the dimension of the query molecule
     */
    private final int queryDim;
    /**
     * the dimension of the target molecules - a HitAlignment object works on
     * a single target molecule so no confusion is allowed
     */
    private int targetDim;
    /**
     * Checked against the hit map length, since hitMap is indexed by query atom.
     */
    private final int queryAtomCount;

    /**
     * getDim may give a coordinate-less query 2D coordinates in place, and it rejects 2D queries
     * with z values.
     */
    public HitAlignment(Molecule query) {
        if (query instanceof RgMolecule) {
            throw new IllegalArgumentException("Currently RgMolecule are not supported");
        }
        queryDim = getDim(query);
        queryAtomCount = query.getAtomCount();
        queryFragments = Fragment.findFrags(query);
        aligner = new AlignRigidEasy();
    }

    /**
     * The query fragment is the fixed reference. The target fragment's coordinates are rotated
     * onto it, and its atoms are updated in place. For 2D targets the in-plane orientation is
     * measured before and after alignment on the same three local atoms. Returns this pair's RMSD.
     */
    private double alignFragmentPair(FragmentPair fp, int[] hitMap, Molecule target) {
        Fragment queryFragment = fp.getQuery();
        Fragment targetFragment = fp.getTarget();
        aligner.setReference(queryFragment.getCoords());
        double[][] origCoords = targetFragment.getCoords();
        aligner.setRotatable(origCoords);
        Norm normBefore = null;
        if (targetDim == 2) {
            normBefore = normalOfMolecule(origCoords);
        }
        // Each map entry is [query local index, target local index], matching the order of the two
        // coordinate arrays.
        aligner.align(fp.generateMap(hitMap));
        double[][] rotatedCoords = aligner.getRotatedCoordinates();
        targetFragment.updateCoords(rotatedCoords);
        if (targetDim == 2) {
            // check that the molecule has not been rotated into 3D space.

            for (double[] crd : rotatedCoords) {
                if (Math.abs(crd[2]) > Z_COORDINATE_LIMIT) {
                    throw new IllegalStateException("2D molecule has been rotated into the 3D space. Atom/atom mapping error!");
                }
            }
            if (normBefore != null) {
                Norm normAfter = normalOfAtoms(rotatedCoords, normBefore.i, normBefore.j, normBefore.k);
                if (normAfter == null) {
                    throw new IllegalStateException("coordinates are messed up");
                }
                // A sign change in the z component of the normal means the fragment was mirrored
                // in the plane, which would invert its wedge stereo.
                boolean flip = normBefore.normalZ * normAfter.normalZ < 0;
                if (flip) {
                    BondTable bt = target.getBondTable();
                    // Every atom pair in the fragment is checked in the bond table, so each bond
                    // in the fragment is flipped once.
                    for (int i = 0; i < targetFragment.getAtomCount() - 1; i++) {
                        for (int j = i + 1; j < targetFragment.getAtomCount(); j++) {
                            int a1 = targetFragment.get(i).getIndexInWhole();
                            int a2 = targetFragment.get(j).getIndexInWhole();
                            int bi = bt.getBondIndex(a1, a2);
                            if (bi != -1) {
                                flipWedge(target.getBond(bi));
                            }
                        }
                    }
                }
            }
        }
        return aligner.rmsd();
    }

    // swaps the wedge direction (16 and 32) within the stereo bits 0x30
    private static void flipWedge(MolBond b) {
        // Flags of 0 or 48 under the mask leave the bond unchanged.
        if ((b.getFlags() & 0x30) == 16) {
            b.setFlags(32, 48);
        } else if ((b.getFlags() & 0x30) == 32) {
            b.setFlags(16, 48);
        }
    }

    /**
     * Keeps the three local indices so the same atoms can be measured again after rotation.
     */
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

    /**
     * Tries the first, middle and last atoms first. For 7 atoms these are indices 0, 3 and 6. If
     * they are not usable, it scans every triple in order. Returns null with fewer than 3 atoms or
     * when no triple passes normalOfAtoms.
     */
    private static Norm normalOfMolecule(double[][] crd) {
        if (crd.length < 3) {
            return null;
        }
        int g = crd.length - 1;
        Norm n = normalOfAtoms(crd, 0, (int) (g / 2.0), g);
        if (n != null) {
            return n;
        }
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
     * Returns the unit x,y direction from aj to ai, ignoring z, or null when the two points
     * coincide.
     */
    private static double[] normalVectorFor(double[] ai, double[] aj) {
        double[] v = new double[2];
        v[0] = ai[0] - aj[0];
        v[1] = ai[1] - aj[1];
        double length = v[0] * v[0] + v[1] * v[1];
        if (length < NULL_VEC_SIZE) {
            return null;
        }
        length = 1 / Math.sqrt(length);
        v[0] *= length;
        v[1] *= length;
        return v;
    }

    private static Norm normalOfAtoms(double[][] crd, int i, int j, int k) {
        double[] v1 = normalVectorFor(crd[i], crd[j]);
        if (v1 == null) {
            return null;
        }
        double[] v2 = normalVectorFor(crd[k], crd[j]);
        if (v2 == null) {
            return null;
        } else {
            // The cosine of the angle at j must be below cos 10°, about 0.985, in absolute value,
            // which rejects nearly collinear atoms.
            if (Math.abs(v1[0] * v2[0] + v1[1] * v2[1]) < COS_ANGLE_LIMIT) {
                return new Norm(normalZ(v1, v2), i, j, k);
            } else {
                return null;
            }
        }

    }

    /**
     * Gives the z component of the cross product; its sign tells clockwise from counterclockwise
     * order.
     */
    private static double normalZ(double[] v1, double[] v2) {
        return v1[0] * v2[1] - v1[1] * v2[0];
    }

    /**
     * A molecule without coordinates is cleaned in 2D in place. Then a 2D molecule with any |z|
     * above 1e-4 is rejected, as is any dimension other than 2 or 3.
     */
    private static int getDim(Molecule m) {
        if (m.getDim() == 0) {
            // it has no coordinates so we regard it as a 2D molecule.
            Cleaner.clean(m, 2, null);
        }

        int ret = m.getDim();
        if (ret == 2) {
            // check if any coordinate's z exceeds the limit
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (Math.abs(m.getAtom(i).getZ()) > Z_COORDINATE_LIMIT) {
                    throw new IllegalArgumentException("2D molecule extends to Z direction");
                }
            }
        }
        if ((ret != 2) && (ret != 3)) {
            throw new IllegalArgumentException("Unknown dimension found for query molecule: " + ret);
        }
        return ret;
    }

    /**
     * True if at least one query atom of qf maps to an atom of tf.
     */
    private static boolean isMatching(Fragment qf, Fragment tf, int[] hitMap) {
        for (int k = 0; k < hitMap.length; k++) {
            int qAtomIndex = qf.getLocalIndex(k);
            int tAtomIndex = tf.getLocalIndex(hitMap[k]);
            if (qAtomIndex != -1 && tAtomIndex != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every query fragment that matches a target fragment is marked, even if a larger one is
     * chosen. So a query fragment matched by two target fragments throws InconsistentMapException.
     * Target fragments with no match get no pair.
     */
    private Collection<FragmentPair> createFragmentPairs(
            List<Fragment> targetFragments, int[] hitMap) {
        BitSet qFragHasBeenSelected = new BitSet();
        Collection<FragmentPair> fragmentPairs =
                new ArrayList<FragmentPair>(queryFragments.size());

        for (Fragment tf : targetFragments) {
            FragmentPair pair = null;
            for (int j = 0; j < queryFragments.size(); j++) {
                Fragment qf = queryFragments.get(j);
                if (isMatching(qf, tf, hitMap)) {
                    if (qFragHasBeenSelected.get(j)) {
                        throw new InconsistentMapException(
                                "A sinlge query fragment has match to multiple "
                                + "target fragments. This may due to an "
                                + "inconsistent atom mapping or inconsistent "
                                + "usage.");
                    }
                    qFragHasBeenSelected.set(j, true);
                    if (pair == null) {
                        pair = new FragmentPair(qf, tf);
                    } else {
                        if (pair.getQuery().getAtomCount() < qf.getAtomCount()) {
                            pair = new FragmentPair(qf, tf);
                        }
                    }
                }
            }
            if (pair != null) {
                // this means that the fragment pair has been found. So adding
                // it to the list.
                fragmentPairs.add(pair);
            }
        }
        return fragmentPairs;
    }

    /**
     * A 2D query with a 3D target is accepted; only a 3D query with a 2D target is refused.
     * Because targetDim is rewritten here and read by alignFragmentPair, each call depends on this
     * instance's state.
     */
    public double align(int[] hitMap, Molecule target) throws AlignmentException, InconsistentMapException {
        targetDim = getDim(target);
        if (queryDim == 3 && targetDim == 2) {
            // if the target is a 2D molecule only it cannot be
            // aligned to a 3D query molecule
            throw new AlignmentException("Cannot align 2D target to a 3D query. "
                    + "Generate 3D coordinates for the target molecules and rerun the "
                    + "search with the same 3d query");
        }

        if (hitMap.length != queryAtomCount) {
            throw new InconsistentMapException("Hit map length mismatch. "
                    + "Hit map length: " + hitMap.length + " query atom count: "
                    + queryAtomCount);
        }

        int targetAtomCount = target.getAtomCount();
        for (int i = 0; i < hitMap.length; i++) {
            // -1 marks an unmapped query atom; any other value must be a valid target atom index.
            if (hitMap[i] < -1 || hitMap[i] >= targetAtomCount) {
                throw new InconsistentMapException("Illegal index value is found in "
                        + "the hit map for the target at position: " + i + " value = " + hitMap[i]);
            }
        }

        List<Fragment> targetFragments = Fragment.findFrags(target);
        Collection<FragmentPair> fragmentPairs = createFragmentPairs(targetFragments, hitMap);

        double rmsd = 0.0;
        for (FragmentPair fragmentPair : fragmentPairs) {
            rmsd += alignFragmentPair(fragmentPair, hitMap, target);
        }
        // the previous disconnected component could have overlapped with each
        // other so rearranging the molecules according to the bounding box.
        CleanUtil.arrangeComponents(target, true, true);
        // The per-fragment RMSDs are summed, not averaged, and the result is 0.0 when no fragment
        // pair was formed.
        return rmsd;
    }

}
