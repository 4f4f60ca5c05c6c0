package beldetia.core.builders;

import beldetia.core.structure.ReactionForBuilder;

/**
 * Builds a reaction: one molecule builder per component, and the reaction arrow type.
 *
 * @param <A> type identifying the atoms of the component builders
 * @param <B> type identifying the bonds of the component builders
 */
public interface ReactionBuilder<A, B> {

    /** The role of a reaction component. */
    enum ComponentType {
        /**
         * An agent is a component on neither side of the reaction, such as a catalyst or solvent.
         */
        REACTANT, AGENT, PRODUCT
    }

    /** The kind of the reaction arrow. */
    enum ReactionType {
        /**
         * The arrow kind only. RETROSYNTHETIC reads from the target back to its precursors.
         */
        DEFAULT, RESONANCE, RETROSYNTHETIC, EQUILIBRIUM
    }

    /**
     * Creates the builder of a new component of the given role; the component is added to the
     * reaction when that builder's {@code construct()} is called.
     */
    MoleculeBuilder<A, B> createComponentBuilder(ComponentType type);

    /** Sets the kind of the reaction arrow. */
    void setReactionType(ReactionType type);

    /** Returns the reaction built from the components constructed so far. */
    ReactionForBuilder construct();
}
