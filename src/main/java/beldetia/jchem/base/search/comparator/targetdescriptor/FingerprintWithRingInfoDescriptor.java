package beldetia.jchem.base.search.comparator.targetdescriptor;

import beldetia.jchem.db.model.Fingerprint;

/**
 * A screening target that offers its fingerprint and tells whether the fingerprint was made
 * without ring information.
 */
public interface FingerprintWithRingInfoDescriptor {

    /**
     * May be null; the fingerprint screens then let the target pass.
     */
    Fingerprint getFingerprint();

    /** True if the target's fingerprint holds no ring bits (compare it with the query's ring-free one). */
    boolean isNoRingInfoInFp();
}
