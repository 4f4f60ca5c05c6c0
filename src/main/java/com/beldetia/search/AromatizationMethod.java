package com.beldetia.search;

/**
 * The aromatization methods a search may apply to its query and target; the code is the
 * method argument of {@code MoleculeGraph.aromatize(int)} (0 means none).
 */
public enum AromatizationMethod {
    NONE(0),
    GENERAL(1),
    BASIC(2);

    private final int code;

    AromatizationMethod(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The method of a code, NONE for an unknown code. */
    public static AromatizationMethod valueOf(int code) {
        // Any code not listed, including negative ones, falls through to NONE rather than failing.
        for (AromatizationMethod m : values()) {
            if (m.code == code) {
                return m;
            }
        }
        return NONE;
    }
}
