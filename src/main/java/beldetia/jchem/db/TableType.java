package beldetia.jchem.db;

/**
 * Kinds of structure tables, with their legacy integer codes (the TABLE_TYPE_* constants of
 * {@link TableTypeConstants}) and default chemical hashed fingerprint settings.
 */
public enum TableType {
    /**
     * fromLegacyCode matches these codes, so they must stay unique and unchanged. 16 ints give a
     * 512-bit fingerprint.
     */
    MOLECULES(0, "Molecules", "Table of molecules", 16, 7, 2),
    /**
     * Reactions default to shorter patterns (5) with more bits set per pattern (3).
     */
    REACTIONS(1, "Reactions", "Table of reactions", 16, 5, 3),
    ANY_STRUCTURES(2, "Any structures", "Table of any structures: molecules and reactions", 16, 7, 2),
    MARKUSH_LIBRARIES(3, "Markush libraries", "Table of Markush structures (generic libraries)", 16, 7, 2),
    QUERY_STRUCTURES(4, "Query structures", "Table of query structures", 16, 7, 2);

    private final int legacyCode;
    private final String name;
    private final String description;
    private final int fpLengthInInts;
    private final int fpPatternLength;
    private final int fpBitsPerPattern;

    TableType(int legacyCode, String name, String description, int fpLengthInInts, int fpPatternLength,
            int fpBitsPerPattern) {
        this.legacyCode = legacyCode;
        this.name = name;
        this.description = description;
        this.fpLengthInInts = fpLengthInInts;
        this.fpPatternLength = fpPatternLength;
        this.fpBitsPerPattern = fpBitsPerPattern;
    }

    /** The type of a legacy code; throws IllegalArgumentException for an unknown code. */
    public static TableType fromLegacyCode(int code) {
        // An unknown code throws rather than returning null.
        for (TableType t : values()) {
            if (t.legacyCode == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown table type code: " + code);
    }

    public int getLegacyCode() {
        return legacyCode;
    }

    /**
     * This is the display text, not the constant's name().
     */
    public String getName() {
        return name;
    }

    /** A one-line explanation shown to users. */
    public String getDescription() {
        return description;
    }

    public int getDefaultFingerprintLengthInInts() {
        return fpLengthInInts;
    }

    public int getDefaultFingerprintPatternLength() {
        return fpPatternLength;
    }

    public int getDefaultFingerprintBitsPerPattern() {
        return fpBitsPerPattern;
    }
}
