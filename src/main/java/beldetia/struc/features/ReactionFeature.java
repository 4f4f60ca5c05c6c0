package beldetia.struc.features;

/**
 * Features of a reaction: agents, name, arrow and grouping of components.
 */
public enum ReactionFeature {
    AGENTS,
    NAME,
    /**
     * Set only for the RxnMolecule.REGULAR_SINGLE arrow type.
     */
    ARROW_SINGLE,
    ARROW_2DCOORDINATES,
    COMPONENT_GROUPING
}
