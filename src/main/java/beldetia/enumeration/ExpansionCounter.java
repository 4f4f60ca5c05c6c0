package beldetia.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the R-group expansions of a Markush structure without enumerating them: an R-atom
 * contributes the sum over the members of its R-group of the members' own expansion counts,
 * and the counts of independent R-atoms multiply, as do the element counts of list atoms, the
 * position counts of position variation bonds and the repetition ranges of link nodes and
 * repeating units. An R-group defined through itself (directly
 * or through other R-groups) cannot be expanded.
 */
public class ExpansionCounter {

    /** Thrown when the count does not fit into a long. */
    public static class ArithmeticOverflowException extends Exception {
        private static final long serialVersionUID = 1L;

        public ArithmeticOverflowException() {
            super();
        }

        public ArithmeticOverflowException(String message) {
            super(message);
        }

        public ArithmeticOverflowException(String message, Throwable cause) {
            super(message, cause);
        }

        public ArithmeticOverflowException(Throwable cause) {
            super(cause);
        }
    }

    private Molecule mol;
    private boolean enumerateHomology = true;
    private boolean selectedOnly;
    private String licenseEnvironment = "";

    public ExpansionCounter() {
    }

    public ExpansionCounter(RgMolecule mol) {
        this.mol = mol;
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
        selectedOnly = false;
    }

    /** Counts only the expansions of the selected atoms' R-atoms and features (all when null). */
    public void setMolecule(Molecule mol, int[] selectedAtoms) {
        // This is set before the null test, so passing a null selection also turns off
        // selected-only counting.
        selectedOnly = selectedAtoms != null;
        if (selectedAtoms == null) {
            this.mol = mol;
            return;
        }
        // The selection is applied to a clone, not to the given molecule.
        Molecule m = mol.clone();
        SelectionUtil.select(m, selectedAtoms);
        this.mol = m;
    }

    /** Whether homology groups count as expandable (they have no finite count and are kept as 1). */
    public void setEnumerateHomology(boolean b) {
        enumerateHomology = b;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin", licenseEnvironment);
    }

    /** Counts are exact: never approximate. (Declared as callers catch the expansion failure.) */
    public boolean isApproximateCount() throws ExpansionException {
        return false;
    }

    public long countExpansions() throws ExpansionException, ArithmeticOverflowException {
        BigInteger n = countExpansionsLarge();
        // A count of 2^63 or more has a bit length of at least 64 and cannot be held in a long.
        // Counts are never negative, so 63 bits are enough for every value that fits.
        if (n.bitLength() > 63) {
            throw new ArithmeticOverflowException("More than 2^63 expansions");
        }
        return n.longValue();
    }

    public BigInteger countExpansionsLarge() throws ExpansionException {
        // A molecule without R-group definitions counts only its own features.
        if (!(mol instanceof RgMolecule)) {
            return FeatureEnumerator.countVariants(mol, selectedOnly);
        }
        RgMolecule rg = (RgMolecule) mol;
        // The path and the cache are new on every call, so no result from an earlier call is
        // reused.
        return count(rg, rg.getRoot(), new HashSet<>(), new HashMap<>());
    }

    /** The number of decimal digits of the count. */
    public int countExpansionsMagnitude() throws ExpansionException {
        // The count is never negative, so the string has no sign. For example, 1000 gives 4.
        return countExpansionsLarge().toString().length();
    }

    private BigInteger count(RgMolecule rg, Molecule part, Set<Integer> path, Map<Integer, BigInteger> cache) throws ExpansionException {
        // The part's own features multiply with each R-atom's group count. For example, a list
        // atom of 3 elements and an R-atom whose group has 2 plain members give 3 × 2 = 6.
        BigInteger n = FeatureEnumerator.countVariants(part, selectedOnly);
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom a = part.getAtom(i);
            if (a.getAtno() != MolAtom.RGROUP || (selectedOnly && !a.isSelected())) {
                continue;
            }
            int gi = rg.findRgroupIndex(a.getRgroup());
            // An R-atom without a definition, or with an empty one, adds a factor of 1 rather than
            // 0.
            if (gi < 0 || rg.getRgroupMemberCount(gi) == 0) {
                continue;
            }
            n = n.multiply(countGroup(rg, gi, path, cache));
        }
        return n;
    }

    private BigInteger countGroup(RgMolecule rg, int gi, Set<Integer> path, Map<Integer, BigInteger> cache) throws ExpansionException {
        int id = rg.getRgroupId(gi);
        BigInteger cached = cache.get(id);
        // The cache is checked before the path. A group that is already counted and is reached
        // again from another branch is shared, not cyclic.
        if (cached != null) {
            return cached;
        }
        // The path holds the ids still being counted on the current recursion. Meeting one of them
        // again means the group reaches itself.
        if (!path.add(id)) {
            throw new ExpansionException("R-group R" + id + " is defined through itself.");
        }
        BigInteger sum = BigInteger.ZERO;
        for (int j = 0; j < rg.getRgroupMemberCount(gi); j++) {
            sum = sum.add(count(rg, rg.getRgroupMember(gi, j), path, cache));
        }
        // The id leaves the path only after all members are counted. A later branch using the same
        // group then finds it in the cache instead of reporting a cycle.
        path.remove(id);
        cache.put(id, sum);
        return sum;
    }

    /**
     * Checks that the Markush structure can be expanded.
     *
     * @throws ExpansionException if an R-group is defined through itself
     */
    public static void checkMarkushStructure(Molecule mol) throws ExpansionException {
        ExpansionCounter c = new ExpansionCounter();
        c.setMolecule(mol);
        // The count is made only for its cycle exception; its result is discarded.
        c.countExpansionsLarge();
        ExpansionHelper.checkPositionVariation(mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol);
    }
}
