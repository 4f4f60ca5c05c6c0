package beldetia.struc.features;

/**
 * The kind of structure: a plain molecule, a Markush structure (with R-group definitions) or a reaction.
 */
public enum MoleculeType {
    /**
     * The collector adds exactly one of these per structure.
     */
    MOLECULE,
    MARKUSH,
    REACTION
}
