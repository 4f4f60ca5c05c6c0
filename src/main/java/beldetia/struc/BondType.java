package beldetia.struc;

/**
 * Bond types. The ordinal of each constant is the type code kept in the low bits of the bond
 * flags ({@link MolBond#getType()}).
 */
public enum BondType {
    /**
     * The declaration order is the stored type code. Inserting or reordering constants changes
     * what existing flag values decode to.
     */
    ANY,
    SINGLE,
    DOUBLE,
    TRIPLE,
    AROMATIC,
    SINGLE_OR_DOUBLE,
    SINGLE_OR_AROMATIC,
    DOUBLE_OR_AROMATIC,
    CONJUGATED,
    COORDINATE;

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final BondType[] VALUES = values();

    /**
     * Returns the type of the given bond type code; unknown codes give ANY.
     */
    public static BondType forCode(int code) {
        // Negative or too large codes give ANY rather than throwing.
        return (code >= 0 && code < VALUES.length) ? VALUES[code] : ANY;
    }

    /**
     * Returns the bond type of a code given as a number (or a BondType, or a type name).
     */
    public static BondType createBondType(Object code) {
        if (code instanceof BondType) {
            return (BondType) code;
        }
        if (code instanceof Number) {
            return forCode(((Number) code).intValue());
        }
        // Names match after trimming and upper-casing. An unknown name, or null (which becomes
        // "NULL"), makes valueOf throw IllegalArgumentException.
        return valueOf(String.valueOf(code).trim().toUpperCase());
    }

    /**
     * Returns true for types that match more than one plain bond order.
     */
    public boolean isQueryBond() {
        return this == ANY || this == SINGLE_OR_DOUBLE || this == SINGLE_OR_AROMATIC
                || this == DOUBLE_OR_AROMATIC || this == CONJUGATED;
    }

    /**
     * Returns true for single, double and triple bonds.
     */
    public boolean isNonAromaticCovalentBond() {
        return this == SINGLE || this == DOUBLE || this == TRIPLE;
    }
}
