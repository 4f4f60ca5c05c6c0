package beldetia.struc.features;

/**
 * Molecule-level features: name, properties and stereo flags.
 */
public enum MoleculeFeature {
    /**
     * Counts only a non-null, non-empty name.
     */
    NAME,
    PROPERTY,
    ABSOLUTE_STEREO,
    HIGHER_ORDER_STEREO
}
