package com.beldetia.search.mcs;

/**
 * Options of the {@link MaxCommonSubstructure} search. Immutable; made with a {@link Builder}.
 * Defaults: atom and bond types are matched; charges, isotopes, radicals and atom maps are not;
 * query atoms and bonds match as query features (not exactly); the result may have several
 * fragments, extra fragments need at least one bond; rings are ignored; hits on the same atom
 * sets in another order are reported once; rings of more than 8 atoms count as chains.
 */
public final class McsSearchOptions {

    private final boolean atomTypeMatching;
    private final boolean bondTypeMatching;
    private final boolean chargeMatching;
    private final boolean isotopeMatching;
    private final boolean radicalMatching;
    private final boolean atomMapMatching;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;
    private final boolean connectedMode;
    private final boolean orderSensitive;
    /**
     * At least 1, as the builder checks.
     */
    private final int minFragmentSize;
    /**
     * Always one of the three RingHandlingMode constants, as the builder checks.
     */
    private final int ringHandlingMode;
    /**
     * At least 3 (atoms); rings larger than this count as chains.
     */
    private final int maxConsideredRingSize;

    /**
     * Copies every field, so later changes to the builder do not reach options already built.
     */
    private McsSearchOptions(Builder b) {
        atomTypeMatching = b.atomTypeMatching;
        bondTypeMatching = b.bondTypeMatching;
        chargeMatching = b.chargeMatching;
        isotopeMatching = b.isotopeMatching;
        radicalMatching = b.radicalMatching;
        atomMapMatching = b.atomMapMatching;
        exactQueryAtomMatching = b.exactQueryAtomMatching;
        exactQueryBondMatching = b.exactQueryBondMatching;
        connectedMode = b.connectedMode;
        orderSensitive = b.orderSensitive;
        minFragmentSize = b.minFragmentSize;
        ringHandlingMode = b.ringHandlingMode;
        maxConsideredRingSize = b.maxConsideredRingSize;
    }

    /** If true, matched atoms have the same element (query atoms as their queries allow). */
    public boolean isAtomTypeMatching() {
        return atomTypeMatching;
    }

    /** If true, matched bonds have the same type (query bonds as their types allow). */
    public boolean isBondTypeMatching() {
        return bondTypeMatching;
    }

    /**
     * Charges are not matched by default.
     */
    public boolean isChargeMatching() {
        return chargeMatching;
    }

    public boolean isIsotopeMatching() {
        return isotopeMatching;
    }

    public boolean isRadicalMatching() {
        return radicalMatching;
    }

    /** If true, matched atoms carry the same atom map number (0 matching only 0). */
    public boolean isAtomMapMatching() {
        return atomMapMatching;
    }

    /** If true, query atoms match only the same query atoms (same list, same query string). */
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /** If true, query bonds match only bonds of the same query type. */
    public boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /** If true, the result is one connected fragment. */
    public boolean isConnectedMode() {
        return connectedMode;
    }

    /** If false, results mapping the same atom sets onto each other are reported once. */
    public boolean isOrderSensitive() {
        return orderSensitive;
    }

    /** Least number of bonds of a fragment besides the largest one in a disconnected result. */
    public int getMinFragmentSize() {
        return minFragmentSize;
    }

    /** One of the {@link RingHandlingMode} constants. */
    public int getRingHandlingMode() {
        return ringHandlingMode;
    }

    /** Largest ring (in atoms) that counts as a ring for the ring handling. */
    public int getMaxConsideredRingSize() {
        return maxConsideredRingSize;
    }

    /** Builds {@link McsSearchOptions}; every setter returns the builder. */
    public static final class Builder {
        /**
         * These initial values are the defaults listed on the class; a changed value here changes
         * that documented behaviour.
         */
        private boolean atomTypeMatching = true;
        private boolean bondTypeMatching = true;
        private boolean chargeMatching;
        private boolean isotopeMatching;
        private boolean radicalMatching;
        private boolean atomMapMatching;
        private boolean exactQueryAtomMatching;
        private boolean exactQueryBondMatching;
        private boolean connectedMode;
        private boolean orderSensitive;
        /**
         * A value of 1 means any extra fragment with one bond is allowed.
         */
        private int minFragmentSize = 1;
        private int ringHandlingMode = RingHandlingMode.IGNORE;
        private int maxConsideredRingSize = 8;

        /** A builder with the default options. */
        public Builder() {
        }

        /** A builder starting from the given options. */
        public Builder(McsSearchOptions o) {
            // Reads the private fields of the options directly; a new option must be added here,
            // in the options constructor and in the fields.
            atomTypeMatching = o.atomTypeMatching;
            bondTypeMatching = o.bondTypeMatching;
            chargeMatching = o.chargeMatching;
            isotopeMatching = o.isotopeMatching;
            radicalMatching = o.radicalMatching;
            atomMapMatching = o.atomMapMatching;
            exactQueryAtomMatching = o.exactQueryAtomMatching;
            exactQueryBondMatching = o.exactQueryBondMatching;
            connectedMode = o.connectedMode;
            orderSensitive = o.orderSensitive;
            minFragmentSize = o.minFragmentSize;
            ringHandlingMode = o.ringHandlingMode;
            maxConsideredRingSize = o.maxConsideredRingSize;
        }

        public Builder atomTypeMatching(boolean b) {
            atomTypeMatching = b;
            return this;
        }

        public Builder bondTypeMatching(boolean b) {
            bondTypeMatching = b;
            return this;
        }

        public Builder chargeMatching(boolean b) {
            chargeMatching = b;
            return this;
        }

        public Builder isotopeMatching(boolean b) {
            isotopeMatching = b;
            return this;
        }

        public Builder radicalMatching(boolean b) {
            radicalMatching = b;
            return this;
        }

        public Builder atomMapMatching(boolean b) {
            atomMapMatching = b;
            return this;
        }

        public Builder exactQueryAtomMatching(boolean b) {
            exactQueryAtomMatching = b;
            return this;
        }

        public Builder exactQueryBondMatching(boolean b) {
            exactQueryBondMatching = b;
            return this;
        }

        public Builder connectedMode(boolean b) {
            connectedMode = b;
            return this;
        }

        public Builder orderSensitive(boolean b) {
            orderSensitive = b;
            return this;
        }

        /**
         * Sets the least bond count of the extra fragments.
         * @throws IllegalArgumentException if the size is less than 1
         */
        public Builder minFragmentSize(int size) {
            // Zero or negative sizes are rejected here, so build() never sees them.
            if (size < 1) {
                throw new IllegalArgumentException("Minimum fragment size must be at least 1: " + size);
            }
            minFragmentSize = size;
            return this;
        }

        /**
         * Sets the ring handling.
         * @param mode one of the {@link RingHandlingMode} constants
         * @throws IllegalArgumentException for another value
         */
        public Builder ringHandlingMode(int mode) {
            // Modes are plain ints, so any int compiles; only the three constants pass this check.
            if (mode != RingHandlingMode.IGNORE && mode != RingHandlingMode.MATCH_RING_BONDS
                    && mode != RingHandlingMode.KEEP_RINGS) {
                throw new IllegalArgumentException("Invalid ring handling mode: " + mode);
            }
            ringHandlingMode = mode;
            return this;
        }

        /**
         * Sets the largest ring (in atoms) that counts as a ring.
         * @throws IllegalArgumentException if the size is less than 3
         */
        public Builder maxConsideredRingSize(int size) {
            // No ring has fewer than 3 atoms, so smaller values are rejected.
            if (size < 3) {
                throw new IllegalArgumentException("Maximum ring size must be at least 3: " + size);
            }
            maxConsideredRingSize = size;
            return this;
        }

        /**
         * Values are checked by the setters, so nothing is checked again here.
         */
        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }
}
