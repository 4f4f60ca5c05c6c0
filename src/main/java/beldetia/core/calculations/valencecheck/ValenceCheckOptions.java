package beldetia.core.calculations.valencecheck;

/**
 * Immutable options of the valence check of a molecule. Create instances with {@link Builder}.
 */
public final class ValenceCheckOptions {

    /**
     * The default options: aromatic atoms are checked locally, and nitrogen with five bonds
     * (the traditional nitro notation) is reported as a valence error.
     */
    public static final ValenceCheckOptions DEFAULT = new Builder().build();

    private final boolean localAromaticChecking;
    private final boolean traditionalNitrogenAllowed;

    private ValenceCheckOptions(boolean localAromaticChecking, boolean traditionalNitrogenAllowed) {
        this.localAromaticChecking = localAromaticChecking;
        this.traditionalNitrogenAllowed = traditionalNitrogenAllowed;
    }

    /**
     * Tells whether the valence of an aromatic atom is checked from its own bonds only (true), or
     * from the Kekulé structure of its whole aromatic system (false).
     */
    public boolean isLocalAromaticChecking() {
        return localAromaticChecking;
    }

    /** Tells whether five-bonded (traditional, uncharged nitro-style) nitrogen is accepted. */
    public boolean isTraditionalNitrogenAllowed() {
        return traditionalNitrogenAllowed;
    }

    /**
     * Equality rests on the two flags only, so a built instance with default settings equals
     * DEFAULT.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ValenceCheckOptions
                && ((ValenceCheckOptions) o).localAromaticChecking == localAromaticChecking
                && ((ValenceCheckOptions) o).traditionalNitrogenAllowed == traditionalNitrogenAllowed;
    }

    @Override
    public int hashCode() {
        // Each flag takes its own bit, so the four combinations hash to distinct values 0 to 3,
        // e.g. both flags set gives 3.
        return (localAromaticChecking ? 1 : 0) + (traditionalNitrogenAllowed ? 2 : 0);
    }

    /** Builds {@link ValenceCheckOptions}; starts from the default settings. */
    public static final class Builder {

        /**
         * These starting values are what DEFAULT holds; changing them changes DEFAULT as well.
         */
        private boolean localAromaticChecking = true;
        private boolean traditionalNitrogenAllowed = false;

        /** Sets whether aromatic atoms are checked locally. */
        public Builder setLocalAromaticChecking(boolean localAromaticChecking) {
            this.localAromaticChecking = localAromaticChecking;
            return this;
        }

        /** Sets whether five-bonded nitrogen is accepted. */
        public Builder setTraditionalNitrogenAllowed(boolean traditionalNitrogenAllowed) {
            this.traditionalNitrogenAllowed = traditionalNitrogenAllowed;
            return this;
        }

        /** Returns the options set so far. */
        public ValenceCheckOptions build() {
            // Every call makes a new instance, so a builder may be reused and its later changes
            // never reach options already built.
            return new ValenceCheckOptions(localAromaticChecking, traditionalNitrogenAllowed);
        }
    }
}
