package beldetia.enumeration;

import beldetia.struc.Molecule;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Gives random structures of a Markush structure: each is built by replacing the R-atoms one
 * after the other by a randomly chosen member of their R-group, then choosing one of the
 * structures of each remaining feature at random. As many are given as
 * {@link #setNumberOfRandomEnumeratesToGenerate} asks (without end if 0); the same structure may
 * come more than once.
 */
final class RandomEnumerator extends MolEnumerator {

    private final RgroupEnumerator rgroups;
    private final FeatureEnumerator features;
    private final Molecule start;
    private final Random random = new Random();
    private int given;

    /**
     * @param rgroups the R-group expansion, or null for a molecule without R-groups
     * @param features the feature expansion, or null if no feature is enumerated
     * @param start the structure to expand (the root of an R-group molecule)
     */
    RandomEnumerator(RgroupEnumerator rgroups, FeatureEnumerator features, Molecule start) {
        this.rgroups = rgroups;
        this.features = features;
        this.start = start;
    }

    @Override
    public boolean hasMoreElements() {
        int n = getNumberOfRandomEnumeratesToGenerate();
        // Any n of 0 or less means no limit, so hasMoreElements then never returns false.
        return n <= 0 || given < n;
    }

    @Override
    public Molecule nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // Each structure starts from a fresh copy, so start is never changed.
        Molecule m = start.clone();
        while (true) {
            // R-atoms are replaced before any feature is expanded, so features brought in by
            // members are expanded as well.
            List<Molecule> next = rgroups == null ? null : rgroups.expandFirst(m);
            if (next == null && features != null) {
                next = features.expand(m);
            }
            // Ends when neither step has anything left to expand, or a step offers no choice.
            if (next == null || next.isEmpty()) {
                break;
            }
            // The choice is uniform at each step only. Whole structures are not equally likely
            // when branches differ in size.
            m = next.get(random.nextInt(next.size()));
        }
        // Counts only the structures given.
        given++;
        return m;
    }
}
