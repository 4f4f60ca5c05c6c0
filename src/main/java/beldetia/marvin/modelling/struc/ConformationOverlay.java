package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.Molecule;

/**
 * Overlays two conformers of one molecule: the target coordinates are fitted onto the query
 * coordinates (least squares, quaternion method) under each atom mapping of the molecule onto
 * itself, and the best fit is kept. Setting the molecule computes its mappings
 * ({@link SelfMatch}); {@link #setMatches} replaces them.
 */
public class ConformationOverlay {

    private Molecule mol;
    private int[][] matches;
    private double[][] query;
    private double[][] target;
    private boolean computed;
    private double bestRMS;
    private int[] bestMatch;

    /** Copies the atom coordinates of the molecule into the rows of crd (as many as both have). */
    public static void getAtomicCoordinates(Molecule m, double[][] crd) {
        // Rows beyond the atom count and atoms beyond the rows are left untouched.
        int n = Math.min(m.getAtomCount(), crd.length);
        for (int i = 0; i < n; i++) {
            crd[i][0] = m.getAtom(i).getX();
            crd[i][1] = m.getAtom(i).getY();
            crd[i][2] = m.getAtom(i).getZ();
        }
    }

    public Molecule getMol() {
        return mol;
    }

    /** Sets the molecule and takes its self mappings (graph automorphisms) as the matches. */
    public void setMol(Molecule m) {
        mol = m;
        SelfMatch sm = new SelfMatch();
        sm.setMol(m);
        matches = sm.getResult();
        // Every setter clears computed, so the next getter fits again.
        computed = false;
    }

    /** The atom mappings to try: row k maps query atom i to target atom {@code matches[k][i]}. */
    public void setMatches(int[][] m) {
        matches = m;
        computed = false;
    }

    /** The query coordinates, copied. */
    public void setQueryCoordinates(double[][] c) {
        // The rows are cloned, so later changes to the caller's arrays do not affect the fit.
        query = copy(c);
        computed = false;
    }

    /** The target coordinates, copied. */
    public void setTargetCoordinates(double[][] c) {
        target = copy(c);
        computed = false;
    }

    private static double[][] copy(double[][] c) {
        double[][] r = new double[c.length][];
        for (int i = 0; i < c.length; i++) {
            r[i] = c[i].clone();
        }
        return r;
    }

    private void compute() {
        if (computed) {
            return;
        }
        // Only the first n atoms of both sets are paired; extra rows of the longer set are
        // ignored.
        int n = Math.min(query.length, target.length);
        int[][] tries = matches;
        // Without mappings only the identity is tried.
        if (tries == null || tries.length == 0) {
            tries = new int[1][n];
            for (int i = 0; i < n; i++) {
                tries[0][i] = i;
            }
        }
        // The fit is set up once on the query and reused for every mapping.
        JQuatFit fit = new JQuatFit(query);
        bestRMS = Double.POSITIVE_INFINITY;
        bestMatch = null;
        for (int[] m : tries) {
            int[][] pairs = new int[2][n];
            for (int i = 0; i < n; i++) {
                pairs[0][i] = i;
                // Mapping rows shorter than n leave the remaining atoms mapped onto themselves.
                pairs[1][i] = i < m.length ? m[i] : i;
            }
            double rms = fit.quatfit(target, pairs);
            // The comparison is strict, so on a tie the earlier mapping wins. If every fit gives
            // NaN, bestMatch stays null and bestRMS stays infinite.
            if (rms < bestRMS) {
                bestRMS = rms;
                // Each try has its own pairs array, so the kept row is not shared with the
                // matches.
                bestMatch = pairs[1];
            }
        }
        computed = true;
    }

    /** The smallest root mean square deviation over the matches (angstrom). */
    public double getBestRMS() {
        compute();
        return bestRMS;
    }

    /** The metric of the best overlay: the mean square deviation (the square of the best RMSD). */
    public double getBestMetrid() {
        compute();
        return bestRMS * bestRMS;
    }

    /** The mapping of the best overlay: query atom i goes to target atom {@code getBestMatch()[i]}. */
    public int[] getBestMatch() {
        compute();
        return bestMatch;
    }

    /** The same as {@link #getBestMatch()}. */
    public int[] getMatch() {
        return getBestMatch();
    }
}
