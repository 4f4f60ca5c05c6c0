package beldetia.sss.search.options.discovery;

import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.annotations.Options;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the {@link Option} and {@link Options} annotated fields of a class and its
 * superclasses, superclass fields first.
 */
public final class SearchOptionDescriptionCollector {

    private SearchOptionDescriptionCollector() {
    }

    public static List<SearchOptionDescription> getOptionDescriptions(Class<?> cls) {
        List<SearchOptionDescription> result = new ArrayList<>();
        // Stops at Object, or at null for types without a superclass.
        if (cls == null || cls == Object.class) {
            return result;
        }
        // Superclass options are listed before those of the subclass.
        result.addAll(getOptionDescriptions(cls.getSuperclass()));
        // Java does not specify the order of getDeclaredFields.
        for (Field f : cls.getDeclaredFields()) {
            Option single = f.getAnnotation(Option.class);
            Options multi = f.getAnnotation(Options.class);
            if (single == null && multi == null) {
                continue;
            }
            // Lets private option fields be read and set through reflection.
            f.setAccessible(true);
            // A field with both annotations gets the Option description first, then one for each
            // Options entry.
            if (single != null) {
                result.add(new SearchOptionDescription(single, f));
            }
            if (multi != null) {
                for (Option o : multi.value()) {
                    result.add(new SearchOptionDescription(o, f));
                }
            }
        }
        return result;
    }
}
