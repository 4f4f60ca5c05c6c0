package beldetia.struc.features;

/**
 * Features of a Markush structure: R-group definitions and R-logic.
 */
public enum RgMoleculeFeature {
    R_GROUP_DEFINITION,
    /**
     * Set when any R-group has non-zero logic or a non-empty range.
     */
    R_LOGIC
}
