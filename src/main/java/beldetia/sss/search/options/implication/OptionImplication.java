package beldetia.sss.search.options.implication;

import beldetia.sss.search.SearchOptions;

/**
 * Applies the consequences of setting an option to the other options.
 */
public interface OptionImplication {
    /**
     * Runs after the annotated option's value is set, and may change other options.
     */
    void apply(SearchOptions options);
}
