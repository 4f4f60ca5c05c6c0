package com.beldetia.markush.overlap;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.util.MoleculeUtils;

public class OverlapUtils {
    
    public enum HomologySearchOption {
        BROAD, NARROW
    }

    public static MolSearch createSearcher(Molecule target, HomologySearchOption homologyOption) {
        // The stereo search type is set again below to 1; the later call is the one that takes
        // effect.
        MolSearchOptions searchOptions = new MolSearchOptions(2);
        searchOptions.setMarkushEnabled(true);
        searchOptions.setStereoSearchType(2);

        searchOptions.setChargeMatching(1);
        searchOptions.setIsotopeMatching(1);
        searchOptions.setRadicalMatching(1);

        searchOptions.setVagueBondLevel(0);

        searchOptions.setStereoSearchType(1);

        // Anything other than NARROW, including null, gets broad homology translation.
        if (homologyOption == HomologySearchOption.NARROW) {
            searchOptions.setHomologyNarrowTranslation(HomologyTranslationOption.ALL);
        } else {
            searchOptions.setHomologyBroadTranslation(HomologyTranslationOption.ALL);
        }

        searchOptions.setMarkushAromHandling(MarkushAromaticityHandlingOption.MATCH_AMBIG_IF_POSSIBLE);

        // An order-sensitive search makes findAllHits return different atom mappings as separate
        // hits, which the tree needs in order to branch per placement.
        searchOptions.setOrderSensitiveSearch(true);
        searchOptions.setHitIndexType(1);

        MolSearch searcher = new StandardizedMolSearch();
        searcher.setSearchOptions(searchOptions);
        searcher.setTarget(target);

        return searcher;
    }

    /**
     * Removes R-atoms of a copy of the molecule making it suitable for use as
     * a search query.
     *
     * @return a copy of the molecule without R-atoms
     */
    public static Molecule prepareQuery(Molecule query) {
        Molecule preparedQuery = query.clone();
        MoleculeUtils.removeRAtoms(preparedQuery);
        return preparedQuery;
    }

    /**
     * Returns all hits or empty array.
     */
    public static SearchHit[] findAllHits(MolSearch searcher) throws SearchException {
        SearchHit[] allHits = searcher.findAllHits();
        // Null from the searcher is turned into an empty array, so callers can loop without a null
        // check.
        return (allHits != null) ? allHits : new SearchHit[0];
    }
    
    public static SearchHit[] searchScaffoldHits(MolSearch searcher, FragmentModel fragModel) throws SearchException {
        // The scaffold R-atoms are stripped because the target contains no R-atoms to match them.
        Molecule queryMol = prepareQuery(fragModel.getScaffold());
        searcher.setQuery(queryMol);
        return OverlapUtils.findAllHits(searcher);
    }
    
    /**
     * Removes properties from each molecule of a fragment model, including
     * each atom and bond.
     */
    public static void removeProperties(FragmentModel fragModel, String... properties) {
        for (Molecule mol : fragModel) {
            removeProperties(mol, properties);
        }
    }

    /**
     * Removes properties from each atom and bond of a molecule.
     */
    private static void removeProperties(Molecule mol, String[] properties) {
        for (MolAtom atom : mol.getAtomArray()) {
            for (String property : properties) {
                atom.removeProperty(property);
            }
        }

        for (MolBond bond : mol.getBondArray()) {
            for (String property : properties) {
                bond.removeProperty(property);
            }
        }
    }

    /**
     * Wrapper of the "findFirstHit" method to return same type as calling
     * "findAllHits", so both methods could be used mostly interchangeably.
     */
    static SearchHit[] findFirstHit(MolSearch searcher) throws SearchException {
        SearchHit hit = searcher.findFirstHit();
        return (hit != null) ? new SearchHit[]{hit} : new SearchHit[0];
    }

}
