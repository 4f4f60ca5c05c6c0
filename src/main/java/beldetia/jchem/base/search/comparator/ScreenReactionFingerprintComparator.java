package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.db.model.Fingerprint;

/**
 * Fingerprint screen of a reaction table, whose fingerprint is the chemical hashed fingerprint
 * ({@code cfpColumnCount} ints, the part that may lack ring bits) followed by the structural
 * (reaction) fingerprint, {@code fpColumnCount} ints in all. The bit tests are those of
 * {@link ScreenFingerprintComparator}.
 */
public class ScreenReactionFingerprintComparator implements ScreenComparator<FingerprintWithRingInfoDescriptor> {

    private final ScreenFingerprintComparator bits;
    private final int[] queryFp;
    private final int[] queryFpNoRings;
    private final int fpColumnCount;
    private final int cfpColumnCount;

    public ScreenReactionFingerprintComparator(int[] queryFp, int[] queryFpNoRings, boolean superstructure,
            boolean fullSearch, int fpColumnCount, int cfpColumnCount) {
        this.bits = new ScreenFingerprintComparator(queryFp, queryFpNoRings, superstructure, fullSearch);
        this.queryFp = queryFp;
        // Same fallback as in ScreenFingerprintComparator: no ring-free fingerprint means the full
        // one is used.
        this.queryFpNoRings = queryFpNoRings != null ? queryFpNoRings : queryFp;
        this.fpColumnCount = fpColumnCount;
        this.cfpColumnCount = cfpColumnCount;
    }

    @Override
    public boolean check(FingerprintWithRingInfoDescriptor target) {
        Fingerprint fp = target.getFingerprint();
        if (fp == null || queryFp == null) {
            return true;
        }
        int[] q = queryFp;
        if (target.isNoRingInfoInFp()) {
            // The clone keeps queryFp unchanged for later targets. Only the first cfpColumnCount
            // ints, the chemical part, are replaced by ring-free ones, and the reaction part
            // stays.
            q = queryFp.clone();
            System.arraycopy(queryFpNoRings, 0, q, 0, Math.min(cfpColumnCount, Math.min(q.length, queryFpNoRings.length)));
        }
        // Exactly fpColumnCount ints are compared, with missing ones taken as 0. For example, with
        // cfp 16 and fp 24, ints 0–15 may be ring-free and 16–23 are as stored.
        return bits.check(q, fp.asArray(), fpColumnCount);
    }
}
