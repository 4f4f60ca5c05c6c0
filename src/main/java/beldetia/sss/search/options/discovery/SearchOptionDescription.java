package beldetia.sss.search.options.discovery;

import beldetia.sss.search.options.annotations.Option;

import java.lang.reflect.Field;

/**
 * One option name of a search options class: its annotation and the field it sets.
 */
public class SearchOptionDescription {

    private final Option optionAnnotation;
    private final Field field;

    /**
     * There is one instance per option name, so aliases share the same Field.
     */
    public SearchOptionDescription(Option optionAnnotation, Field field) {
        this.optionAnnotation = optionAnnotation;
        this.field = field;
    }

    public Option getOptionAnnotation() {
        return optionAnnotation;
    }

    public Field getField() {
        return field;
    }
}
