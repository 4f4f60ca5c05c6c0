package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.db.model.Fingerprint;

/**
 * Fingerprint screen of a structure table. A target whose fingerprint was made without ring
 * information is compared with the query's ring-free fingerprint. Substructure search: every bit
 * of the query is set in the target; superstructure search: every bit of the target is set in the
 * query; full search: both.
 */
public class ScreenFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor> {

    private final int[] queryFp;
    private final int[] queryFpNoRings;
    private final boolean superstructure;
    private final boolean fullSearch;

    /**
     * @param queryFp the query's fingerprint
     * @param queryFpNoRings the query's fingerprint without ring bits (null: use queryFp)
     * @param superstructure superstructure search (the target is the smaller one)
     * @param fullSearch full structure search
     */
    public ScreenFingerprintComparator(int[] queryFp, int[] queryFpNoRings, boolean superstructure,
            boolean fullSearch) {
        this.queryFp = queryFp;
        // Without a ring-free fingerprint, targets lacking ring bits are compared with the full
        // query fingerprint.
        this.queryFpNoRings = queryFpNoRings != null ? queryFpNoRings : queryFp;
        this.superstructure = superstructure;
        this.fullSearch = fullSearch;
    }

    @Override
    public boolean check(FingerprintWithRingInfoDescriptor target) {
        Fingerprint fp = target.getFingerprint();
        // Missing data on either side cannot refuse a target.
        if (fp == null || queryFp == null) {
            return true;
        }
        int[] t = fp.asArray();
        int[] q = target.isNoRingInfoInFp() ? queryFpNoRings : queryFp;
        // The shorter array is treated as zero-padded up to the longer length.
        return check(q, t, Math.max(q.length, t.length));
    }

    /** Compares the first {@code words} ints of the query and the target fingerprints. */
    boolean check(int[] q, int[] t, int words) {
        // A full search tests both directions, which means the bits must be equal.
        boolean sub = !superstructure || fullSearch;
        boolean sup = superstructure || fullSearch;
        for (int i = 0; i < words; i++) {
            int qi = i < q.length ? q[i] : 0;
            int ti = i < t.length ? t[i] : 0;
            // qi & ~ti are query bits absent from the target. For example, q 0b1010 and t 0b1000
            // leave 0b0010, which fails the substructure test. && binds tighter than ||.
            if (sub && (qi & ~ti) != 0 || sup && (ti & ~qi) != 0) {
                return false;
            }
        }
        return true;
    }
}
