package beldetia.common.util;

/**
 * A three-valued truth value: true, false, or unknown (may be either).
 */
public enum TernaryBoolean {
    TRUE, FALSE, UNKNOWN;

    /** @return true unless the value is known to be false */
    public boolean canBeTrue() {
        // UNKNOWN counts as possibly true.
        return this != FALSE;
    }

}
