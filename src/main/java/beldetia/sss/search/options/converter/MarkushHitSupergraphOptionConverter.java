package beldetia.sss.search.options.converter;

/**
 * The deprecated boolean form of the hit index type: "y" means supergraph indexes (1).
 */
public class MarkushHitSupergraphOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        // "n" and "y" come first, so they are the written forms; "false" and "true" are only
        // parsed.
        map("n", 0);
        map("y", 1);
        map("false", 0);
        map("true", 1);
    }
}
