/*
 * Static helpers for 3D molecular geometry: reading and writing molecule files, moving coordinates
 * between Molecule atoms and n×3 double arrays, rigid rotations, dihedral angles, plane
 * projections, simple statistics and debug printing. Most methods work on double[n][3] arrays
 * taken with getCoordniates and written back with putCoordinates. The rotation and centering
 * methods change those arrays in place and return the same array. Many small vector and dihedral
 * helpers forward to CoordinateCalculation, and the dihedral wrappers turn its
 * IllegalArgumentException into the checked LinearBondAngleException. The class has no fields, and
 * only printBtab and printCtab are instance methods.
 */
package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.util.NumberFormats;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolGeom {

    /**
     * Checked exception thrown by getDihedByVec, getDihedral and getDihedrals when
     * CoordinateCalculation rejects a dihedral with an IllegalArgumentException; it carries that
     * exception's message.
     */
    public static class LinearBondAngleException extends Exception {

        public LinearBondAngleException() {
        }

        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    /**
     * Piecewise cubic switching function of fi with cutoff fi0: 1 at fi = 0, 11/12 at fi0/4, 1/2
     * at fi0/2, 1/12 at 0.75·fi0 and 0 at fi0, with matching values at each joint. Negative fi
     * returns 1, and fi at or beyond fi0 falls through every branch and returns 0.
     */
    public static double scale(double fi, double fi0) {

        if (fi < 0) {
            return 1;
        }

        double scale = 0;
        double a = (16 / (3 * fi0 * fi0 * fi0) * fi * fi * fi);

        if (fi >= 0 && fi < (fi0 / 4)) {
            scale = 1 - a;

        } else if (fi >= (fi0 / 4) && fi < 0.75 * fi0) {
            scale = a - (8 / (fi0 * fi0)) * fi * fi + (2 / fi0) * fi + 5.0 / 6;

        } else if (fi >= 0.75 * fi0 && fi < fi0) {
            scale = -a + (16 / (fi0 * fi0)) * fi * fi - (16 / fi0) * fi + 16.0 / 3;
        }

        // Rounding near fi0 can push the cubic slightly below zero, so negative results are
        // clamped to 0; only values below -1e-12 are reported on stderr.
        if (scale < 0) {
            if (scale < -1e-12) {
                System.err.println("[INFO] scale < 0 scale=");
            }

            scale = 0;
        }

        return scale;
    }

    /**
     * Rotates every atom except atom1 and atom2 by radian about the axis running from atom1 to
     * atom2, then writes the coordinates back into m1 and returns that same molecule.
     */
    public static Molecule rotate(Molecule m1, int atom1, int atom2, double radian) {

        double[][] c1 = getCoordniates(m1);

        // The array holds atomCount - 2 entries, so the molecule needs at least two atoms and
        // atom1 and atom2 must be distinct valid indices for the count to match.
        int[] atoms = new int[m1.getAtomCount() - 2];
        int c = 0;
        for (int i = 0; i < m1.getAtomCount(); i++) {
            if (i != atom1 && i != atom2) {
                atoms[c++] = i;
            }
        }

        c1 = rigidRotate(c1, atoms, radian, atom1, atom2, new double[3]);
        m1 = putCoordinates(m1, c1);

        return m1;
    }

    /**
     * Derivative of scale with respect to fi, branch by branch: for example at fi = fi0/2 the
     * middle branch gives 4/fi0 - 8/fi0 + 2/fi0 = -2/fi0. Negative fi and fi at or beyond fi0 give
     * 0.
     */
    public static double scaleGrad(double fi, double fi0) {

        double diff = 0;
        double a = (16 / (fi0 * fi0 * fi0) * fi * fi);
        if (fi < 0) {
            diff = 0;
        } else if (fi >= 0 && fi < (fi0 / 4)) {
            diff = -a;
        } else if (fi >= (fi0 / 4) && fi < 0.75 * fi0) {
            diff = a - (fi0 * a) / fi + 2 / fi0;
        } else if (fi >= 0.75 * fi0 && fi < fi0) {
            diff = -a + (2 * a * fi0) / fi - 16 / fi0;
        }
        // Positive values are clamped to 0 so the returned slope is never positive.
        if (diff > 0) {
            diff = 0;
        }
        return diff;
    }

    /**
     * Deletes every atom whose atomic number is 130. The index only advances when nothing was
     * removed, because removing atom i shifts the next atom into slot i.
     */
    public static void removeLonePairs(Molecule m) {
        int i = 0;
        while (i < m.getAtomCount()) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 130) {
                m.removeAtom(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Clears the alias string of every atom by setting it to null.
     */
    public static void removeAlias(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            a.setAliasstr(null);

        }
    }

    /**
     * Adds hydrogens with hydrogenize(true), then optimizes them with a Dreiding model driven by
     * GradientOptimization. Returns early when no atom has atomic number 1 after hydrogenizing.
     * Throws UnsupportedOperationException when the optimization does not converge.
     */
    public static void addHydrogens3D(Molecule m) throws GradientOptimization.GradientOptimizationException {
        Dreiding d = new Dreiding();
        m.hydrogenize(true);
        int c = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 1) {
                c++;
            }
        }
        if (c == 0) {
            return;
        }

        // Two passes over the atoms: the first counts hydrogens to size the array, and the second
        // records their indices in atom order.
        int[] index = new int[c];

        c = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 1) {
                index[c] = i;
                c++;
            }
        }

        // The hydrogen indices are handed to the force field, which receives them as the atoms the
        // optimization works on.
        d.init(m, index);

        GradientOptimization g = new GradientOptimization(d);
        // The optimizer stops once the RMS of the gradient falls below 0.001.
        g.setGradientRMSLimit(0.001);
        g.run();
        if (!g.isOptimizationConverged()) {
            throw new UnsupportedOperationException("Optimization was not converged");
        }


        m = d.getMoleculeWithLastUsedCoordinates();


    }

    public static double distance(MolAtom ma1, MolAtom ma2) {
        double x = ma1.getX() - ma2.getX();
        double y = ma1.getY() - ma2.getY();
        double z = ma1.getZ() - ma2.getZ();
        return Math.sqrt(x * x + y * y + z * z);
    }



    /**
     * Builds the high 32 bits of an IEEE 754 double as a linear function of val and leaves the low
     * 32 bits zero. Because the exponent field then grows linearly with val, the value grows
     * exponentially. The (long) cast truncates toward zero.
     */
    public static double exp(double val) {
        final long tmp = (long) (1512775l * val + 1072632447l);
        return Double.longBitsToDouble(tmp << 32);
    }

    /**
     * Writes one molecule to filename in the "mrv" format, logging start and end to stderr. Export
     * and I/O exceptions are printed and swallowed, so the caller gets no failure signal.
     */
    public static void writeMol(Molecule m, String filename) {
        System.err.println("write file:" + filename);
        try {
            OutputStream out = new FileOutputStream(filename);
            MolExporter me = new MolExporter(out, "mrv");

            me.write(m);
            me.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (MolExportException mf) {
            mf.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        }
        System.err.println("done");
    }

    /**
     * Reads every molecule in the file until the importer returns null, storing a clone of each.
     * On IOException it logs at SEVERE and returns null rather than an empty array.
     */
    public static Molecule[] readMols(String filename) {
        try {
            MolImporter mr = new MolImporter(filename);
            Molecule m;
            List<Molecule> tmp = new ArrayList<Molecule>();
            while ((m = mr.read()) != null) {
                tmp.add(m.cloneMolecule());
            }
            mr.close();
            return tmp.toArray(new Molecule[tmp.size()]);
        } catch (IOException ex) {
            Logger.getLogger(MolGeom.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

    }

    /**
     * Same as the single-molecule writeMol but writes each list element into one "mrv" stream,
     * without the stderr progress lines.
     */
    public static void writeMol(List<Molecule> m, String filename) {
        try {
            OutputStream out = new FileOutputStream(filename);
            MolExporter me = new MolExporter(out, "mrv");
            for (Molecule molecule : m) {
                me.write(molecule);
            }
            me.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (MolExportException mf) {
            mf.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    public static void writeMol(Molecule[] m, String filename) {
        System.err.println("write file:" + filename);
        try {
            OutputStream out = new FileOutputStream(filename);
            MolExporter me = new MolExporter(out, "mrv");

            for (Molecule molecule : m) {
                me.write(molecule);
            }
            me.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (MolExportException mf) {
            mf.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        }
        System.err.println("done");
    }

    /**
     * Root of the summed squared distances over mapped pairs (row index into crd1, row index into
     * crd2), divided by three times the pair count. For example, one pair 3 apart gives sqrt(9/3)
     * ≈ 1.732. An empty mapping gives 0.0/0, which is NaN.
     */
    public static double getRMSD(double[][] crd1, double[][] crd2, int[][] mapping) {
        double r = 0;
        for (int i = 0; i < mapping.length; i++) {
            r += getDistSq(crd1[mapping[i][0]], crd2[mapping[i][1]]);
        }
        return Math.sqrt(r / (mapping.length * 3));
    }

    /**
     * Pairs row i with row i for every i, so both arrays must have the same number of rows or an
     * UnsupportedOperationException is thrown.
     */
    public static double getRMSD(double[][] crd1, double[][] crd2) {
        if (crd1.length != crd2.length) {
            throw new UnsupportedOperationException("crd arrays length mismatch");
        }
        int[][] map = new int[crd1.length][2];
        for (int i = 0; i < map.length; i++) {
            map[i][0] = i;
            map[i][1] = i;
        }
        return getRMSD(crd1, crd2, map);
    }

    /**
     * Splits mol into the fragments returned by findFrags and copies each one into a new Molecule,
     * so the returned molecules do not share the selection objects.
     */
    public static Molecule[] breakMol(Molecule mol) {
        SelectionMolecule[] components = mol.findFrags(SelectionMolecule.class, 1);
        Molecule[] ret = new Molecule[components.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Molecule();
            components[i].clonecopy(ret[i]);
        }
        return ret;
    }

    /**
     * Integer power by repeated multiplication: myPow(2, 10) = 1024. An exponent of zero or less
     * returns 1, and int overflow wraps silently.
     */
    public static int myPow(int base, int exp) {
        int ret = 1;
        for (int i = 0; i < exp; i++) {
            ret *= base;
        }
        return ret;
    }

    public static double myPow(double base, int exp) {
        double ret = 1;
        for (int i = 0; i < exp; i++) {
            ret *= base;
        }
        return ret;
    }

    /**
     * Population standard deviation around the given mean, dividing by n rather than n - 1. For
     * example, {1, 3} with mean 2 gives sqrt(2/2) = 1. An empty array gives NaN.
     */
    public static double stDev(double expct, double[] a) {
        double moment = 0;
        for (int i = 0; i < a.length; i++) {
            double x = a[i] - expct;
            moment += x * x;
        }
        return Math.sqrt(moment / a.length);
    }

    /**
     * Third central moment divided by n·stdDev³, with the mean and standard deviation supplied by
     * the caller. A symmetric sample such as {1, 3} gives 0.
     */
    public static double skewness(double expct, double stdDev, double[] a) {
        double moment = 0;
        for (int i = 0; i < a.length; i++) {
            double x = a[i] - expct;
            moment += x * x * x;
        }
        moment *= 1 / (a.length * stdDev * stdDev * stdDev);
        return moment;
    }

    /**
     * Excess kurtosis: the fourth central moment over n·stdDev⁴, minus 3. For {1, 3} with mean 2
     * and stdDev 1, that is 2/2 - 3 = -2.
     */
    public static double kurtosis(double expct, double stdDev, double[] a) {
        double moment = 0;
        for (int i = 0; i < a.length; i++) {
            double x = a[i] - expct;
            moment += x * x * x * x;
        }
        moment *= 1 / (a.length * stdDev * stdDev * stdDev * stdDev);
        moment -= 3;
        return moment;
    }

    /**
     * Arithmetic mean; an empty array gives 0.0/0, which is NaN.
     */
    public static double average(double[] a) {
        double avg = 0;
        for (int i = 0; i < a.length; i++) {
            avg += a[i];
        }
        return avg / a.length;
    }

    /**
     * Centroid of the first three columns of every row, returned as a new array; an empty input
     * gives NaN in each component.
     */
    public static double[] getCenter(double[][] c) {
        double cx = 0;
        double cy = 0;
        double cz = 0;
        for (int i = 0; i < c.length; i++) {
            cx += c[i][0];
            cy += c[i][1];
            cz += c[i][2];
        }
        cx /= c.length;
        cy /= c.length;
        cz /= c.length;
        return new double[]{cx, cy, cz};
    }

    /**
     * Shifts all the molecules together so that the centroid of all their atoms combined sits at
     * the origin, keeping their positions relative to each other.
     */
    public static void centerTheseMolecules(List<Molecule> mols) {
        System.err.println("centerTheseMolecules");

        double[][][] crds = new double[mols.size()][][];
        int count = 0;
        for (int i = 0; i < mols.size(); i++) {
            crds[i] = MolGeom.getCoordniates(mols.get(i));
            count += crds[i].length;
        }

        // crdsTot holds the same row arrays as crds rather than copies. Shifting a row in place
        // with minusVec, whose target is the row itself, therefore also updates crds, which is
        // what putCoordinates writes back.
        double[][] crdsTot = new double[count][];
        count = 0;
        for (int i = 0; i < crds.length; i++) {
            for (int j = 0; j < crds[i].length; j++) {
                crdsTot[count++] = crds[i][j];
            }
        }

        double[] center = getCenter(crdsTot);
        for (int i = 0; i < crdsTot.length; i++) {
            minusVec(crdsTot[i], center, crdsTot[i]);
        }

        for (int i = 0; i < mols.size(); i++) {
            putCoordinates(mols.get(i), crds[i]);
        }
    }

    /**
     * Moves the points in place so their centroid is at the origin and returns the same array:
     * (0,0,0) and (2,0,0) become (-1,0,0) and (1,0,0).
     */
    public static double[][] center(double[][] c) {
        double cx = 0;
        double cy = 0;
        double cz = 0;

        for (int i = 0; i < c.length; i++) {
            cx += c[i][0];
            cy += c[i][1];
            cz += c[i][2];
        }

        cx /= c.length;
        cy /= c.length;
        cz /= c.length;

        for (int i = 0; i < c.length; i++) {
            c[i][0] -= cx;
            c[i][1] -= cy;
            c[i][2] -= cz;
        }
        return c;
    }

    /**
     * Allocates a fresh atomCount×3 array and fills it through the two-argument overload.
     */
    public static double[][] getCoordniates(Molecule m) {
        return getCoordniates(m, new double[m.getAtomCount()][3]);
    }

    /**
     * Copies row i into atom i for every atom, so crd needs at least getAtomCount() rows of three
     * values. Returns the same molecule.
     */
    public static Molecule putCoordinates(Molecule m, double[][] crd) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setX(crd[i][0]);
            m.getAtom(i).setY(crd[i][1]);
            m.getAtom(i).setZ(crd[i][2]);
        }
        return m;
    }

    public static double getLength(double[] crd1, double[] crd2) {
        return Math.sqrt(getDistSq(crd1, crd2));
    }

    /**
     * For each row, prints its 1-based number followed by the 1-based column numbers whose entry
     * is not -1, which lists the neighbours in a table where -1 means no bond.
     */
    protected void printBtab(int[][] btab) {
        System.err.println("BTAB");
        for (int i = 0; i < btab.length; i++) {
            int[] is = btab[i];
            System.err.print((i + 1) + ". ");
            for (int j = 0; j < is.length; j++) {
                int k = is[j];
                if (k != -1) {
                    System.err.print((j + 1) + " ");
                }
            }
            System.err.println("");
        }
    }

    /**
     * Prints each row with its 1-based number and every entry plus 1, turning 0-based atom indices
     * into 1-based ones.
     */
    public void printCtab(int[][] ctab) {
        System.out.println("CTAB:");
        int a = 1;
        for (int i = 0; i < ctab.length; i++) {
            int[] is = ctab[i];
            System.out.print((i + a) + ". ");
            for (int j = 0; j < is.length; j++) {
                System.out.print(is[j] + a + " ");
            }
            System.out.println("");
        }
    }

    /**
     * Difference d1 - d2 folded into [-π, π] by adding or subtracting 2π. For example, 170° minus
     * -170° is 340°, which becomes -20°; inputs are in radians.
     */
    public static double dihedralDifference(double d1, double d2) {
        double d = d1 - d2;
        while (d > Math.PI) {
            d = d - 2 * Math.PI;
        }
        while (d < -Math.PI) {
            d = d + 2 * Math.PI;
        }
        return d;
    }

    /**
     * Values whose magnitude exceeds π are replaced by limit (π) and printed in degrees; smaller
     * values pass through unchanged.
     */
    public static double limitStep(double d) {
        final double limit = Math.PI;
        if (Math.abs(d) > limit) {
            System.out.println("wanted: " + forHumans(d) + " returning: " + forHumans(limit));
            d = limit;
        }
        return d;
    }

    /**
     * Returns the relative difference |a - b| / min(|a|, |b|), or the absolute difference when
     * either value is zero. For example, 100 and 101 give 0.01.
     */
    public static double doubleEquals(double a, double b) {
        double diff = Math.abs(a - b);
        double min = Math.min(Math.abs(a), Math.abs(b));
        if (min == 0) {
            return diff;
        }
        return diff / min;
    }

    /**
     * True only when both arrays have the same shape and every element pair has a relative
     * difference of at most 0.01. For example, 100 against 101 gives exactly 0.01 and still counts
     * as equal.
     */
    public static boolean doubleEquals(double[][] a, double[][] b) {

        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < b.length; i++) {
            if (a[i].length != b[i].length) {
                return false;
            }
            for (int j = 0; j < b[i].length; j++) {
                if (doubleEquals(a[i][j], b[i][j]) > 0.01) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses only the first three components, so longer arrays are compared on x, y and z alone.
     */
    public static double dot3D(double[] d1, double[] d2) {
        return d1[0] * d2[0] + d1[1] * d2[1] + d1[2] * d2[2];
    }

    /**
     * Each component reads only the same index before writing it, so toStore may be a or b itself.
     */
    public static double[] plusVec(double[] a, double[] b, double[] toStore) {
        toStore[0] = a[0] + b[0];
        toStore[1] = a[1] + b[1];
        toStore[2] = a[2] + b[2];
        return toStore;
    }

    /**
     * Builds u = i - j, w = k - j and v = l - k, scales each to unit length, and passes them with
     * scratch buffers to getDihedByVecMy.
     */
    protected static double getDihedralMy(int i, int j, int k, int l, double[][] crd) {
        final double[] u = new double[3];
        final double[] v = new double[3];
        final double[] w = new double[3];
        final double[] uw = new double[3];
        final double[] vw = new double[3];
        cpVec(crd[i], u);
        cpVec(crd[k], w);
        cpVec(crd[l], v);
        substr(u, crd[j]);
        substr(w, crd[j]);
        substr(v, crd[k]);
        mul(u, 1 / getLength(u));
        mul(w, 1 / getLength(w));
        mul(v, 1 / getLength(v));
        final double[] vwuw = new double[3];
        return getDihedByVecMy(u, v, w, uw, vw, vwuw);
    }

    public static String forHumans(double radian) {
        return NumberFormats.format_000_000(Math.toDegrees(radian));
    }

    /**
     * u0, v0 and w0 must be unit vectors. cos_u is then the cosine of angle i-j-k, and cos_v,
     * taken with a sign flip because w0 points from j to k while v0 starts at k, is the cosine of
     * angle j-k-l.
     */
    private static double getDihedByVecMy(double[] u0, double[] v0, double[] w0, double[] uw0, double[] vw0, double[] vwuw) {

        getVector3D(u0, w0, uw0);
        getVector3D(v0, w0, vw0);



        double cos_u = V.dot(u0, w0);
        // Rounding can push a dot product of unit vectors just past ±1, which would make 1 - cos²
        // negative and its square root NaN.
        cos_u = Math.max(-1, Math.min(1, cos_u));
        double cos_v = -1 * V.dot(v0, w0);
        cos_v = Math.max(-1, Math.min(1, cos_v));

        double sinSq_u = 1 - cos_u * cos_u;
        double sinSq_v = 1 - cos_v * cos_v;



        double sin_u = Math.sqrt(sinSq_u);
        double sin_v = Math.sqrt(sinSq_v);

        // A bond angle at 0° or 180° leaves the dihedral undefined, so this throws
        // IllegalArgumentException, not the checked LinearBondAngleException.
        if (ifzero(sin_u) || ifzero(sin_v)) {
            throw new IllegalArgumentException("linear bondangle!");
        }


        // The ratio of uw0·vw0 to sin_u·sin_v is taken as the cosine of the dihedral and clamped
        // so acos cannot return NaN.
        double cosdelta = V.dot(uw0, vw0) / (sin_u * sin_v);
        cosdelta = Math.min(1, Math.max(-1, cosdelta));
        getVector3D(vw0, uw0, vwuw);
        // The sign comes from w0 dotted with the product built from vw0 and uw0: a negative
        // projection gives a positive angle. The result therefore lies in [-π, π].
        double cossign = V.dot(w0, vwuw);
        final double Deltasign;
        if (cossign < 0) {
            Deltasign = 1;
        } else {
            Deltasign = -1;
        }
        double delta = Math.acos(cosdelta) * Deltasign;
        return delta;
    }

    private static boolean ifzero(double d) {
        return CoordinateCalculation.ifzero(d);
    }

    /**
     * Each row of index holds four atom indices. The first linear angle aborts the loop with the
     * exception, so no partial array is returned.
     */
    public static double[] getDihedrals(int[][] index, double[][] crd, boolean wishtest) throws LinearBondAngleException {
        double[] dihedrals = new double[index.length];
        for (int j = 0; j < index.length; j++) {
            double d = getDihedral(index[j][0], index[j][1], index[j][2], index[j][3], crd, wishtest);
            dihedrals[j] = d;
        }
        return dihedrals;
    }

    /**
     * Flattens rows into x0,y0,z0,x1,… and allocates 3·rows values when to is null. Columns beyond
     * the third are ignored.
     */
    public static double[] arrayCopy3D(double[][] from, double[] to) {
        if (to == null) {
            to = new double[(from.length) * 3];
        }
        int c = 0;
        for (int i = 0; i < from.length; i++) {
            to[c++] = from[i][0];
            to[c++] = from[i][1];
            to[c++] = from[i][2];
        }
        return to;
    }

    /**
     * Unflattens triples into rows. When to is null it gets from.length/3 rows, so with 7 values
     * the seventh is dropped. A supplied to sets the row count instead.
     */
    public static double[][] arrayCopy3D(double[] from, double[][] to) {
        if (to == null) {
            to = new double[from.length / 3][3];
        }
        int c = 0;
        for (int i = 0; i < to.length; i++) {
            to[i][0] = from[c++];
            to[i][1] = from[c++];
            to[i][2] = from[c++];
        }
        return to;
    }

    /**
     * Rotates the listed atoms by theta about the axis from bondAtom1 to bondAtom2 using the
     * axis-angle (Rodrigues) rotation matrix, in place. tmp must hold at least three values and is
     * overwritten with the unit axis.
     */
    public static double[][] rigidRotate(double[][] crds, int[] atomsToRotate, double theta, int bondAtom1, int bondAtom2, double[] tmp) {
        // bond1 and bond2 are the live rows of crds, so atomsToRotate must not contain bondAtom1,
        // or later atoms would be rotated about a moved origin.
        final double[] bond1 = crds[bondAtom1];
        final double[] bond2 = crds[bondAtom2];

        final double[] axis = tmp;

        axis[0] = bond2[0] - bond1[0];
        axis[1] = bond2[1] - bond1[1];
        axis[2] = bond2[2] - bond1[2];
        mul(axis, 1 / getLength(axis));

        final double costheta = cos(theta), sintheta = sin(theta);
        final double oneMinuscostheta = (1 - costheta);

        for (int i = 0; i < atomsToRotate.length; i++) {
            int j = atomsToRotate[i];
            final double tx = crds[j][0] - bond1[0];
            final double ty = crds[j][1] - bond1[1];
            final double tz = crds[j][2] - bond1[2];

            // Each point is rotated relative to bond1. Example: with axis (0,0,1), theta = π/2 and
            // offset (1,0,0), the rows give (0, 1, 0), a counterclockwise quarter turn seen from
            // the axis tip.
            crds[j][0] = (costheta + oneMinuscostheta * axis[0] * axis[0]) * tx
                    + (oneMinuscostheta * axis[0] * axis[1] - axis[2] * sintheta) * ty
                    + (oneMinuscostheta * axis[0] * axis[2] + axis[1] * sintheta) * tz;

            crds[j][1] = (oneMinuscostheta * axis[0] * axis[1] + axis[2] * sintheta) * tx
                    + (costheta + oneMinuscostheta * axis[1] * axis[1]) * ty
                    + (oneMinuscostheta * axis[1] * axis[2] - axis[0] * sintheta) * tz;

            crds[j][2] = (oneMinuscostheta * axis[0] * axis[2] - axis[1] * sintheta) * tx
                    + (oneMinuscostheta * axis[1] * axis[2] + axis[0] * sintheta) * ty
                    + (costheta + oneMinuscostheta * axis[2] * axis[2]) * tz;
            // The bond1 offset subtracted above is added back so the axis passes through bondAtom1
            // instead of the origin.
            crds[j][0] += bond1[0];
            crds[j][1] += bond1[1];
            crds[j][2] += bond1[2];
        }

        return crds;
    }

    /**
     * Same rotation as rigidRotate, computed as the quaternion product q·p·q* with q = (cos θ/2,
     * sin θ/2 · unit axis). tmp receives the vector part of q, and the same aliasing rule for
     * bondAtom1 applies.
     */
    public static double[][] rigidRotateQ(double[][] crds, int[] atomsToRotate, double theta, int bondAtom1, int bondAtom2, double[] tmp) {

        final double[] bond1 = crds[bondAtom1];
        final double[] bond2 = crds[bondAtom2];

        final double[] q = tmp;

        q[0] = bond2[0] - bond1[0];
        q[1] = bond2[1] - bond1[1];
        q[2] = bond2[2] - bond1[2];

        double mult = sin(theta / 2);
        double s1 = cos(theta / 2);

        mul(q, mult / getLength(q));

        for (int i = 0; i < atomsToRotate.length; i++) {

            double x = crds[atomsToRotate[i]][0] - bond1[0];
            double y = crds[atomsToRotate[i]][1] - bond1[1];
            double z = crds[atomsToRotate[i]][2] - bond1[2];
            // First product q·p with p = (0, x, y, z): s2 is its scalar part and rx, ry, rz are
            // s1·p plus the cross product of q's vector part with p.
            double s2 = -q[0] * x - q[1] * y - q[2] * z;
            double rx = s1 * x + q[1] * z - q[2] * y;
            double ry = s1 * y + q[2] * x - q[0] * z;
            double rz = s1 * z + q[0] * y - q[1] * x;

            // Second product with the conjugate (s1, -q): its vector part is -s2·q + s1·r - r × q,
            // shifted back by bond1. Its scalar part is zero for a unit quaternion and is not
            // computed.
            crds[atomsToRotate[i]][0] = -s2 * (q[0]) + s1 * rx - ry * (q[2]) + rz * (q[1]) + bond1[0];
            crds[atomsToRotate[i]][1] = -s2 * (q[1]) + s1 * ry - rz * (q[0]) + rx * (q[2]) + bond1[1];
            crds[atomsToRotate[i]][2] = -s2 * (q[2]) + s1 * rz - rx * (q[1]) + ry * (q[0]) + bond1[2];

        }

        return crds;
    }

    /**
     * Quaternion rotation of every row by theta about the axis (ax, ay, az) through (cx, cy, cz).
     * The axis is not normalized here, so it must already have unit length or the points are also
     * scaled.
     */
    public static double[][] rot(double[][] crds, double theta, double cx, double cy, double cz, double ax, double ay, double az) {
        double mult = sin(theta / 2);
        double s1 = cos(theta / 2);

        ax *= mult;
        ay *= mult;
        az *= mult;

        for (int i = 0; i < crds.length; i++) {
            double x = crds[i][0] - cx;
            double y = crds[i][1] - cy;
            double z = crds[i][2] - cz;

            double s2 = -ax * x - ay * y - az * z;
            double rx = s1 * x + ay * z - az * y;
            double ry = s1 * y + az * x - ax * z;
            double rz = s1 * z + ax * y - ay * x;

            crds[i][0] = -s2 * ax + s1 * rx - ry * az + rz * ay + cx;
            crds[i][1] = -s2 * ay + s1 * ry - rz * ax + rx * az + cy;
            crds[i][2] = -s2 * az + s1 * rz - rx * ay + ry * ax + cz;

        }

        return crds;
    }

    /**
     * Rotates all rows about (cx, cy, cz) with a unit quaternion built from three half-angle
     * pairs, then applies the same q·p·q* products as rigidRotateQ.
     */
    public static double[][] rotQ(double[][] crds, double p, double t, double f, double cx, double cy, double cz) {
        double cp = cos(p / 2);
        double sp = sin(p / 2);
        double ct = cos(t / 2);
        double st = sin(t / 2);
        double cf = cos(f / 2);
        double sf = sin(f / 2);

        // Standard conversion from rotations p about x, t about y and f about z, composed in Z-Y-X
        // order, to a quaternion. It has unit length for any input angles.
        double q0 = cp * ct * cf + sp * st * sf;
        double q1 = sp * ct * cf - cp * st * sf;
        double q2 = cp * st * cf + sp * ct * sf;
        double q3 = cp * ct * sf - sp * st * cf;

        for (int i = 0; i < crds.length; i++) {

            double x = crds[i][0] - cx;
            double y = crds[i][1] - cy;
            double z = crds[i][2] - cz;
            double s2 = -q1 * x - q2 * y - q3 * z;
            double rx = q0 * x + q2 * z - q3 * y;
            double ry = q0 * y + q3 * x - q1 * z;
            double rz = q0 * z + q1 * y - q2 * x;

            crds[i][0] = -s2 * q1 + q0 * rx - ry * q3 + rz * q2 + cx;
            crds[i][1] = -s2 * q2 + q0 * ry - rz * q1 + rx * q3 + cy;
            crds[i][2] = -s2 * q3 + q0 * rz - rx * q2 + ry * q1 + cz;
        }
        return crds;
    }

    /**
     * Rotates all rows about (cx, cy, cz) by the matrix Rz(tZ)·Ry(tY)·Rx(tX), so the x rotation
     * acts first and the z rotation last.
     */
    public static double[][] rotEuler(double[][] crds, double tX, double tY, double tZ, double cx, double cy, double cz) {

        final double c1 = cos(tX);
        final double s1 = sin(tX);
        final double c2 = cos(tY);
        final double s2 = sin(tY);
        final double c3 = cos(tZ);
        final double s3 = sin(tZ);

        final double p11 = c2 * c3;
        final double p12 = c3 * s1 * s2 - c1 * s3;
        final double p13 = c1 * c3 * s2 + s1 * s3;
        final double p21 = c2 * s3;
        final double p22 = c1 * c3 + s1 * s2 * s3;
        final double p23 = c1 * s2 * s3 - c3 * s1;
        final double p31 = -s2;
        final double p32 = c2 * s1;
        final double p33 = c1 * c2;

        for (int i = 0; i < crds.length; i++) {

            final double x = crds[i][0] - cx;
            final double y = crds[i][1] - cy;
            final double z = crds[i][2] - cz;

            crds[i][0] = p11 * x + p12 * y + p13 * z + cx;
            crds[i][1] = p21 * x + p22 * y + p23 * z + cy;
            crds[i][2] = p31 * x + p32 * y + p33 * z + cz;
        }
        return crds;
    }

    /**
     * Forwards to CoordinateCalculation and turns its IllegalArgumentException into
     * LinearBondAngleException, keeping the message; wishtest is passed through unchanged.
     */
    public static double getDihedByVec(double[] u, double[] w, double[] v, double[] uw, double[] wv, boolean wishtest) throws LinearBondAngleException {
        try {
            return CoordinateCalculation.getDihedByVec(u, w, v, uw, wv, wishtest);
        } catch (IllegalArgumentException e) {
            throw new LinearBondAngleException(e.getMessage());
        }
    }

    /**
     * Dihedral of atoms i-j-k-l by index into crd, with the same exception translation as
     * getDihedByVec.
     */
    public static double getDihedral(int i, int j, int k, int l, double[][] crd, boolean wishtest) throws LinearBondAngleException {
        try {
            return CoordinateCalculation.getDihedral(i, j, k, l, crd, wishtest);
        } catch (IllegalArgumentException e) {
            throw new LinearBondAngleException(e.getMessage());
        }
    }

    /**
     * Rotates all rows about (cx, cy, cz) with a matrix built from four Euler parameters derived
     * from the angles p, t and f.
     */
    public static double[][] griewank(double[][] crds, double p, double t, double f, double cx, double cy, double cz) {

        // e0² + e3² = cos²(t/2) and e1² + e2² = sin²(t/2), so the four parameters always have unit
        // norm and the matrix below is orthogonal.
        double e0 = cos(t / 2) * cos((p + f) / 2);
        double e1 = sin(t / 2) * cos((p - f) / 2);
        double e2 = sin(t / 2) * sin((p - f) / 2);
        double e3 = cos(t / 2) * sin((p + f) / 2);

        // Nine entries of the rotation matrix written in terms of the Euler parameters, applied to
        // each point relative to the center.
        double p11 = e1 * e1 - e2 * e2 - e3 * e3 + e0 * e0;
        double p12 = 2 * (e1 * e2 + e3 * e0);
        double p13 = 2 * (e1 * e3 - e2 * e0);
        double p21 = 2 * (e1 * e2 - e3 * e0);
        double p22 = -e1 * e1 + e2 * e2 - e3 * e3 + e0 * e0;
        double p23 = 2 * (e2 * e3 + e1 * e0);
        double p31 = 2 * (e1 * e3 + e2 * e0);
        double p32 = 2 * (e2 * e3 - e1 * e0);
        double p33 = -e1 * e1 - e2 * e2 + e3 * e3 + e0 * e0;


        for (int i = 0; i < crds.length; i++) {
            double xx = crds[i][0] - cx;
            double yy = crds[i][1] - cy;
            double zz = crds[i][2] - cz;
            crds[i][0] = p11 * xx + p12 * yy + p13 * zz + cx;
            crds[i][1] = p21 * xx + p22 * yy + p23 * zz + cy;
            crds[i][2] = p31 * xx + p32 * yy + p33 * zz + cz;

        }
        return crds;
    }


    /**
     * Projects crd onto the plane with unit normal b as (I - b·bᵀ)·crd. For example, b = (0,0,1)
     * and crd = (1,2,3) give (1,2,0). Throws when |b|² differs from 1 by more than 1e-5.
     */
    public static double[] parallelToPlane(double[] crd, double[] ret, double[] b) {
        if (Math.abs(b[0] * b[0] + b[1] * b[1] + b[2] * b[2] - 1) > 0.00001) {
            throw new IllegalArgumentException("Plane`s normal must have unit length."
                    + "L: " + (b[0] * b[0] + b[1] * b[1] + b[2] * b[2]));
        }
        double m11 = 1 - b[0] * b[0];
        double m12 = -b[0] * b[1];
        double m13 = -b[0] * b[2];
        double m22 = 1 - b[1] * b[1];
        double m23 = -b[1] * b[2];
        double m33 = 1 - b[2] * b[2];

        // ret is filled component by component while crd is still being read, so ret must not be
        // the same array as crd.
        ret[0] = crd[0] * m11 + crd[1] * m12 + crd[2] * m13;
        ret[1] = crd[0] * m12 + crd[1] * m22 + crd[2] * m23;
        ret[2] = crd[0] * m13 + crd[1] * m23 + crd[2] * m33;
        return ret;
    }

    /**
     * Like parallelToPlane, but normalizes a copy of v first, so any nonzero normal is accepted
     * and v itself is left unchanged. ret must again differ from crd.
     */
    public static double[] parallelToPlaneUnnormalized(double[] crd, double[] ret, double[] v) {
        double[]nv=v.clone();
        normalize(nv);
        ret[0]=0;
        ret[1]=0;
        ret[2]=0;

        double m11 = 1 - nv[0] * nv[0];
        double m12 = -nv[0] * nv[1];
        double m13 = -nv[0] * nv[2];
        double m22 = 1 - nv[1] * nv[1];
        double m23 = -nv[1] * nv[2];
        double m33 = 1 - nv[2] * nv[2];

        ret[0] = crd[0] * m11 + crd[1] * m12 + crd[2] * m13;
        ret[1] = crd[0] * m12 + crd[1] * m22 + crd[2] * m23;
        ret[2] = crd[0] * m13 + crd[1] * m23 + crd[2] * m33;
        return ret;
    }

    /**
     * Scales crd in place to unit length.
     */
    public static void normalize(double[] crd) {
        mul(crd, 1 / getLength(crd));
    }

    /**
     * Component of crd along the unit normal b, computed as (b·bᵀ)·crd. For example, (1,2,3) with
     * b = (0,0,1) gives (0,0,3); adding the parallelToPlane result gives back crd. A non-unit
     * normal throws UnsupportedOperationException.
     */
    public static double[] perpendicularToPlane(double[] crd, double[] ret, double[] b) {
        if (Math.abs(b[0] * b[0] + b[1] * b[1] + b[2] * b[2] - 1) > 0.00001) {
            throw new UnsupportedOperationException("Plane`s normal must have unit length.");
        }
        double m11 = b[0] * b[0];
        double m12 = b[0] * b[1];
        double m13 = b[0] * b[2];
        double m22 = b[1] * b[1];
        double m23 = b[1] * b[2];
        double m33 = b[2] * b[2];

        ret[0] = crd[0] * m11 + crd[1] * m12 + crd[2] * m13;
        ret[1] = crd[0] * m12 + crd[1] * m22 + crd[2] * m23;
        ret[2] = crd[0] * m13 + crd[1] * m23 + crd[2] * m33;
        return ret;
    }

    /**
     * Rotates all rows about (cx, cy, cz) with the same matrix form as griewank, but from
     * different Euler parameters.
     */
    private static double[][] adrians(double[][] crds, double p, double t, double f, double cx, double cy, double cz) {

        double e0 = cos(t / 2) * cos((p + f) / 2);
        double e1 = sin(t / 2) * cos((p - f) / 2);
        double e2 = sin(t / 2) * sin((p - f) / 2);
        double e3 = cos(t / 2) * sin((p + f) / 2);
        // These parameters describe a rotation by p about the unit direction (cos t, sin t·cos f,
        // sin t·sin f), whose norm is cos²(p/2) + sin²(p/2) = 1.
        e0 = cos(p / 2);
        e1 = sin(p / 2) * cos(t);
        e2 = sin(p / 2) * sin(t) * cos(f);
        e3 = sin(p / 2) * sin(t) * sin(f);

        double p11 = e1 * e1 - e2 * e2 - e3 * e3 + e0 * e0;
        double p12 = 2 * (e1 * e2 + e3 * e0);
        double p13 = 2 * (e1 * e3 - e2 * e0);
        double p21 = 2 * (e1 * e2 - e3 * e0);
        double p22 = -e1 * e1 + e2 * e2 - e3 * e3 + e0 * e0;
        double p23 = 2 * (e2 * e3 + e1 * e0);
        double p31 = 2 * (e1 * e3 + e2 * e0);
        double p32 = 2 * (e2 * e3 - e1 * e0);
        double p33 = -e1 * e1 - e2 * e2 + e3 * e3 + e0 * e0;

        for (int i = 0; i < crds.length; i++) {
            double xx = crds[i][0] - cx;
            double yy = crds[i][1] - cy;
            double zz = crds[i][2] - cz;
            crds[i][0] = p11 * xx + p12 * yy + p13 * zz + cx;
            crds[i][1] = p21 * xx + p22 * yy + p23 * zz + cy;
            crds[i][2] = p31 * xx + p32 * yy + p33 * zz + cz;

        }
        return crds;
    }

    /**
     * Prints the values as "{a,b,c },"; the array needs at least one element because the last
     * value is printed separately.
     */
    public static void wr(double[] a) {
        System.err.print("{");
        for (int i = 0; i < a.length - 1; i++) {
            System.err.print(a[i] + ",");
        }
        System.err.println(a[a.length - 1] + " },");
    }

    public static void wrl(double[] a) {
        for (int i = 0; i < a.length; i++) {
            System.out.println(i + ". " + a[i]);
        }
    }

    /**
     * The + 0 keeps integer addition before string concatenation, so each value prints unchanged.
     */
    public static void wr(int[] a) {
        for (int i = 0; i < a.length; i++) {
            System.err.print(a[i] + 0 + " ");
        }
        System.err.println("");
    }

    public static void wr(short[] a) {
        for (int i = 0; i < a.length; i++) {
            System.err.print(a[i] + " ");
        }
        System.err.println("");
    }

    public static void wr(float[] a) {
        for (int i = 0; i < a.length; i++) {
            System.err.print(NumberFormats.format_0_000(a[i]) + " ");
        }
        System.err.println("");
    }

    public static void wr(int[][] a) {
        for (int i = 0; i < a.length; i++) {
            System.err.print(i + ". ");
            wr(a[i]);
        }
    }

    /**
     * Prefixes each row with its 1-based number.
     */
    public static void wr(float[][] a) {
        int c = 1;
        for (int i = 0; i < a.length; i++) {
            System.err.print(i + c + ". ");
            wr(a[i]);
        }
    }

    /**
     * Prints each row in the braced form of wr(double[]), without row numbers.
     */
    public static void wr(double[][] a) {
        int c = 1;
        for (int i = 0; i < a.length; i++) {
            wr(a[i]);
        }
    }

    /**
     * Prints the indices of all set bits on one stderr line, scanning up to length(), which is one
     * past the highest set bit.
     */
    public static void wr(BitSet b) {
        for (int i = 0; i < b.length(); i++) {
            if (b.get(i)) {
                System.err.print(i + " ");
            }
        }
        System.err.println("");
    }

    /**
     * Deep copy: allocates rows with the same lengths as in a, then fills them through the
     * two-array overload.
     */
    public static double[][] arrayCopy(double[][] a) {
        final double[][] b = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            b[i] = new double[a[i].length];
        }
        arrayCopy(a, b);
        return b;
    }

    /**
     * Copies each row of from into the matching row of to. Row counts must match or
     * IllegalArgumentException is thrown, and System.arraycopy throws if a target row is shorter.
     */
    public static double[][] arrayCopy(double[][] from, double[][] to) {
        if (from.length != to.length) {
            throw new IllegalArgumentException("from.length: " + from.length + " to.length: " + to.length);
        }
        for (int i = 0; i < from.length; i++) {
            System.arraycopy(from[i], 0, to[i], 0, from[i].length);
        }
        return to;
    }

    /**
     * Copies each row into a new array, so the result shares no rows with a.
     */
    public static int[][] arrayCopy(int[][] a) {
        int[][] b = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            b[i] = arrayCopy(a[i]);
        }
        return b;
    }

    public static int[] arrayCopy(int[] a) {
        int[] b = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }
        return b;
    }

    public static short[] arrayCopy(short[] a) {
        short[] b = new short[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }
        return b;
    }

    public static double[] arrayCopy(double[] a) {
        double[] b = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i];
        }
        return b;
    }

    public static float[] arrayCopy(float[] a) {
        float[] b = new float[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * to must hold at least from.length values.
     */
    public static void arrayCopy(double[] from, double[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }

    /**
     * The result of Math.cos is clamped to [-1, 1]; sin below does the same for Math.sin.
     */
    public static double cos(double a) {
        return Math.max(-1, Math.min(1, Math.cos(a)));
    }

    public static double sin(double a) {
        return Math.max(-1, Math.min(1, Math.sin(a)));
    }

    /**
     * This and the following one-line methods forward to CoordinateCalculation under the same
     * names and parameters, so callers in this class and elsewhere can reach them through MolGeom.
     */
    public static double[][] getCoordniates(Molecule m, double[][] crd) {
        return CoordinateCalculation.getCoordniates(m, crd);
    }

    public static double getDistSq(double[] crd1, double[] crd2) {
        return CoordinateCalculation.getDistSq(crd1, crd2);
    }

    public static void getVector3D(double[] d1, double[] d2, double[] result) {
        CoordinateCalculation.getVector3D(d1, d2, result);
    }

    public static double[] minusVec(double[] a, double[] b, double[] toStore) {
        return CoordinateCalculation.minusVec(a, b, toStore);
    }

    public static void cpVec(double[] from, double[] to) {
        CoordinateCalculation.cpVec(from, to);
    }

    public static void mul(double[] v, double s) {
        CoordinateCalculation.mul(v, s);
    }

    public static double getLength(double[] v) {
        return CoordinateCalculation.getLength(v);
    }

    public static double[] substr(double[] from, double[] what) {
        return CoordinateCalculation.substr(from, what);
    }

    public static boolean ifLinear(double cosAngle) {
        return CoordinateCalculation.ifLinear(cosAngle);
    }

    public static double getAngle(int a1, int a2, int a3, double[][] crd) {
        return CoordinateCalculation.getAngle(a1, a2, a3, crd);
    }

    public static double getAngle(int a1, int a2, int a3, double[][] crd, double[] v1, double[] v2) {
        return CoordinateCalculation.getAngle(a1, a2, a3, crd, v1, v2);
    }
}
