package com.beldetia.search.sss;

import com.beldetia.search.CustomMatcherFactory;

/**
 * Options of the plain {@link SubstructureSearch}. Immutable; made with a {@link Builder}.
 * Defaults: charges, isotopes and query properties are matched, query atoms and bonds are
 * matched as query features (not exactly), implicit hydrogens are not checked, stereo is
 * ignored, and every hit is reported (not only one per atom set).
 */
public final class SssSearchOptions {

    /**
     * Charge, isotope and query property matching default to on here, unlike in the MCS options.
     */
    private final boolean chargeMatching;
    private final boolean isotopeMatching;
    private final boolean queryPropertyMatching;
    private final boolean implicitHMatchingEnabled;
    private final boolean exactQueryAtomMatching;
    private final boolean exactQueryBondMatching;
    private final boolean orderSensitive;
    private final boolean stereoMatching;
    /**
     * Null unless it has been set; null is the default.
     */
    private final CustomMatcherFactory customMatching;

    private SssSearchOptions(Builder b) {
        chargeMatching = b.chargeMatching;
        isotopeMatching = b.isotopeMatching;
        queryPropertyMatching = b.queryPropertyMatching;
        implicitHMatchingEnabled = b.implicitHMatchingEnabled;
        exactQueryAtomMatching = b.exactQueryAtomMatching;
        exactQueryBondMatching = b.exactQueryBondMatching;
        orderSensitive = b.orderSensitive;
        stereoMatching = b.stereoMatching;
        customMatching = b.customMatching;
    }

    /** The default options. */
    public SssSearchOptions() {
        // Gives the same values as new Builder().build().
        this(new Builder());
    }

    public boolean isChargeMatching() {
        return chargeMatching;
    }

    public boolean isIsotopeMatching() {
        return isotopeMatching;
    }

    public boolean isQueryPropertyMatching() {
        return queryPropertyMatching;
    }

    public boolean isImplicitHMatchingEnabled() {
        return implicitHMatchingEnabled;
    }

    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    public boolean isExactQueryBondMatching() {
        return exactQueryBondMatching;
    }

    /** If true, hits that map the query onto the same target atoms in another order count separately. */
    public boolean isOrderSensitive() {
        return orderSensitive;
    }

    public boolean isStereoMatching() {
        return stereoMatching;
    }

    public CustomMatcherFactory getCustomMatching() {
        return customMatching;
    }

    /** Builds {@link SssSearchOptions}. */
    public static final class Builder {
        private boolean chargeMatching = true;
        private boolean isotopeMatching = true;
        private boolean queryPropertyMatching = true;
        private boolean implicitHMatchingEnabled;
        private boolean exactQueryAtomMatching;
        private boolean exactQueryBondMatching;
        /**
         * Defaults to true, while the MCS option with the same name defaults to false.
         */
        private boolean orderSensitive = true;
        private boolean stereoMatching;
        private CustomMatcherFactory customMatching;

        public Builder() {
        }

        /** A builder starting from the given options. */
        public Builder(SssSearchOptions o) {
            chargeMatching = o.chargeMatching;
            isotopeMatching = o.isotopeMatching;
            queryPropertyMatching = o.queryPropertyMatching;
            implicitHMatchingEnabled = o.implicitHMatchingEnabled;
            exactQueryAtomMatching = o.exactQueryAtomMatching;
            exactQueryBondMatching = o.exactQueryBondMatching;
            orderSensitive = o.orderSensitive;
            stereoMatching = o.stereoMatching;
            // The factory reference is shared between both options objects, not copied.
            customMatching = o.customMatching;
        }

        public Builder chargeMatching(boolean b) {
            chargeMatching = b;
            return this;
        }

        public Builder isotopeMatching(boolean b) {
            isotopeMatching = b;
            return this;
        }

        public Builder queryPropertyMatching(boolean b) {
            queryPropertyMatching = b;
            return this;
        }

        public Builder implicitHMatchingEnabled(boolean b) {
            implicitHMatchingEnabled = b;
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

        public Builder orderSensitive(boolean b) {
            orderSensitive = b;
            return this;
        }

        public Builder stereoMatching(boolean b) {
            stereoMatching = b;
            return this;
        }

        public Builder customMatching(CustomMatcherFactory factory) {
            customMatching = factory;
            return this;
        }

        /**
         * The builder can be used again afterwards; the options object already built keeps its own
         * values.
         */
        public SssSearchOptions build() {
            return new SssSearchOptions(this);
        }
    }
}
