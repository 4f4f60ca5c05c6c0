package com.beldetia.search.mcs;

/**
 * How rings restrict the maximum common substructure search
 * ({@link McsSearchOptions.Builder#ringHandlingMode(int)}). A ring bond is a bond of a ring of
 * at most {@link McsSearchOptions#getMaxConsideredRingSize()} atoms; larger rings count as chains.
 */
public final class RingHandlingMode {

    /** Rings play no part: ring and chain bonds match each other. */
    public static final int IGNORE = 1;

    /** Ring bonds match only ring bonds, and chain bonds only chain bonds. */
    public static final int MATCH_RING_BONDS = 2;

    /**
     * Ring bonds match only ring bonds, and rings are not broken: a matched ring bond must lie
     * in a ring matched whole, in the query and in the target.
     */
    public static final int KEEP_RINGS = 3;

    /**
     * Holds constants only; it is never instantiated.
     */
    private RingHandlingMode() {
    }
}
