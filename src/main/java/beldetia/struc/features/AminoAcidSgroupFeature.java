package beldetia.struc.features;

/**
 * Features of amino acid S-groups: the names shown for them.
 */
public enum AminoAcidSgroupFeature {
    /**
     * Set only for a non-null, non-empty one-letter name.
     */
    ONE_LETTER_NAME,
    THREE_LETTER_NAME
}
