/*
 * Gathers, once, everything a search derives from its search options, the target collection meta
 * data and the query, so that later searches can reuse it. The constructor builds helper
 * containers for fingerprints, generic tautomer search, query/target standardizing, search
 * behaviour, query enumeration and option values, each from those three inputs. The getters only
 * delegate to these containers. isObsolete tells a caller whether a new search can reuse this
 * object or must build a new one.
 */
package beldetia.jchem.base.search;

import beldetia.descriptors.ReactionFingerprint;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

public class MolSetSearchInitializedData {

    private final JChemSearchOptions     searchOptions;
    private final TargetCollectionMetaData  targetCollectionMetaData;
    private final Molecule               queryMol;
    private final boolean                isEmptyQuery;
    private final boolean                isMarkushTable;
    
    private final FingerprintDataContainer fingerprintData;
    private final GenericTautomerDataContainer genericTautomerSearchData;
    private final QueryTargetStandardizerDataContainer queryTargetStandardizerData;
    private final SearchBehaviourDataContainer searchBehaviourData;
    private final MolSetSearchQueryEnumerator queryEnumerator;
    private final SearchOptionsDataContainer searchOptionsData;

    public MolSetSearchInitializedData(
            final JChemSearchOptions searchOptions,
            final TargetCollectionMetaData  fromMetaData,
            final MolSetSearchQueryData queryData) {

        this.searchOptions = searchOptions;
        this.targetCollectionMetaData = fromMetaData;
        // For a query given only as a fingerprint, the query data holds no molecule and reports a
        // non-empty query, so queryMol is null and isEmptyQuery is false here.
        this.queryMol = queryData.getQueryMol();
        this.isEmptyQuery = queryData.isEmptyQuery();
        // Computed once from the collection type and passed on to the behaviour, enumerator and
        // options containers, so all three see the same Markush decision.
        this.isMarkushTable = fromMetaData.getCollectionType() ==
                StructureCollectionType.MARKUSH_LIBRARIES;
        
        fingerprintData = new FingerprintDataContainer(fromMetaData);
        genericTautomerSearchData = new GenericTautomerDataContainer(fromMetaData, searchOptions, queryMol);
        queryTargetStandardizerData = new QueryTargetStandardizerDataContainer(fromMetaData, searchOptions);
        searchBehaviourData = new SearchBehaviourDataContainer(searchOptions, fromMetaData, isMarkushTable, isEmptyQuery);
        // Must come after the tautomer and standardizer containers are assigned.
        // isGenericTautomerSearch() and getQueryTargetStandardizer() read those fields, and here
        // they would still be null if this line ran earlier.
        queryEnumerator = new MolSetSearchQueryEnumerator(searchOptions, isEmptyQuery, queryMol, isGenericTautomerSearch(), isMarkushTable, getQueryTargetStandardizer());
        // Takes the enumerator just built, so it has to stay last.
        searchOptionsData = new SearchOptionsDataContainer(fromMetaData, searchOptions, isMarkushTable, queryEnumerator);
    }

    /**
     * <p>
     * Returns whether this context object is obsolete.
     * In other words, it is true when this initialized data is not able to work
     * with given paramaters.
     * </p>
     * @param newSearchOptions search options to use
     * @param newCollectionMetaData the collection meta data to use
     * @param newQueryData the new query to use
     * @return whether the data has to be initialized again
     */
    public boolean isObsolete(
            final JChemSearchOptions        newSearchOptions,
            final TargetCollectionMetaData  newCollectionMetaData,
            final MolSetSearchQueryData     newQueryData) {
        
        // Checked first because it is a cheap flag comparison.
        if (newQueryData.isEmptyQuery() != isEmptyQuery)
            return true;

        // Compared by reference, not by content, so an equal molecule held in a different Molecule
        // instance still makes the data obsolete.
        if (newQueryData.getQueryMol() != queryMol)
            return true;
        
        // Also an identity check: meta data rebuilt for the same collection counts as a different
        // collection.
        if (newCollectionMetaData != targetCollectionMetaData)
            return true;
        
        //Still usable only if the new search options are not dirty and equal to the previous ones
        if (!newSearchOptions.isDirty() && newSearchOptions.toList().equals(
                searchOptions.toList()) ) {
            // Reached only when emptiness, query instance and meta data all match. The options
            // must also be clean, and their toList() values must be equal element by element to
            // the stored options.
            return false;
        }
        else {
            // A dirty flag forces a rebuild even when the option lists are equal.
            return true;
        }
    }

    public JChemSearchOptions getJchemSearchOptions() {
        return searchOptions;
    }

    public TargetCollectionMetaData getTargetCollectionMetaData() {
        return targetCollectionMetaData;
    }

    /**
     * Tells whether the target collection is a Markush library collection.
     * @return true if the collection type is MARKUSH_LIBRARIES
     */
    public boolean isMarkushTable() {
        return isMarkushTable;
    }
    
    public CombinedFingerprintGenerator getCombinedFp() {
        // The combined fingerprint generator is built with the current query standardizer, so it
        // depends on both the fingerprint container and the standardizer container.
        return fingerprintData.getCombinedFp(getQueryTargetStandardizer().getQueryStandardizer());
    }

    public int getFpCount() {
        return fingerprintData.getFpCount();
    }

    public int getCfpCount() {
        return fingerprintData.getCfpCount();
    }

    public int getStructuralFPCount() {
        return fingerprintData.getStructuralFPCount();
    }

    public ReactionFingerprint getReactionFingerprint() {
        return fingerprintData.getReactionFingerprint();
    }

    public boolean isGenericTautomerSearch() {
        // The tautomer container gets the query molecule, so this value can differ between queries
        // even when the options are the same.
        return genericTautomerSearchData.isGenericTautomerSearch();
    }

    public QueryTargetStandardizer getQueryTargetStandardizer() {
        return queryTargetStandardizerData.getQueryTargetStandardizer();
    }

    public boolean isHaltOnError() {
        return searchBehaviourData.isHaltOnError();
    }

    public boolean isEveryTargetHit() {
        return searchBehaviourData.isEveryTargetHit();
    }

    public boolean isNoScreenReturnAll() {
        return searchBehaviourData.isNoScreenReturnAll();
    }

    public MolSetSearchQueryEnumerator getQueryEnumerator() {
        return queryEnumerator;
    }

    public boolean isFormulaSearchEnabled() {
        // The formula search values come from the options container, which was built with the
        // query enumerator and the Markush flag.
        return searchOptionsData.isFormulaSearchEnabled();
    }

    public String getFormulaSearchQuery() {
        return searchOptionsData.getFormulaSearchQuery();
    }

    public int getFormulaSearchType() {
        return searchOptionsData.getFormulaSearchType();
    }

    public boolean getAbsStereoMode() {
        return searchOptionsData.getAbsStereoMode();
    }

    public MolSearchOptions getMolSearchOptions() {
        return searchOptionsData.getMolSearchOptions();
    }

}
