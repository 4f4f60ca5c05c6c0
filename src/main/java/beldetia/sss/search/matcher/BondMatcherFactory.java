package beldetia.sss.search.matcher;

/**
 * Creates the bond matcher of one query and one target.
 */
public interface BondMatcherFactory {
    /**
     * Called for each query and target pair; the matcher it returns may keep state for that
     * search.
     */
    BondMatcher create(StructureCarrier query, StructureCarrier target);
}
