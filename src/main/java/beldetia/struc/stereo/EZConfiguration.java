package beldetia.struc.stereo;

/**
 * E/Z configuration of a double bond by the CIP priorities of its substituents. The integer values
 * are those of the cis/trans flags: 64 for E, 128 for Z, both for either.
 */
public enum EZConfiguration {
    /** No E/Z stereo. */
    NONE(0),
    /** The higher priority substituents are on opposite sides. */
    E(64),
    /** The higher priority substituents are on the same side. */
    Z(128),
    /** Unspecified (wavy bond or crossed double bond). */
    E_OR_Z(192);

    /**
     * E_OR_Z holds both flags, 64 + 128 = 192, so a bit test for E or for Z also matches it.
     */
    private final int intValue;

    EZConfiguration(int v) {
        intValue = v;
    }

    /** Returns the integer value: 0, 64 (E), 128 (Z) or 192 (either). */
    public int getIntValue() {
        return intValue;
    }
}
