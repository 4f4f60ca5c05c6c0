package beldetia.struc.features;

/**
 * Features shared by S-groups: title, multiplier, and the repeating unit details.
 */
public enum SgroupFeature {
    /**
     * Set only for S-groups outside the classes the collector checks.
     */
    TITLE,
    MULTIPLE_MULTIPLIER,
    SRU_CONNECTIVITY,
    SRU_BOND_CONNECTION,
    SRU_CORRESPONDENCE,
    SRU_CROSSING_BONDS,
    SRU_FLIP
}
