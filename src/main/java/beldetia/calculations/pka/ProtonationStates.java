package beldetia.calculations.pka;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The protonation microspecies of a molecule and their distribution over pH, from the intrinsic
 * site values of {@link IntrinsicIonization}.
 * <p>
 * The molecule is first brought to its neutral form (carboxylates, phenolates and thiolates get
 * their proton back, protonated amines lose it; nitro-like ylides are left alone). Sites with an
 * acidic value up to the acidic limit or a basic value down to the basic limit take part; an atom
 * with both counts as acidic. The sites are independent: the population of a microspecies is
 * proportional to the product over its ionized sites of 10^(pH&minus;pKa) for acids and
 * 10^(pKa&minus;pH) for bases (Henderson&ndash;Hasselbalch). At most {@code maxIons} sites are
 * ionized (those with values nearest to pH 7); the others stay neutral and the overflow is
 * reported.
 */
public class ProtonationStates {

    private final Molecule neutral;
    private final int[] siteAtoms;
    private final int[] siteKind;
    private final double[] sitepKa;
    private final double[] acidicpKa;
    private final double[] basicpKa;
    private final boolean overflow;

    /**
     * @param mol the molecule (not changed)
     * @param acidicUpper acidic values above this are not ionized
     * @param basicLower basic values below this are not ionized
     * @param maxIons the largest number of sites ionized together
     * @param corrections a correction library whose values are added to the intrinsic ones
     *                    (null: none)
     */
    public ProtonationStates(Molecule mol, double acidicUpper, double basicLower, int maxIons,
            PKaTrainingResult corrections) {
        // Works on a copy; the caller's molecule is not touched.
        neutral = mol.cloneMolecule();
        // Explicit hydrogens may be removed here, which shifts atom indices, so every index below
        // refers to neutral rather than to mol.
        neutralize(neutral, true);
        IntrinsicIonization ii = new IntrinsicIonization();
        // Ionization and center descriptions use a clone of neutral; its atom indices match those
        // of neutral.
        Molecule work = neutral.cloneMolecule();
        ii.setMolecule(work);
        createpKaCenterDataFile centers = new createpKaCenterDataFile();
        centers.setMolecule(work);
        int n = neutral.getAtomCount();
        acidicpKa = new double[n];
        basicpKa = new double[n];
        List<int[]> sites = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double a = ii.getAcidicpKa(i);
            double b = ii.getBasicpKa(i);
            // Only real values are corrected. A center the library does not know gets 0 (see
            // correction).
            if (corrections != null && !Double.isNaN(a)) {
                a += correction(corrections, centers.describe(ii, i, IntrinsicIonization.ACID),
                        PKaTrainingResult.ACIDIC_DIRECTION);
            }
            if (corrections != null && !Double.isNaN(b)) {
                b += correction(corrections, centers.describe(ii, i, IntrinsicIonization.BASE),
                        PKaTrainingResult.BASIC_DIRECTION);
            }
            // Comparisons with NaN are false, so a NaN value stays NaN.
            acidicpKa[i] = a <= acidicUpper ? a : Double.NaN;
            basicpKa[i] = b >= basicLower ? b : Double.NaN;
            // An atom with both values becomes an acidic site only, but getBasicpKa still reports
            // its basic value.
            if (!Double.isNaN(acidicpKa[i])) {
                sites.add(new int[] {i, IntrinsicIonization.ACID});
                values.add(acidicpKa[i]);
            } else if (!Double.isNaN(basicpKa[i])) {
                sites.add(new int[] {i, IntrinsicIonization.BASE});
                values.add(basicpKa[i]);
            }
        }
        Integer[] order = new Integer[sites.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Nearest to pH 7 first. For example, values 4.5, 9.0 and 12 are 2.5, 2 and 5 away, giving
        // the order 9.0, 4.5, 12. The sort is stable, so ties keep atom order.
        Arrays.sort(order, Comparator.comparingDouble(i -> Math.abs(values.get(i) - 7)));
        // maxIons must be at least 0, otherwise the copy below fails.
        int k = Math.min(maxIons, order.length);
        overflow = order.length > maxIons;
        Integer[] kept = Arrays.copyOf(order, k);
        // Back into atom order, so bit i of a microspecies index always means the site with the
        // i-th lowest atom index.
        Arrays.sort(kept);
        siteAtoms = new int[k];
        siteKind = new int[k];
        sitepKa = new double[k];
        for (int i = 0; i < k; i++) {
            siteAtoms[i] = sites.get(kept[i])[0];
            siteKind[i] = sites.get(kept[i])[1];
            sitepKa[i] = values.get(kept[i]);
        }
    }

    private static double correction(PKaTrainingResult corrections, String[] center, int dir) {
        // The center index is not part of the key, so 0 is passed.
        double c = corrections.getCorrectionFactor(center, dir, 0);
        return Double.isNaN(c) ? 0 : c;
    }

    /**
     * Gives the charged forms their neutral protonation state, in place; hydrogen counts follow
     * from the valence check. Explicit hydrogens of protonated nitrogens are removed only if
     * removeExplicitH (otherwise atom indices stay as they are).
     */
    static void neutralize(Molecule m, boolean removeExplicitH) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            // Anionic O, S and N get their proton back unless they sit next to a cation; this is
            // what leaves nitro-like N+/O- pairs charged.
            if (a.getCharge() == -1 && (z == 8 || z == 16 || z == 7) && !hasChargedNeighbour(a, 1)) {
                a.setCharge(0);
            } else if (a.getCharge() == 1 && z == 7 && a.getImplicitHcount() + a.getExplicitHcount() > 0
                    && !hasChargedNeighbour(a, -1)) {
                if (removeExplicitH) {
                    removeExplicitHydrogen(m, a);
                }
                a.setCharge(0);
            }
        }
        // Recomputes implicit hydrogen counts for the new charges.
        m.valenceCheck();
    }

    private static boolean hasChargedNeighbour(MolAtom a, int charge) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getCharge() == charge) {
                return true;
            }
        }
        return false;
    }

    /** Removes one explicit hydrogen of the atom, if it has one. */
    private static void removeExplicitHydrogen(Molecule m, MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom h = a.getBond(j).getOtherAtom(a);
            if (h.getAtno() == 1) {
                m.removeAtom(h);
                return;
            }
        }
    }

    /** The neutral form of the molecule; atom indices of the results refer to it. */
    public Molecule getNeutralMolecule() {
        return neutral;
    }

    /** The acidic value of the atom if it takes part (not above the acidic limit), else NaN. */
    public double getAcidicpKa(int atom) {
        return acidicpKa[atom];
    }

    /** The basic value of the atom if it takes part (not below the basic limit), else NaN. */
    public double getBasicpKa(int atom) {
        return basicpKa[atom];
    }

    /** Whether more sites were found than could be ionized together. */
    public boolean isOverflow() {
        return overflow;
    }

    /** The number of microspecies: 2^(number of ionized sites). */
    public int getCount() {
        // The site count must stay below 31 for the shift to fit an int; maxIons bounds it.
        return 1 << siteAtoms.length;
    }

    /** The formal charge of microspecies s (bit i set: site i ionized). */
    public int getCharge(int s) {
        // Starts from the neutral form's own charge, which may be nonzero, for example from a
        // quaternary nitrogen.
        int q = neutral.getTotalCharge();
        for (int i = 0; i < siteAtoms.length; i++) {
            if ((s >> i & 1) != 0) {
                q += siteKind[i] == IntrinsicIonization.ACID ? -1 : 1;
            }
        }
        return q;
    }

    /** The fractions (summing to 1) of the microspecies at the pH. */
    public double[] getDistribution(double pH) {
        int count = getCount();
        double[] logw = new double[count];
        double max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < count; s++) {
            for (int i = 0; i < siteAtoms.length; i++) {
                if ((s >> i & 1) != 0) {
                    // log10 of the weight relative to the all-neutral species. For an acid with
                    // pKa 4 at pH 7 this adds 3, a weight 1000 times the neutral one.
                    logw[s] += siteKind[i] == IntrinsicIonization.ACID ? pH - sitepKa[i] : sitepKa[i] - pH;
                }
            }
            max = Math.max(max, logw[s]);
        }
        double sum = 0;
        double[] w = new double[count];
        for (int s = 0; s < count; s++) {
            // Subtracting the maximum makes the largest weight exactly 1, so pow cannot overflow
            // with many sites or extreme pH, and the sum is at least 1.
            w[s] = Math.pow(10, logw[s] - max);
            sum += w[s];
        }
        for (int s = 0; s < count; s++) {
            w[s] /= sum;
        }
        return w;
    }

    /** The index of the most abundant microspecies at the pH. */
    public int getMajor(double pH) {
        double[] d = getDistribution(pH);
        int best = 0;
        for (int s = 1; s < d.length; s++) {
            // A strict comparison, so ties go to the lower index.
            if (d[s] > d[best]) {
                best = s;
            }
        }
        return best;
    }

    /** Microspecies s as a molecule: a copy of the neutral form with its sites ionized. */
    public Molecule getMicrospecies(int s) {
        Molecule m = neutral.cloneMolecule();
        // The atom objects are fetched before any hydrogen is removed, so siteAtoms still address
        // the right atoms after the removals shift indices.
        MolAtom[] atoms = m.getAtomArray();
        for (int i = 0; i < siteAtoms.length; i++) {
            if ((s >> i & 1) == 0) {
                continue;
            }
            MolAtom a = atoms[siteAtoms[i]];
            if (siteKind[i] == IntrinsicIonization.ACID) {
                // With implicit hydrogens, the valence check drops one after the charge change;
                // otherwise one explicit hydrogen is removed here.
                if (a.getImplicitHcount() == 0) {
                    removeExplicitHydrogen(m, a);
                }
                a.setCharge(a.getCharge() - 1);
            } else {
                // The proton of a base comes from the valence check adding an implicit hydrogen.
                a.setCharge(a.getCharge() + 1);
            }
        }
        m.valenceCheck();
        return m;
    }
}
