package beldetia.descriptors;

/**
 * The similarity metrics of binary fingerprints, named as in metric parameter strings (the
 * name's upper case form, e.g. "Tanimoto" or "TVERSKY").
 */
public enum MetricsType {
    /** The default metric, Tanimoto. */
    DEFAULT,
    TANIMOTO,
    /** Tversky with weights 0.5 and 0.5. */
    DICE,
    EUCLIDEAN,
    NORMALIZED_EUCLIDEAN,
    /** Tversky with query weight 1 and target weight 0: how much of the query the target covers. */
    SUBSTRUCTURE,
    /** Tversky with query weight 0 and target weight 1. */
    SUPERSTRUCTURE,
    TVERSKY;

    /** The name as written in parameter strings: "Tanimoto", "Normalized_euclidean" ... */
    public String getSimpleParamString() {
        // NORMALIZED_EUCLIDEAN becomes "Normalized_euclidean". Only the first letter is upper
        // case, and underscores are kept.
        String n = name().toLowerCase();
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
}
