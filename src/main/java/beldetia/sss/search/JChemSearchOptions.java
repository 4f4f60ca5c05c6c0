package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.sss.search.options.annotations.Option;
import beldetia.sss.search.options.annotations.Options;
import beldetia.sss.search.options.converter.AbsoluteStereoOptionConverter;
import beldetia.sss.search.options.converter.FloatOptionConverter;
import beldetia.sss.search.options.converter.MarkushScreeningOptionsConverter;
import beldetia.sss.search.options.converter.MatchCountOptionConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * This class is a wrapper to the search options of the JChem Index.
 * The wrapper labels the aliases of the options keys (old and new), takes care of the option values.
 */
public class JChemSearchOptions extends SearchOptions implements Serializable, SearchConstants, Cloneable {

    private static final long serialVersionUID = -6025435983286725061L;

    /**
     * Both names map to this field through the same converter; DBAbsoluteStereo is the deprecated
     * alias.
     */
    @Options({@Option(name = "absoluteStereo", converter = AbsoluteStereoOptionConverter.class),
            @Option(name = "DBAbsoluteStereo", converter = AbsoluteStereoOptionConverter.class, deprecated = true)})
    private int absoluteStereo = 0; /* 0 - ignore, 1 - only hit, 2 - required */

    @Option(name = "filterQuery")
    private String filterQuery;

    @Options({@Option(name = "simThreshold", converter = FloatOptionConverter.class, deprecated = true),
            @Option(name = "dissimilarityThreshold", converter = FloatOptionConverter.class, deprecated = true)})
    private float dissimilarityThreshold = 0.3f; /* dissimilarity threshold */

    @Option(name = "dissimilarityThresholdExcluded")
    private boolean dissimilarityThresholdExcluded;

    /**
     * maxHitCount is the deprecated alias of maxResults. The default 0 means all results are
     * returned.
     */
    @Options({@Option(name = "maxHitCount", deprecated = true), @Option(name = "maxResults")})
    private int maxResultCount;

    @Option(name = "returnNonHits")
    private boolean returnsNonHits = false;

    /* optional dissimilarity metric and init parameters */
    @Option(name = "dissimilarityMetric")
    private String dissimilarityMetric = null;

    /** Dissimilarity metric parameters */
    @Option(name = "dissimilarityMetricParameters")
    private String dissimilarityMetricParameters = null;

    /* descriptor engine configuration script - for descriptors and fingerprints */
    @Option(name = "descriptorConfig")
    private String descriptorConfig = null;

    /* descriptor name, similarity cutoff is written as descriptorConfig:descriptorName[:cutoff] */
    @Option(name = "descriptorName")
    private String descriptorName = null;

    @Option(name = "formulaSearchType")
    private int formulaSearchType;

    @Option(name = "formulaSearchQuery")
    private String formulaSearchQuery = null;

    @Option(name = "matchCountOptions", converter = MatchCountOptionConverter.class)
    private MatchCountOptions matchCountOptions;

    @Option(name = "optimizeQueries")
    private boolean optimizeQueries = true;

    private boolean cacheRegistrationNeeded = true;

    /**
     * The default of Integer.MAX_VALUE means the total limit never tightens the per-search timeout
     * unless it is set.
     */
    @Option(name = "totalSearchTimeoutLimitMilliseconds")
    private int totalSearchTimeoutLimitMilliseconds = Integer.MAX_VALUE;

    /**
     * During Markush search, if convention is needed to be switched off, or one of the Markush screening shouldn't be
     * executed, it can be configured by this option
     */
    @Option(name = "markushScreening", converter = MarkushScreeningOptionsConverter.class)
    private Set<MarkushScreeningType> markushScreeningOptions = EnumSet.allOf(MarkushScreeningType.class);

    /** a global switch to control if any error should be handled in a runtime instead of letting to pop up in the users' face */
    @Option(name = "haltOnError")
    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;


    public JChemSearchOptions(final int searchType) {
        super(searchType);
    }

    private void enableAllMarkushScreeningTypes() {
        Collections.addAll(markushScreeningOptions, MarkushScreeningType.values());
    }

    private void disableAllMarkushScreeningTypes() {
        markushScreeningOptions.clear();
    }

    /**
     * Sets absoluteStereo option for JChemSearch.
     * See {@link SearchConstants#ABS_NONE}, {@link SearchConstants#ABS_HIT} and {@link SearchConstants#ABS_REQUIRED}.
     * 
     * @param absoluteStereo absoluteStereo
     */
    public void setAbsoluteStereo(final int absoluteStereo) {
        // Setters in this class call setDirty only on an actual change, so setting the current
        // value again leaves the dirty state as it was.
        if (absoluteStereo != this.absoluteStereo) {
            this.absoluteStereo = absoluteStereo;
            setDirty(true);
        }
    }

    public int getAbsoluteStereo() {
        return absoluteStereo;
    }

    /**
     * Sets the formula search type (query type) for jchemsearch.
     * 
     * @param formulaSearchType formulaSearchType
     */
    public void setFormulaSearchType(final int formulaSearchType) {
        if (this.formulaSearchType != formulaSearchType) {
            this.formulaSearchType = formulaSearchType;
            setDirty(true);
        }
    }

    public int getFormulaSearchType() {
        return formulaSearchType;
    }

    /**
     * Sets the formula search query for jchemsearch.
     * 
     * @param formulaSearchQuery formula search query
     */
    public void setFormulaSearchQuery(final String formulaSearchQuery) {
        // A null on either side always counts as a change, so setDirty is called even when both
        // the old and new values are null. Non-null values compare case-sensitively.
        if (this.formulaSearchQuery == null || formulaSearchQuery == null || !formulaSearchQuery.equals(this.formulaSearchQuery)) {
            this.formulaSearchQuery = formulaSearchQuery;
            setDirty(true);
        }
    }

    public String getFormulaSearchQuery() {
        return formulaSearchQuery;
    }

    /**
     * Gets the filter query
     * 
     * @return the filter query
     */
    public String getFilterQuery() {
        return filterQuery;
    }

    /**
     * Sets the filter query
     * 
     * @param filterQuery the filter query to set
     */
    public void setFilterQuery(final String filterQuery) {
        // Same rule as for the formula query: any null counts as a change, and non-null values
        // compare case-sensitively.
        if (this.filterQuery == null || filterQuery == null || !this.filterQuery.equals(filterQuery)) {
            this.filterQuery = filterQuery;
            setDirty(true);
        }
    }

    /**
     * Sets dissimilarityThreshold option for JChemSearch.
     * 
     * @param dissimilarityThreshold dissimilarityThreshold
     */
    public void setDissimilarityThreshold(final float dissimilarityThreshold) {
        // Exact float comparison: any difference, however small, marks the options dirty.
        if (this.dissimilarityThreshold != dissimilarityThreshold) {
            this.dissimilarityThreshold = dissimilarityThreshold;
            setDirty(true);
        }
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    /**
     * Sets the dissimilarity threshold handling mode.
     *
     * @param thresholdExcluded if true, the threshold is not included
     */
    public void setDissimilarityThresholdExcluded(final boolean thresholdExcluded) {
        if (dissimilarityThresholdExcluded != thresholdExcluded) {
            dissimilarityThresholdExcluded = thresholdExcluded;
            setDirty(true);
        }
    }

    public boolean isDissimilarityThresholdExcluded() {
        return dissimilarityThresholdExcluded;
    }

    /**
     * Gets the maximal number of returning results of the search. 0 means all results.
     * @return result count
     */
    public int getMaxResultCount() {
        return maxResultCount;
    }

    /**
     * Sets the maximal number of returning results of the search. 0 means all results.
     * @param maxResultCount result count
     * @throws IllegalArgumentException if the count is negative
     */
    public void setMaxResultCount(final int maxResultCount) throws IllegalArgumentException {
        // Validation comes first, so a negative count leaves both the stored value and the dirty
        // state untouched. 0 means no limit.
        if (maxResultCount < 0) {
            throw new IllegalArgumentException("The maxResultCount cannot be negative number");
        }
        if (this.maxResultCount != maxResultCount) {
            this.maxResultCount = maxResultCount;
            setDirty(true);
        }
    }

    /**
     * Returns molecules which do not hit the query as well. In this case, the matched atom mapping of the hit molecule
     * is empty, but fpvalue is same as the hit molecules.
     * @param returnsNonHits whether non-hit molecules are returned
     */
    public void setReturnsNonHits(final boolean returnsNonHits) {
        if (returnsNonHits != this.returnsNonHits) {
            this.returnsNonHits = returnsNonHits;
            setDirty(true);
        }
    }

    /**
     * Returns molecules which do not hit the query as well. In this case, the matched atom mapping of the hit molecule
     * is empty, but fpvalue is same as the hit molecules.
     * @return whether non-hit molecules are returned
     */
    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }

    /**
     * Sets dissimilarity metric name which is used to calculate dissimilarity value for molecules
     * that have the same FPvalue during similarity search.
     * @param dissimilarityMetric metric method name
     */
    public void setDissimilarityMetric(final String dissimilarityMetric) {
        // A null argument always marks the options dirty. Non-null names compare ignoring case, so
        // a value differing only in case is not stored and the old spelling stays.
        if (dissimilarityMetric == null || !dissimilarityMetric.equalsIgnoreCase(this.dissimilarityMetric)) {
            this.dissimilarityMetric = dissimilarityMetric;
            setDirty(true);
        }
    }

    /**
     * Gets dissimilarity metric name which is used to calculate dissimilarity value for molecules
     * that have the same FPvalue during similarity search.
     * @return metric method name
     */
    public String getDissimilarityMetric() {
        return dissimilarityMetric;
    }

    /**
     * Sets the parameters required to dissimilarity metric.
     * @param dissimilarityMetricParam non-default parameters
     */
    public void setDissimilarityMetricParameters(final String dissimilarityMetricParam) {
        // Same rule as for the metric name: null always marks the options dirty, and a case-only
        // difference keeps the old value.
        if (dissimilarityMetricParam == null || !dissimilarityMetricParam.equalsIgnoreCase(dissimilarityMetricParameters)) {
            this.dissimilarityMetricParameters = dissimilarityMetricParam;
            setDirty(true);
        }
    }

    /**
     * Returns the parameters required to dissimilarity metric.
     * @return dissimilarity metric parameters
     */
    public String getDissimilarityMetricParameters() {
        return dissimilarityMetricParameters;
    }

    /**
     * Sets the descriptor configuration
     * 
     * @param descriptorConfig descriptor config like a pathname
     */
    public void setDescriptorConfig(final String descriptorConfig) {
        // Compares ignoring case, so a case-only change keeps the old spelling. The argument is
        // dereferenced, so it must not be null.
        if (!descriptorConfig.equalsIgnoreCase(this.descriptorConfig)) {
            this.descriptorConfig = descriptorConfig;
            setDirty(true);
        }
    }

    /**
     * Returns the descriptor configuration
     * 
     * @return descriptor config
     */
    public String getDescriptorConfig() {
        return descriptorConfig;
    }

    /**
     * sets the name of the descriptor defined in the configuration file
     * 
     * @param descriptorName the name of the fingerprint
     */
    public void setDescriptorName(final String descriptorName) {
        // Marks dirty when null replaces a non-null name, or when a non-null name differs ignoring
        // case. Null over null, and a case-only change, keep the stored value.
        if (descriptorName == null && this.descriptorName != null || descriptorName != null && !descriptorName.equalsIgnoreCase(this.descriptorName)) {
            this.descriptorName = descriptorName;
            setDirty(true);
        }
    }

    /**
     * Returns the name of the descriptor defined in the configuration file
     * 
     * @return descriptorName the name of the fingerprint
     */
    public String getDescriptorName() {
        return descriptorName;
    }

    /**
     * Sets the match count options of the JChem Index.
     * 
     * @param matchCountOptions match count options
     */
    public void setMatchCountOptions(final MatchCountOptions matchCountOptions) {
        // Unlike most setters here, this does not call setDirty.
        this.matchCountOptions = matchCountOptions;
    }

    /**
     * Gets the match count options of the JChem Index.
     * 
     * @return match count options
     */
    public MatchCountOptions getMatchCountOptions() {
        return matchCountOptions;
    }

    public boolean isOptimizeQueries() {
        return optimizeQueries;
    }

    public void setOptimizeQueries(final boolean value) {
        if (optimizeQueries != value) {
            optimizeQueries = value;
            setDirty(true);
        }
    }

    public void setCacheRegistrationNeeded(final boolean value) {
        // Does not call setDirty. The field has no @Option annotation, so it is reachable only
        // through these accessors and copyOptions.
        cacheRegistrationNeeded = value;
    }

    public boolean isCacheRegistrationNeeded() {
        return cacheRegistrationNeeded;
    }

    /**
     * Enables / disables all Markush screening types.
     * @param value option on/off
     */
    public void setMarkushScreeningEnabled(final boolean value) {
        if (value) {
            enableAllMarkushScreeningTypes();
        } else {
            disableAllMarkushScreeningTypes();
        }
    }

    public boolean isMarkushScreeningEnabled() {
        // True when at least one screening type is enabled, not only when all of them are.
        return markushScreeningOptions.size() > 0;
    }

    /**
     * Set the specified Markush screening option.
     * @param type the option to be changed
     * @param enabled toggle option on and off
     */
    public void setMarkushScreeningType(final MarkushScreeningType type, final boolean enabled) {
        // Changes the set in place without calling setDirty; setMarkushScreeningEnabled behaves
        // the same way.
        if (enabled) {
            markushScreeningOptions.add(type);
        } else {
            markushScreeningOptions.remove(type);
        }
    }

    /**
     * Set the multiple Markush screening options from a comma separated string option
     * @param types comma separated Markush screening types, null enables all of them
     */
    public void setMarkushScreeningTypes(final String types) {
        // The set is always cleared first, so the string replaces the previous selection. null
        // enables every type and an empty string leaves all disabled. Otherwise only the listed
        // types are enabled, so two comma-separated names give exactly two.
        disableAllMarkushScreeningTypes();
        if (types == null) {
            enableAllMarkushScreeningTypes();
        } else if (!types.equals("")) {
            final String[] parts = types.split(",");
            for (final String typeString : parts) {
                markushScreeningOptions.add(MarkushScreeningType.fromString(typeString));
            }
        }
    }

    public boolean getMarkushScreeningType(final MarkushScreeningType type) {
        return markushScreeningOptions.contains(type);
    }

    /**
     * Sets a global switch for the HaltOnError knob
     * @param value value of the HaltOnError global switch
     */
    public void setHaltOnError(final HaltOnErrorOption value) {
        // Does not call setDirty.
        this.haltOnError = value;
    }

    /**
     * Gets the value of the global HaltOnError knob
     * @return the global switch value
     */
    public HaltOnErrorOption getHaltOnError() {
        return haltOnError;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final JChemSearchOptions jso = (JChemSearchOptions) super.clone();
        // Copies this object's fields into the clone, which gives the clone its own Markush
        // screening set.
        clonecopy(jso);
        return jso;
    }

    @Override
    public void clonecopy(final SearchOptions other) {
        super.clonecopy(other);
        copyOptions(other);
    }

    @Override
    public void clonecopyOptions(final SearchOptions other) {
        super.clonecopyOptions(other);
        // Written after the superclass copy, so the target ends up with the capped value from
        // getTimeoutLimitMilliseconds instead of the raw field, overriding anything the superclass
        // copy put there.
        other.timeoutLimitMilliseconds = this.getTimeoutLimitMilliseconds();
        copyOptions(other);
    }

    @Override
    public int getTimeoutLimitMilliseconds() {
        // The effective per-search timeout is the smaller of the two limits. With a per-search
        // limit of 5000 and the default total of Integer.MAX_VALUE it returns 5000; a total of
        // 2000 caps it to 2000.
        return Math.min(timeoutLimitMilliseconds, totalSearchTimeoutLimitMilliseconds);
    }

    public final int getTotalSearchTimeoutLimitMilliseconds() {
        return totalSearchTimeoutLimitMilliseconds;
    }

    public void setTotalSearchTimeoutLimitMilliseconds(final int value) {
        // setDirty is called only when the value differs from the current effective timeout. The
        // value is stored after conversion by nonPositiveToInfinite.
        if (getTimeoutLimitMilliseconds() != value) {
            totalSearchTimeoutLimitMilliseconds = nonPositiveToInfinite(value);
            setDirty(true);
        }
    }

    private void copyOptions(final SearchOptions other) {
        // Copies nothing when other is not a JChemSearchOptions; only the superclass part is
        // transferred then.
        if (other instanceof JChemSearchOptions) {
            final JChemSearchOptions jso = (JChemSearchOptions) other;
            jso.absoluteStereo = absoluteStereo;
            jso.filterQuery = filterQuery;
            jso.dissimilarityThreshold = dissimilarityThreshold;
            jso.dissimilarityThresholdExcluded = dissimilarityThresholdExcluded;
            jso.maxResultCount = maxResultCount;
            jso.returnsNonHits = returnsNonHits;
            jso.dissimilarityMetric = dissimilarityMetric;
            jso.dissimilarityMetricParameters = dissimilarityMetricParameters;
            jso.descriptorConfig = descriptorConfig;
            jso.descriptorName = descriptorName;
            // Assigned by reference, so the copy and the source share one MatchCountOptions
            // object.
            jso.matchCountOptions = matchCountOptions;
            jso.optimizeQueries = optimizeQueries;
            jso.cacheRegistrationNeeded = cacheRegistrationNeeded;
            jso.formulaSearchQuery = formulaSearchQuery;
            jso.formulaSearchType = formulaSearchType;
            // The set is copied rather than shared because the Markush screening setters mutate it
            // in place. Sharing it would let a change on the copy alter the source.
            jso.markushScreeningOptions = EnumSet.copyOf(markushScreeningOptions);
            jso.haltOnError = haltOnError;
            jso.totalSearchTimeoutLimitMilliseconds = totalSearchTimeoutLimitMilliseconds;
        }
    }

    @Override
    public ArrayList<String> toList() {
        final ArrayList<String> ret = new ArrayList<String>();

        // jso is a fresh instance built with search type 2 that serves only as a reference for
        // default values. Options equal to its values are left out of the list, so the output
        // stays minimal.
        final JChemSearchOptions jso = new JChemSearchOptions(SUBSTRUCTURE);

        /*
         * Add the 't' first, because the order is important in the options string because the 't' can overwrite the
         * similaritythreshold if it stands after the threshold.
         */
        final String searchType = getOption("t");
        if (!searchType.equalsIgnoreCase(jso.getOption("t"))) {
            ret.add("t:" + searchType);
            jso.setOption("t", searchType); // Just for the next test where the 't' is set its default value 's'
        }

        final String dissimT = getOption("dissimilarityThreshold");
        // because if 'i' then no default dissimilaritythreshold value, or no threshold if 's' and default value
        if (searchType.equalsIgnoreCase("i") || !dissimT.equalsIgnoreCase(jso.getOption("dissimilarityThreshold"))) {
            ret.add("dissimilarityThreshold:" + dissimT);
        }

        // By now jso carries the same 't' as this object, so the remaining options are compared
        // against a reference with the same search type.
        fillOptionList(ret, jso);

        return ret;
    }
}
