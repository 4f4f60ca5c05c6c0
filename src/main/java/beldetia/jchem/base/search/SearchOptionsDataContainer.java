/*
 * Works out, once at construction, the search settings actually used against one target
 * collection. It starts from the caller's JChemSearchOptions and the collection's metadata. The
 * formula-search fields, the absolute-stereo flag, the stereo model and the implicit-hydrogen mode
 * are each resolved from the two sources. The resolved values are then written over a fresh
 * MolSearchOptions copy. All fields are final, so package code reads the same resolved values
 * through the getters for the lifetime of the object.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.options.ChemTermsFilterOption;

public class SearchOptionsDataContainer {

    private final boolean formulaSearchEnabled;
    private final String formulaSearchQuery;
    /**
     * Holds the formula query and type only while formula search is enabled; both are null
     * otherwise.
     */
    private final Integer formulaSearchType;

    private final boolean absStereoMode;

    private final MolSearchOptions molSearchOptions;

    public SearchOptionsDataContainer(TargetCollectionMetaData targetCollectionMetaData,
            JChemSearchOptions searchOptions, boolean markushTable, MolSetSearchQueryEnumerator queryEnumerator) {
        formulaSearchEnabled = calcFormulaSearchEnabled(searchOptions);
        if (formulaSearchEnabled) {
            this.formulaSearchQuery = searchOptions.getFormulaSearchQuery();
            this.formulaSearchType = searchOptions.getFormulaSearchType();
        } else {
            this.formulaSearchQuery = null;
            this.formulaSearchType = null;
        }
        // Must be assigned before calcMolSearchOptions runs, because that method reads this field
        // rather than taking it as a parameter.
        this.absStereoMode = calcAbsStereoMode(searchOptions, targetCollectionMetaData);
        int selectedStereoModel = selectStereoModel(searchOptions,targetCollectionMetaData);
        int hydrogenMatchingMode = initImplHMatching(searchOptions, targetCollectionMetaData);

        this.molSearchOptions = calcMolSearchOptions(searchOptions, targetCollectionMetaData, markushTable, queryEnumerator,
                selectedStereoModel, hydrogenMatchingMode);
    }

    /**
     * Enabled only when the type is non-zero and the query is non-null and non-empty; a type of 5
     * with query "" yields false.
     */
    private boolean calcFormulaSearchEnabled(JChemSearchOptions searchOptions) {
        return searchOptions.getFormulaSearchType() != 0
                && searchOptions.getFormulaSearchQuery() != null
                && !searchOptions.getFormulaSearchQuery().equals("");
    }

    private boolean calcAbsStereoMode(JChemSearchOptions searchOptions,
            TargetCollectionMetaData targetCollectionMetaData) {
        // A value of 2 forces true and 1 forces false; any other value defers to the collection's
        // own absolute-stereo setting.
        int absoluteStereo = searchOptions.getAbsoluteStereo();
        if (absoluteStereo == 2) {
            return true;
        } else if (absoluteStereo == 1) {
            return false;
        } else {
            return targetCollectionMetaData.isAbsoluteStereo();
        }
    }


    private MolSearchOptions calcMolSearchOptions(JChemSearchOptions searchOptions,
            TargetCollectionMetaData targetCollectionMetaData, boolean markushTable,
            MolSetSearchQueryEnumerator queryEnumerator, int selectedStereoModel, int mode) {
        MolSearchOptions mso = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        // The settings filled in by clonecopy are then partly overridden below, so a later change
        // to the caller's options does not reach the returned object.
        searchOptions.clonecopy(mso);
        if (mso.getSearchType() != SearchConstants.SUPERSTRUCTURE) {
            // Only superstructure searches keep their vague bond level; every other search type is
            // reset to 0.
            mso.setVagueBondLevel(0);
        }
        if (queryEnumerator.areTautomersEnumerated()) {
            // checking is not necessary on the tautomers
            mso.setTautomerSearch(0);
        } else if (mso.getTautomerSearch() == 2) {
            boolean isTDF;
            isTDF = targetCollectionMetaData.isTautomerDuplicateFilteringEnabled()
                    && mso.getSearchType() == SearchConstants.DUPLICATE;
            mso.setTautomerSearch(isTDF
                    ? 1 : 0);
        }
        mso.setQueryAbsoluteStereo(absStereoMode);
        mso.setTargetAbsoluteStereo(absStereoMode);
        mso.setMarkushEnabled(markushTable);
        mso.setChemTermsFilterOption(ChemTermsFilterOption.NULL);
        mso.setStereoModel(selectedStereoModel);
        mso.setImplicitHMatching(mode);

        // This changes the caller's options object as a side effect of construction.
        searchOptions.setDirty(false);
        return mso;
    }

    private int selectStereoModel(JChemSearchOptions searchOptions, TargetCollectionMetaData targetCollectionMetaData) {
        int selectedStereoModel = searchOptions.getStereoModel();
        // Stereo model 3 becomes 0 only for a duplicate search on a query collection; every other
        // combination keeps the requested model.
        if (selectedStereoModel == 3
                && targetCollectionMetaData.getCollectionType().isQuery()
                && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
            // exact search on a query collection switches to stereo model 0
            selectedStereoModel = 0;
        }
        return selectedStereoModel;
    }

    private int initImplHMatching(JChemSearchOptions searchOptions, TargetCollectionMetaData targetCollectionMetaData) {
        int mode = searchOptions.getImplicitHMatching();
        // Mode 3 becomes 2 for a duplicate search on a query collection and otherwise stays 3.
        // Mode 0 becomes 2 in that same case and 1 in any other, so mode 0 with a substructure
        // search returns 1. Other values are returned unchanged.
        if (mode == 3) {
            if (targetCollectionMetaData.getCollectionType().isQuery()
                    && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                mode = 2;
            }
        } else if (mode == 0) {
            if (targetCollectionMetaData.getCollectionType().isQuery()
                    && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                mode = 2;
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    boolean isFormulaSearchEnabled() {
        return formulaSearchEnabled;
    }

    String getFormulaSearchQuery() {
        return formulaSearchQuery;
    }

    int getFormulaSearchType() {
        return formulaSearchType;
    }

    boolean getAbsStereoMode() {
        return absStereoMode;
    }

    MolSearchOptions getMolSearchOptions() {
        return molSearchOptions;
    }

}
