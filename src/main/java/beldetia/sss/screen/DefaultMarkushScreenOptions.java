package beldetia.sss.screen;

import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.HomologyTranslationOption;

/**
 * Holds the subset of search options that configure Markush screening.
 */
public class DefaultMarkushScreenOptions implements MarkushScreenOptions, Cloneable {

    protected final MarkushScreenSearchType searchType;
    protected HomologyTranslationOption broadTranslation;
    protected HomologyTranslationOption narrowTranslation;
    protected boolean completeHG;

    /**
     * Creates a new MarkushScreenOptions instance based on the search
     * options used for structure search.
     *
     * @param searchOptions the search options to set from
     * @throws IllegalArgumentException
     */
    public DefaultMarkushScreenOptions(SearchOptions searchOptions) throws IllegalArgumentException {
        // Throws IllegalArgumentException if the search type has no MarkushScreenSearchType value.
        searchType = MarkushScreenSearchType.getValue(searchOptions.getSearchType());
        broadTranslation = searchOptions.getHomologyBroadTranslation();
        narrowTranslation = searchOptions.getHomologyNarrowTranslation();
        completeHG = searchOptions.getCompleteHG();
    }

    public DefaultMarkushScreenOptions(MarkushScreenOptions other) {
        // Copies only the four stored values; the two option objects are shared with the other
        // instance, not copied.
        this.searchType = other.getSearchType();
        this.broadTranslation = other.getHomologyBroadTranslation();
        this.narrowTranslation = other.getHomologyNarrowTranslation();
        this.completeHG = other.isCompleteHG();
    }

    /**
     * Creates a new MarkushScreenOptions instance based on a subset of
     * SearchOptions that are required to configure MarkushScreeners. In this
     * mode, default values will be used for the other Markush-related
     * parameters.
     *
     * @param searchType the search type to use
     */
    public DefaultMarkushScreenOptions(MarkushScreenSearchType searchType) throws IllegalArgumentException {
        // Any option not passed in takes the default value from a fresh SearchOptions of that
        // search type.
        this(new SearchOptions(searchType.getSearchTypeConstant()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final MarkushScreenSearchType getSearchType() {
        return searchType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final HomologyTranslationOption getHomologyBroadTranslation() {
        return broadTranslation;
    }

    /**
     * Sets Broad translation option
     *
     * @param opt
     */
    public void setHomologyBroadTranslation(HomologyTranslationOption opt) {
        // searchType is final and fixed at construction; only the homology and completeHG settings
        // can change afterwards.
        broadTranslation = opt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final HomologyTranslationOption getHomologyNarrowTranslation() {
        return narrowTranslation;
    }

    /**
     * Sets Narrow translation option
     *
     * @param opt
     */
    public void setHomologyNarrowTranslation(HomologyTranslationOption opt) {
        narrowTranslation = opt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isCompleteHG() {
        return completeHG;
    }

    /**
     * Sets completeHG value for the HomologyGroup options.
     *
     * @param opt boolean value for completeHG.
     */
    public void setCompleteHG(boolean opt) {
        completeHG = opt;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Screen Options:\n")
                .append("  searchType = ").append(this.searchType).append("\n")
                .append("  broadTranslation = ").append(this.broadTranslation).append("\n")
                .append("  narrowTranslation = ").append(this.narrowTranslation).append("\n")
                .append("  completeHG = ").append(this.completeHG)
                .toString();
    }

}
