package beldetia.jchem.base.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

/**
 * Query state with lazily computed, cached properties; the working molecule is a clone, so changes
 * to it never reach the original query.
 */
public class MolSetSearchQueryData {

    private enum QUERY_MODE {QM_DEFAULT, QM_ALWAYS_SMILES, QM_ALWAYS_SMARTS};
    /**
     * Fixed to the default mode, so SMARTS versus SMILES parsing is always decided by the search
     * options and collection type.
     */
    private static final QUERY_MODE queryMode = QUERY_MODE.QM_DEFAULT;

    /** Working copy of the query */
    private final Molecule queryMol;
    private final Molecule originalQuery;
    private final String inputQueryString;
    private final boolean queryModeBoolean;
    private final boolean queryAsFingerPrint;
    private final int[] queryFp;
    private final StructureCollectionType collectionType;
    private final int searchType;

    /**
     * Null means not computed yet; the Boolean fields below follow the same lazy pattern and are
     * not synchronized.
     */
    private Boolean emptyQuery;
    private String queryCxsmarts;
    private Boolean isMarkushQuery;
    private Boolean hashCodeScreeningForFull;

    /**
     * Creates an object based on the given parameters.
     * @param originalQuery the query molecule, a copy of it is used as the working query
     * @param searchOptions
     * @param collectionType
     */
    public MolSetSearchQueryData(Molecule originalQuery,
            SearchOptions searchOptions, StructureCollectionType collectionType) {

        this.originalQuery = originalQuery;
        // Cloned so later changes to the working query leave the caller's molecule untouched.
        this.queryMol = originalQuery.clone();
        this.inputQueryString = null;
        this.queryModeBoolean = getQueryModeBoolean(queryMode, searchOptions, collectionType);
        this.queryAsFingerPrint = false;
        this.queryFp = null;
        this.collectionType = collectionType;
        this.searchType = searchOptions.getSearchType();
    }

    /**
     * Creates an object based on the given parameters.
     * @param inputQueryString
     * @param searchOptions
     * @throws MolFormatException if the query string cannot be parsed to a molecule
     */
    public MolSetSearchQueryData(String inputQueryString,
            SearchOptions searchOptions, StructureCollectionType collectionType)
            throws MolFormatException {

        this.inputQueryString = inputQueryString;

        MolHandler mh = new MolHandler();

        queryModeBoolean = getQueryModeBoolean(queryMode, searchOptions, collectionType);
        // The query mode must be set before parsing, since it decides how the string is read.
        mh.setQueryMode(queryModeBoolean);
        mh.setMolecule(inputQueryString);

        this.originalQuery = mh.getMolecule();
        this.queryMol = originalQuery.clone();
        queryAsFingerPrint = false;
        queryFp = null;
        this.collectionType = collectionType;
        this.searchType = searchOptions.getSearchType();
    }

    /**
     * Creates an object based on the given parameters.
     * @param queryFp
     */
    public MolSetSearchQueryData(final int[] queryFp) {

        // Set up front because there is no molecule to test; a fingerprint query is never empty.
        this.emptyQuery = false;
        this.originalQuery = null;
        this.queryMol = null;
        inputQueryString = null;
        this.queryModeBoolean = false;
        queryAsFingerPrint = true;
        this.queryFp =
            (null == queryFp)
            ? null
            : queryFp;
        this.collectionType = null;
        // Collection type is null and search type -1 for fingerprint queries; the lazy checks
        // below return before using them.
        this.searchType = -1;
    }

    /**
     * Returns the working copy of the current query
     * @return the query molecule, or null if the query is a fingerprint
     */
    public Molecule getQueryMol() {
        return queryMol;
    }

    public boolean isEmptyQuery() {
        if (null == emptyQuery) {
            emptyQuery = calcEmptyQuery();
        }
        return emptyQuery;
    }
    private boolean calcEmptyQuery() {
        return SearchUtil.isEmptyQuery(queryMol);
    }

    public String getQueryCxsmarts() {
        if (null == queryCxsmarts) {
            queryCxsmarts = calcQueryCxSmarts();
        }
        return queryCxsmarts;
    }
    private String calcQueryCxSmarts() {
        try {
            // An empty query is shown as a fixed placeholder rather than exported.
            if (isEmptyQuery())
                return "<Empty query>";
            return MolExporter.exportToFormat(queryMol, "cxsmarts");
        } catch (Exception ex) {
            // Export failures are turned into a placeholder text, so this getter never throws.
            return "<Cannot display query in CXSMARTS format>";
        }
    }

    /**
     * Returns the original query, independent from the what the class
     * has been parsed as.
     * @return it may differ from the current representation
     */
    public Molecule getOriginalQuery() {
        return originalQuery;
    }

    private boolean getQueryModeBoolean(QUERY_MODE queryMode,
            SearchOptions searchOptions, StructureCollectionType collectionType) {
        if (queryMode == QUERY_MODE.QM_DEFAULT) {
            // Dereferences the collection type, so a null collection type fails here for molecule
            // or string queries.
            return SearchUtil.isSmartsQuery(searchOptions, collectionType.isQuery());
        }
        else if (queryMode == QUERY_MODE.QM_ALWAYS_SMILES) {
            return false;
        }
        else if (queryMode == QUERY_MODE.QM_ALWAYS_SMARTS) {
            return true;
        }
        return false;
    }

    public boolean isMarkushQuery() {
        if (isMarkushQuery == null) {
            isMarkushQuery = calcMarkushQuery();
        }
        return isMarkushQuery;
    }
    private boolean calcMarkushQuery() {
        // Fingerprint queries have no molecule, so they are never Markush queries.
        if (queryAsFingerPrint)
            return false;
        return ( ! isEmptyQuery())
                   && Supergraph.isMarkushMolecule(queryMol);
    }

    /**
     * Returns whether the current query is a fingerprint instead of a molecule
     * @return true if the query is given as a fingerprint
     */
    public boolean isQueryAsFingerPrint() {
        return queryAsFingerPrint;
    }

    public String getInputQueryString() {
        return inputQueryString;
    }

    public boolean isQueryModeBoolean() {
        return queryModeBoolean;
    }

    public int[] getQueryFp() {
        return queryFp;
    }

    public boolean isHashCodeScreeningForFull() {
        if (hashCodeScreeningForFull == null) {
            hashCodeScreeningForFull = calcHashCodeScreeningForFull();
        }
        return hashCodeScreeningForFull;
    }
    /**
     * Hash code screening is used only for search type 4 on non-Markush-library collections, and
     * only when the query molecule allows it.
     */
    private boolean calcHashCodeScreeningForFull() {
        if (queryAsFingerPrint)
            return false;
        else
            return (collectionType != StructureCollectionType.MARKUSH_LIBRARIES
                   && searchType == SearchConstants.FULL
                   && MolSetSearch.hashCodeApplicable(getQueryMol()));
    }

}
