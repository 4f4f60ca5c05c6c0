package beldetia.sss.screen;

import beldetia.sss.search.options.HomologyTranslationOption;

/**
 * The options Markush screening depends on.
 */
public interface MarkushScreenOptions {

    /**
     * Its search type constant selects the screen options. Null options stand for substructure
     * search.
     */
    MarkushScreenSearchType getSearchType();

    HomologyTranslationOption getHomologyBroadTranslation();

    HomologyTranslationOption getHomologyNarrowTranslation();

    boolean isCompleteHG();
}
