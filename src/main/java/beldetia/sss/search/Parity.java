package beldetia.sss.search;

/**
 * The tetrahedral parity of an atom as the stereo matching sees it.
 */
public enum Parity {
    /** Odd parity (by the order of the ligands). */
    ODD,
    /** Even parity. */
    EVEN,
    /** Not a stereo centre. */
    NONE,
    /** A stereo centre whose configuration is not given. */
    UNSPEC;

    /**
     * The parity of a local parity value (1 odd, 2 even, other values unspecified). An atom that
     * lacks the ligands of a real stereo centre (a nitrogen with three) has none.
     */
    public static Parity fromParityInfo(int localParity, boolean hasSuitableBonds) {
        // Checked before the parity value, so an atom without suitable bonds is NONE even with
        // parity 1 or 2.
        if (!hasSuitableBonds) {
            return NONE;
        }
        switch (localParity) {
            case 1:
                return ODD;
            case 2:
                return EVEN;
            default:
                return UNSPEC;
        }
    }

    /** The parity of the mirror image. */
    public Parity getOpposite() {
        switch (this) {
            case ODD:
                return EVEN;
            case EVEN:
                return ODD;
            default:
                // NONE and UNSPEC have no mirror form and stay as they are.
                return this;
        }
    }

    /** Returns true if the value depends on the numbering of the ligands (odd and even). */
    public boolean isLigandNumberingDependent() {
        // Only these two change with the ligand numbering, so they alone are compared as
        // configurations.
        return this == ODD || this == EVEN;
    }
}
