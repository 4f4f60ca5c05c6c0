/*
 * Maps the option strings T, C and A to the integers 0, 1 and 2.
 */
package beldetia.sss.search.options.converter;

public class AbsoluteStereoOptionConverter extends MappingConverter<Integer> {

    @Override
    protected void establishMapping() {
        map("T", 0);
        map("C", 1);
        map("A", 2);
    }
}
