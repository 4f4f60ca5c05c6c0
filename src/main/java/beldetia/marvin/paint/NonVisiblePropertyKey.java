package beldetia.marvin.paint;

/**
 * Keys of the molecule, atom and bond properties that only steer painting and are never shown
 * as properties.
 */
public enum NonVisiblePropertyKey {
    GRAPHICAL_PROPERTY_AROMATIC_RING_BOND,
    GRAPHICAL_PROPERTY_BOND_ALIGNMENT,
    GRAPHICAL_PROPERTY_FORMATTED_LABEL,
    GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL,
    GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL,
    GRAPHICAL_PROPERTY_LABEL_ALIGNMENT,
    GRAPHICAL_PROPERTY_MOLECULE_ID;

    /** @return true if the key names one of these properties */
    public static boolean isNonVisiblePropertyKey(String key) {
        // Exact, case-sensitive comparison with the constant names; null or unknown keys give
        // false.
        for (NonVisiblePropertyKey k : values()) {
            if (k.name().equals(key)) {
                return true;
            }
        }
        return false;
    }
}
