package beldetia.core.builders.graphical;

import beldetia.core.builders.SgroupBuilder;

/**
 * An S-group builder that also draws the brackets of the group.
 *
 * @param <A> type identifying the atoms
 * @param <B> type identifying the bonds
 */
public interface GraphicalSgroupBuilder<A, B> extends SgroupBuilder<A, B> {

    /** Creates the builder of the brackets of the group. */
    GraphicalObjectBuilder createSgroupBracketBuilder();
}
