/*
 * Holds the mutable settings of a search pipeline, mostly as public fields that pipeline elements
 * read directly. setSearchOptions fills a fresh options object from the one given. Transformers
 * and other objects, by contrast, are shared by reference, including through the copy constructor.
 * The getters chain a common transformer behind a separate sub or super transformer. Several
 * predicates combine the search type, the tautomer search option and the tautomerization strategy
 * to decide whether generic tautomers apply to the query, the target or both.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.options.TautomerizationStrategy;
import beldetia.sss.search.options.semantics.FormatDependentSearchSemanticsFactory;
import beldetia.sss.search.options.semantics.SearchSemanticsFactory;
import beldetia.sss.search.timeout.TimeLimit;

import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.transformers.ChainedTransformer;

public class SearchSettings {

    public static enum SearchHitMode {
        /**
         * {@link beldetia.sss.search.MatchingAtom Matching atoms} are looked for
         */
        MATCHING,
        /**
         * {@link beldetia.sss.search.HitAtom hit atoms} are looked for
         */
        HITS
    }

    public MolSearchOptions searchOptions;
    public boolean isOrigTargetMayBeMarkush = true;
    public boolean keepUndefRgroupOrder = false;
    public String licenseEnvironment = "";
    /**
     * EMPTY_TRANSFORMER defaults mean the chained getters work even if no setter is called.
     */
    private Transformer commonTransformer = ChainedTransformer.EMPTY_TRANSFORMER;
    private Transformer subTransformer = ChainedTransformer.EMPTY_TRANSFORMER;
    private Transformer superTransformer = ChainedTransformer.EMPTY_TRANSFORMER;
    public PreMatchMatcher preMatcher = new PreMatchMatcher();
    /**
     * Null by default; QueryEnumeratorElement treats null the same as HITS, because it only checks
     * for MATCHING.
     */
    public SearchHitMode searchHitMode = null;
    public TimeLimit timeLimit;
    public TautomerizationStrategy tautomerizationStrategy = TautomerizationStrategy.ENUMERATION;
    public boolean targetIsGenericTautomerDecorated;
    public SearchSemanticsFactory searchSemanticsFactory = new FormatDependentSearchSemanticsFactory();

    /**
     * Every field is copied by reference except searchOptions, which gets its own copy through
     * setSearchOptions; objects such as preMatcher and timeLimit stay shared.
     */
    public SearchSettings(SearchSettings settings) {
        this.isOrigTargetMayBeMarkush = settings.isOrigTargetMayBeMarkush;
        this.keepUndefRgroupOrder = settings.keepUndefRgroupOrder;
        this.licenseEnvironment = settings.licenseEnvironment;
        this.commonTransformer = settings.commonTransformer;
        this.superTransformer = settings.superTransformer;
        this.subTransformer = settings.subTransformer;
        this.preMatcher = settings.preMatcher;
        this.searchHitMode = settings.searchHitMode;
        this.timeLimit = settings.timeLimit;
        this.tautomerizationStrategy = settings.tautomerizationStrategy;
        this.targetIsGenericTautomerDecorated = settings.targetIsGenericTautomerDecorated;
        this.searchSemanticsFactory = settings.searchSemanticsFactory;
        setSearchOptions(settings.searchOptions);
    }

    public SearchSettings(MolSearchOptions searchOptionsParam) {
        setSearchOptions(searchOptionsParam);
    }

    public SearchSettings() {
        // The default is a substructure search.
        searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    }

    public SearchSettings(Transformer transformer, MolSearchOptions searchOptions) {
        setCommonTransformer(transformer);
        // Unlike setSearchOptions, this stores the caller's object itself, so later changes made
        // by the caller show up here.
        this.searchOptions = searchOptions;
    }

    /**
     * Settings the search options. Creates a deep copy of the given object.
     */
    public void setSearchOptions(MolSearchOptions searchOptionsParam) {
        // A null parameter throws NullPointerException at the clonecopy call.
        searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        searchOptionsParam.clonecopy(searchOptions);
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    private Transformer getCommonTransformer() {
        return commonTransformer;
    }

    public void setCommonTransformer(Transformer transformer) {
        this.commonTransformer = transformer;
    }

    public void setSubTransformer(Transformer transformer) {
        subTransformer = transformer;
    }

    public void setSuperTransformer(Transformer largeTransformer) {
        superTransformer = largeTransformer;
    }

    public ChainedTransformer getSubTransformer() {
        // Returns a new chain on each call, built from the sub transformer and then the common
        // transformer.
        return new ChainedTransformer(subTransformer, getCommonTransformer());
    }

    public ChainedTransformer getSuperTransformer() {
        return new ChainedTransformer(superTransformer, getCommonTransformer());
    }

    public boolean isGenericTautomerUsed() {
        final boolean tautomerSearch = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON || searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        // Requires tautomer search ON or ON_IGNORE_TAUTOMERSTEREO, and either a full search type
        // or substructure search with a strategy that enables generic tautomers there.
        return (isFullSearchType() || searchOptions.getSearchType() == SearchConstants.SUBSTRUCTURE && tautomerizationStrategy.isEnableGenericTautomerInSSS()) && tautomerSearch;
    }

    public boolean isGenericTautomerUsedForQuery() {
        final boolean tautomerSearch = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON || searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        // This leaves out the substructure-with-strategy case of isGenericTautomerUsed, so that
        // case affects the target side only.
        return isFullSearchType() && tautomerSearch;
    }

    public boolean isGenericTautomerUsedForTarget() {
        return isGenericTautomerUsed();
    }

    public boolean isFullSearchType() {
        // Search type codes 4, 5 and 7 count as full types.
        switch (searchOptions.getSearchType()) {
            case 4:
            case 5:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true if generic tautomers are enabled in substructure search and tautomer search is not switched off.
     */
    public boolean isRegionalizedElectronMatching() {
        // Any tautomer search value other than OFF counts here, whereas the other predicates
        // accept only ON and ON_IGNORE_TAUTOMERSTEREO.
        return tautomerizationStrategy.isEnableGenericTautomerInSSS() && searchOptions.getSearchType() == SearchConstants.SUBSTRUCTURE && searchOptions.getTautomerSearch() != SearchConstants.TAUTOMER_SEARCH_OFF;
    }

    /**
     * @return true if regionalized electron matching is used and the target is not yet generic tautomer decorated.
     */
    public boolean isTargetGenericTautomerDecorationNeeded() {
        return !targetIsGenericTautomerDecorated && isRegionalizedElectronMatching();
    }

    public boolean isTargetOnlyGenericTautomerUsed() {
        return isRegionalizedElectronMatching();
    }

    public boolean isGenericTautomerSubstructureSearch() {
        final boolean isTautomerSearchSwitchedON = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON || searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        // QueryEnumeratorElement uses this to decide whether to add the H-matching query layer.
        return isTautomerSearchSwitchedON && isGenericTautomerUsed() && searchOptions.getSearchType() == SearchConstants.SUBSTRUCTURE;
    }
}
