package beldetia.sss.search.options.converter;

/**
 * The hit index type: "o" original target indexes (0), "s" supergraph indexes (1).
 */
public class HitIndexTypeOptionConverter extends MappingConverter<Integer> {
    @Override
    protected void establishMapping() {
        // Each value has a single text, so these are also the written forms.
        map("o", 0);
        map("s", 1);
    }
}
