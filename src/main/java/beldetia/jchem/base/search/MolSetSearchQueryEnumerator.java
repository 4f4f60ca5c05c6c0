/*
 * Computes, once per instance, the standardized query enumerates that a molecule set search uses
 * in place of the single query molecule. Each public query method first calls initEnumerates,
 * which fills queryEnumerates through calculateEnumerates and keeps the result for later calls.
 * calculateEnumerates returns an empty list in the cases that skip enumeration. Otherwise it
 * builds a feature mask, tags the query with an aromatization code, drives a SearchEnumerator and
 * standardizes each result. The tag is removed in a finally block, so the query carries it only
 * while enumeration runs.
 */
package beldetia.jchem.base.search;

import beldetia.enumeration.EnumeratedMol;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.search.AromatizationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for enumerating a molecule set search query
 */
public class MolSetSearchQueryEnumerator {
    private static final Log LOG = LogFactory.getLog(MolSetSearchQueryEnumerator.class);

    private final JChemSearchOptions searchOptions;

    private final boolean emptyQuery;
    private final Molecule queryMol;
    private final boolean isGenericTautomerSearch;

    private final boolean isMarkushTable;
    private final QueryTargetStandardizer qtStandardizer;

    /**
     * Resulting standardized query enumerates. Only initialized if necessary.
     */
    private List<Molecule> queryEnumerates;


    /**
     * Only stores its arguments; nothing is enumerated until a public method is first called.
     */
    public MolSetSearchQueryEnumerator(final JChemSearchOptions searchOptions,
                                       final boolean emptyQuery,
                                       final Molecule queryMol,
                                       final boolean isGenericTautomerSearch,
                                       final boolean isMarkushTable,
                                       final QueryTargetStandardizer qtStandardizer) {
        this.searchOptions = searchOptions;
        this.emptyQuery = emptyQuery;
        this.queryMol = queryMol;
        this.isGenericTautomerSearch = isGenericTautomerSearch;
        this.isMarkushTable = isMarkushTable;
        this.qtStandardizer = qtStandardizer;
    }


    public List<Molecule> getQueryEnumerates(final MolSetSearchTimeRelated timeRelated)
            throws DatabaseSearchException, PersistenceException {
        // The assert runs only with assertions enabled; without them the next line still computes
        // the enumerates, and an empty list may come back.
        assert isEnumeratedSearch(timeRelated);
        initEnumerates(timeRelated);
        return queryEnumerates;
    }

    /**
     * Determines if {@link SearchEnumerator} is needed in the search (for structure queries)
     * @return if enumeration is possible
     */
    public boolean isEnumeratedSearch(final MolSetSearchTimeRelated timeRelated)
            throws DatabaseSearchException, PersistenceException {
        initEnumerates(timeRelated);
        // True when enumeration produced several molecules, or exactly one that is a different
        // object from queryMol (a reference comparison, not structural equality); an empty list
        // gives false.
        return queryEnumerates.size() > 1 || queryEnumerates.size() == 1 && queryMol != queryEnumerates.get(0);
    }

    private List<Molecule> calculateEnumerates(final MolSetSearchTimeRelated timeRelated)
            throws DatabaseSearchException, PersistenceException {
        // An empty list here means no enumeration, so getEnumerationCount reports 1 and
        // isEnumeratedSearch reports false.
        if (emptyQuery) {
            return Collections.emptyList();
        }
        // search types 3 and 6 skip enumeration
        if (searchOptions.getSearchType() == SearchConstants.SIMILARITY || searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
            return Collections.emptyList();
        }
        // anything special in the query which can disallow the enumeration
        if (isGenericTautomerSearch || searchOptions.isExactQueryAtomMatching()
                || searchOptions.isExactBondMatching()) {
            return Collections.emptyList();
        }

        int enumeratedFeatures = initEnumeratedSearch();

        try {
            // The property is set while SearchEnumerator is built and run; the finally block
            // clears it even when it existed before this call, because caching keeps an existing
            // value but removal clears it unconditionally.
            cacheAromatizationMethod(queryMol);

            final SearchEnumerator searchEnumerator
                    = new SearchEnumerator(enumeratedFeatures, queryMol);
            return generateEnumerates(searchEnumerator, timeRelated);
        } finally {
            removeAromatizationMethod(queryMol);
        }
    }

    public static void removeAromatizationMethod(final Molecule mol) {
        mol.setPropertyObject("AROMATIZATION_METHOD", null);
    }

    private void cacheAromatizationMethod(final Molecule mol) {
        // Null molecules and molecules already tagged are left as they are, so an existing code
        // wins over the standardizer's method.
        if (mol != null && mol.getPropertyObject("AROMATIZATION_METHOD") == null) {
            setAromatizationMethod(mol, searchOptions, qtStandardizer.getAromatizationMethod());
        }
    }

    public static void setAromatizationMethod(final Molecule mol,
                                               final SearchOptions searchOptions,
                                               final AromatizationMethod aromatizationMethod) {
        // Starts from GENERAL's code and replaces it only when options are given, the molecule is
        // not Markush, tautomer search is neither 1 nor 3, and the method is not NONE. For
        // example, tautomer search 2 on a plain molecule stores the given method's code; tautomer
        // search 1, null options or NONE store GENERAL's code.
        int aromMethCode = AromatizationMethod.GENERAL.getCode();
        // markush structures keep the general aromatization method
        if (searchOptions != null && !Supergraph.isMarkushMolecule(mol)) {
            // tautomer search types 1 and 3 keep the general aromatization method
            if (searchOptions.getTautomerSearch() != 1 && searchOptions.getTautomerSearch() != 3) {
                if (aromatizationMethod != AromatizationMethod.NONE) {
                    aromMethCode = aromatizationMethod.getCode();
                }
            }
        }
        mol.setPropertyObject("AROMATIZATION_METHOD", aromMethCode);
    }


    private int initEnumeratedSearch() throws DatabaseSearchException, PersistenceException {
        final boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        final boolean exactBondMatching = searchOptions.isExactBondMatching();
        // SearchUtil builds the mask from the exact matching flags, whether tautomers are
        // enumerated, the vague bond level and query optimization.
        int enumeratedFeatures = SearchUtil.getEnumerationOption(exactQueryAtomMatching, exactBondMatching,
                    areTautomersEnumerated(), searchOptions.getVagueBondLevel(), searchOptions.isOptimizeQueries());
        // the 0x4000 feature is only kept for search type 2
        if (searchOptions.getSearchType() != SearchConstants.SUBSTRUCTURE) {
            // For example, a mask of 0x4001 becomes 0x0001 for any search type other than
            // SUBSTRUCTURE; all other bits are kept.
            enumeratedFeatures &= ~0x4000;
        }
        return enumeratedFeatures;
    }

    /**
     * Generates enumerates.
     *
     * @param searchEnumerator SearchEnumerator to handle enumeration
     * @param timeRelated time information used for debug logging
     * @return List of query enumerates
     * @throws PersistenceException if standardization fails
     * @throws DatabaseSearchException if standardization of an enumerate fails
     */
    private List<Molecule> generateEnumerates(SearchEnumerator searchEnumerator,
                                              final MolSetSearchTimeRelated timeRelated)
            throws PersistenceException, DatabaseSearchException {
        // set the option about the non-enumerated molecule
        setStoringNonEnumIfNeeded(searchEnumerator);
        searchEnumerator.setMarkushSearch(isMarkushTable);
        if (LOG.isDebugEnabled()) {
            LOG.debug("After prep. of enumerator: " + timeRelated.getElapsedSearchTime());
        }

        final List<Molecule> enumerates = new ArrayList<Molecule>();
        try {
            while (searchEnumerator.hasMoreElements()) {
                EnumeratedMol enumerate = searchEnumerator.nextResult();
                try {
                    // Each enumerate, and its stored original molecule if the enumerator kept one,
                    // is standardized in place before bonds are rewritten; a SearchException ends
                    // the whole loop as a DatabaseSearchException, and enumerates already
                    // collected are discarded.
                    standardizeQuery(enumerate);
                } catch (SearchException e) {
                    throw new DatabaseSearchException(e);
                }
                final Molecule enumMol = enumerate.getMol();
                removeQueryBonds(enumMol);
                // bonds may have been replaced, drop cached data
                enumMol.clearCachedInfo(0);
                enumerates.add(enumMol);
            }
        } catch (IllegalArgumentException e) {
            // The catch spans the whole loop, so an IllegalArgumentException from enumeration,
            // standardization or bond rewriting ends it as an UnsupportedQueryException with
            // nothing returned.
            throw new UnsupportedQueryException("Error during enumeration of the query structure", e);
        }
        // let's free the enumerator we don't need anymore
        //noinspection AssignmentToNull
        searchEnumerator = null;

        return enumerates;
    }


    public boolean areTautomersEnumerated() {
        // True only for tautomer search 1 or 3 without generic tautomer search; inside
        // calculateEnumerates the generic case has already returned, so there only the tautomer
        // search value decides.
        return (searchOptions.getTautomerSearch() == 1 ||
                    searchOptions.getTautomerSearch() == 3) && !isGenericTautomerSearch;
    }

    /**
     * Remove special query bonds if any. NONAROMATIC bonds are replaced by plain bonds with the same flags.
     * @param query query enumerate
     */
    private void removeQueryBonds(final Molecule query) {
        // Walking from the last bond down means removing bond i never shifts the lower indices
        // still to visit.
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            MolBond mb = query.getBond(i);
            String qs = mb.getQuerystr();
            if (qs != null && qs.equals("NONAROMATIC")) {
                // The replacement is built only from the two atoms and the flags, so the
                // NONAROMATIC query string is not passed on to it.
                mb = new MolBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
                query.removeBond(i);
                query.add(mb);
            }
        }
    }

    /**
     * Standardize the query enumerate and that enumerate's stored non-enum if any.
     *
     * @param enumResult enumerate to standardize
     * @throws SearchException if standardization fails
     */
    private void standardizeQuery(final EnumeratedMol enumResult)
            throws SearchException, PersistenceException {
        qtStandardizer.standardizeQuery(enumResult.getMol());
        standardizeNonEnum(enumResult);
    }

    private void setStoringNonEnumIfNeeded(SearchEnumerator enumerator) {
        // An original copy is requested only when the vague bond level is at least 2 and sp
        // hybridization is checked; level 1, for example, never requests it.
        if ((searchOptions.getVagueBondLevel() >= 2) && searchOptions.getCheckSpHyb()) {
            enumerator.setOrigNeeded(true);
        }
    }

    private void standardizeNonEnum(EnumeratedMol enumResult) throws SearchException {
        if (enumResult.getOrigMol() != null) {
            Molecule nonEnum = enumResult.getOrigMol();
            qtStandardizer.standardizeQuery(nonEnum);
        }
    }


    public int getEnumerationCount(final MolSetSearchTimeRelated timeRelated)
            throws DatabaseSearchException, PersistenceException {
        initEnumerates(timeRelated);
        final int enumCount = queryEnumerates.size();
        // An empty list, from a skipped or empty query, counts as one (the query itself), so the
        // count is never below 1.
        return enumCount > 0 ? enumCount : 1;
    }

    private void initEnumerates(final MolSetSearchTimeRelated timeRelated)
            throws DatabaseSearchException, PersistenceException {
        // A failing calculation throws before the assignment and leaves the field null, so the
        // next call tries again; an empty list is cached like any other result.
        if (queryEnumerates == null) {
            queryEnumerates = calculateEnumerates(timeRelated);
        }
    }


}
