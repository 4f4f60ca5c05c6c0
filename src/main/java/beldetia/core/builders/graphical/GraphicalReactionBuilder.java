package beldetia.core.builders.graphical;

import beldetia.core.builders.ReactionBuilder;

/**
 * A reaction builder that also draws the reaction arrow.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface GraphicalReactionBuilder<A, B> extends ReactionBuilder<A, B> {

    /**
     * Creates the builder of a drawn object of the reaction; a reaction arrow (an object given a
     * reaction arrow type) also sets the reaction type.
     */
    GraphicalObjectBuilder createGraphicalBuilder();
}
