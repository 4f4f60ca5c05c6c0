package beldetia.sss.screen;

/**
 * The two path fingerprints of a structure, without and with ring information, and whether the
 * ring information or the reaction mapping they rest on is incomplete (then only the fingerprint
 * without rings is reliable).
 */
public class CombinedFingerprint {

    private final int[] fingerprint;
    private final int[] fingerprintWithRingInfo;
    private final boolean ringInfoIncomplete;
    private final boolean reactionMappingIncomplete;

    public CombinedFingerprint(int[] fingerprint, int[] fingerprintWithRingInfo, boolean ringInfoIncomplete,
            boolean reactionMappingIncomplete) {
        // The arrays are kept, not copied, so a caller's later changes to them show through the
        // getters.
        this.fingerprint = fingerprint;
        this.fingerprintWithRingInfo = fingerprintWithRingInfo;
        // When either flag is set, screening should rely on getFingerprint() only.
        this.ringInfoIncomplete = ringInfoIncomplete;
        this.reactionMappingIncomplete = reactionMappingIncomplete;
    }

    public int[] getFingerprint() {
        return fingerprint;
    }

    public int[] getFingerprintWithRingInfo() {
        return fingerprintWithRingInfo;
    }

    /** Both fingerprints: index 0 without, index 1 with ring information. */
    public int[][] getBothFingerPrints() {
        // Only the outer array is new. Its rows are the stored arrays themselves.
        return new int[][] {fingerprint, fingerprintWithRingInfo};
    }

    public boolean isRingInfoIncomplete() {
        return ringInfoIncomplete;
    }

    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }
}
