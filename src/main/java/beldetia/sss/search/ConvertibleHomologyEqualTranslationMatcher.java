/*
 * Prunes a search map so that target atoms produced by homology conversion cannot be matched.
 * setTarget keeps the target only when its molecule is a Supergraph. compareAllAtoms then maps
 * each target search-data atom to its supergraph index and clears that atom's entries at row 0
 * when the supergraph marks it as a conversion result. Query and options are ignored, and refine
 * never narrows anything.
 */
package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;

/**
 * <code> ConvertibleHomologyEqualTranslationMatcher </code> removes the possible matches of the atoms with converted homology.
 */

class ConvertibleHomologyEqualTranslationMatcher implements MoleculeMatcher {

    /**
     * Stays null unless setTarget received a Supergraph; while null, compareAllAtoms returns
     * without touching the map.
     */
    private Supergraph target = null;
    private ReadOnlySearchData targetSearchData;

    @Override
    public void setTarget(ReadOnlySearchData targetSearchData, MolStack targetMolStack) {
        // search for homology converted
        if (targetSearchData.getMolecule() instanceof Supergraph) {
            this.target = (Supergraph) targetSearchData.getMolecule();
            this.targetSearchData = targetSearchData;
        } else {
            assert false : this.getClass().getName() + " wasn't set a Supergraph target.";
        }
    }

    @Override
    public void setQuery(ReadOnlySearchData querySearchData, MolStack queryMolStack) {
        //not used.
    }

    @Override
    public void setSearchOptions(MolSearchOptions searchOptions) {

    }

    @Override
    public void compareAllAtoms(SearchMap map) {
        if(target == null)
            return;
        for (int matomInd = 0; matomInd < targetSearchData.getAtomCount(); matomInd++) {
            int sgInd = targetSearchData.getInnerToRearrangedMap(matomInd);
            // A negative rearranged index has no supergraph atom to test, so that atom keeps its
            // mappings.
            if (sgInd < 0)
                continue;
            if (target.isHomologyConversionResult(sgInd, false)) {
                // this removes possible mapping of matomInd to any column
                map.clearColumnExcept(0, matomInd);
                map.clearMap(0, matomInd);
            }
        }
    }

    @Override
    public boolean isSpecialQueryH(int atomInd, MolStack molStack) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomInd, MolStack molStack) {
        return false;
    }

    @Override
    public boolean refine(int depth, SearchMap map, int[] idxAlgOnly) {
        // Always false, since this matcher does no refinement.
        return false;
    }

}
