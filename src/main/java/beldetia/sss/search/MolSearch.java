package beldetia.sss.search;

import beldetia.formats.MolFormatException;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.sss.matcher.ChemTermsFilterDecorator;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandlerBase;
import beldetia.util.StringUtil;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.transformation.Transformer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

public class MolSearch extends Search implements Licensable, SimpleSearcher {

    /**
     * Denotes whether the query molecule is modified since the
     * last call of {@link StructureMatcher#setQuery(MoleculeGraph, int[])}
     */
    private boolean queryInitialized = false;

    /**
     * Denotes whether the target molecule is modified since the
     * last call of {@link StructureMatcher#setTarget(MoleculeGraph, int[])}
     */
    private boolean targetInitialized = false;

    /**
     * Denotes whether the search parameters are modified since the
     * last call of {@link MolSearch#setParameters()}
     */
    boolean parametersInitialized = false;

    /**
     * Denotes whether the pre-match is modified since the last call of
     * {@link StructureMatcher#addMatch(int, int)}
     */
    private boolean preMatchInitialized = false;

    /**
     * Denotes whether the target transformer is modified the last call of
     * {@link StructureMatcher#setTransformer(Transformer)}
     */
    private boolean transformerInitialized = false;

    private Molecule target;

    private Molecule query;

    private String queryAsString = "";

    private int[] excludedTargetAtoms;

    private int[] excludedQueryAtoms;

    private Transformer transformer = null;

    protected boolean isOrigTargetMayBeMarkush = true;

    private boolean findFirstState = true;

    private String licenseEnvironment = "";

    private boolean isQueryInString = false;

    private StructureMatcher searcher;

    @Override
    public void setTarget(Molecule mol) {
        SearchUtil.checkNotNullTarget(mol);
        target = mol;
        // Pre-matches refer to target atom indices, so they are dropped with the old target.
        super.clearMatch();
        excludedTargetAtoms = null;
        targetInitialized = false;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        setTarget(mol);
        // A copy is kept so later changes to the caller's array do not affect the search; a null
        // array throws here.
        excludedTargetAtoms = exclude.clone();
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    @Override
    public void setQuery(Molecule mol) {
        SearchUtil.checkNotNullQuery(mol);
        // The simplified form is stored, so getQuery does not return the object passed in.
        query = mol.getSimplifiedMolecule();
        isQueryInString = false;
        resetPreconditions();
    }

    /**
     * Resetting the query also drops pre-matches and excluded atoms, which refer to the old
     * query's atom indices.
     */
    private void resetPreconditions() {
        clearMatch();
        excludedQueryAtoms = null;
        queryInitialized = false;
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
        excludedQueryAtoms = exclude.clone();
    }

    @Override
    public Molecule getQuery() {
        return query;
    }

    /**
     * Sets the query molecule as a string. The string is parsed when the search starts.
     *
     * @param queryString the query as a string
     */
    public void setQuery(String queryString) {
        // Parsing waits for initSearch because whether the string is read as SMARTS depends on the
        // options in force at search time.
        queryAsString = queryString;
        isQueryInString = true;
        resetPreconditions();
    }

    protected final void setTransformer(Transformer transformer) {
        this.transformer = transformer;
        transformerInitialized = false;
    }

    public void setStandardizer(Standardizer standardizer) {
        if (standardizer != null) {
            setTransformer(new StandardizerTransformer(standardizer));
        } else {
            setTransformer(null);
        }
    }

    public void setSearchOptions(MolSearchOptions options) {
        // Copies the values into the existing searchOptions instead of replacing it, so the
        // caller's object is not shared.
        options.clonecopy(searchOptions);
    }

    public void addComparator(MolComparator mc) {
        searchOptions.addUserComparator(mc);
    }

    public void removeComparator(MolComparator mc) {
        searchOptions.deleteUserComparator(mc);
    }

    public void clearComparators() {
        searchOptions.deleteAllUserComparators();
    }

    @Override
    public boolean isMatching() throws SearchException {
        Callable<Boolean> search = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                initSearch();
                return searcher.isMatching();
            }
        };
        return SearchUtil.invokeSearchWithExceptionWrapping(search,
                query != null ? new MoleculeGraphWrapper(query) : null,
                target != null ? new MoleculeGraphWrapper(target) : null,
                new SearchSettings(searchOptions)
        ).booleanValue();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // Forcing the first-hit state makes findFirstHit restart even when nothing else changed.
        findFirstState = true;
        return findNextHit(); // by definition
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        Callable<SearchHit> search = new Callable<SearchHit>() {
            @Override
            public SearchHit call() throws Exception {
                initSearch();
                // The first call after any reset asks for the first hit; later calls continue the
                // same enumeration.
                SearchHit hit = findFirstState ? searcher.findFirstHit() : searcher.findNextHit();
                findFirstState = false;
                return hit;
            }
        };
        return SearchUtil.invokeSearchWithExceptionWrapping(search,
                query != null ? new MoleculeGraphWrapper(query) : null,
                target != null ? new MoleculeGraphWrapper(target) : null,
                new SearchSettings(searchOptions)
        );
    }

    @Override
    public SearchHit[] findAllHits() throws SearchException {
        return super.findAllHits();
    }

    @Override
    public void stop() {
        // Before the first search there is no searcher yet, so there is nothing to stop.
        if (searcher != null) {
            searcher.stop();
        }
    }

    private void initSearch() throws SearchException {
        // Options changed through the shared searchOptions object only mark themselves dirty; this
        // maps that onto the local flag so the searcher is rebuilt.
        if (searchOptions.isDirty()) {
            parametersInitialized = false;
        }
        // Any pending change restarts enumeration, so a findNextHit after changing query, target,
        // options, transformer or pre-match returns the first hit of the new setup.
        if (!queryInitialized || !targetInitialized ||
                !parametersInitialized || !transformerInitialized || !preMatchInitialized) {
            findFirstState = true;
        }
        if (isQueryInString && (!queryInitialized || searchOptions.isDirty())) {
            boolean isSmartsQuery = SearchUtil.isSmartsQuery(searchOptions);
            try {
                // The string is reparsed when options are dirty because the search type decides
                // whether it is read as SMARTS; this check runs before setParameters clears the
                // dirty flag.
                query = new MolHandlerBase(queryAsString, isSmartsQuery).getMolecule();
                SearchUtil.checkNotNullQuery(query);
            } catch (MolFormatException e) {
                throw new UnsupportedQueryException("Bad query string specified: " + queryAsString, e);
            }
        }
        // Parameters go first because setParameters may replace the searcher, and every later step
        // configures the current searcher instance.
        if (!parametersInitialized) {
            setParameters();
        }
        if (!transformerInitialized) {
            searcher.setTransformer(transformer);
            transformerInitialized = true;
        }
        if (!queryInitialized) {
            if (query == null) {
                throw new SearchException("Query is not set");
            }
            searcher.setQuery(query, excludedQueryAtoms);
            queryInitialized = true;
        }
        if (!targetInitialized) {
            if (target == null) {
                throw new SearchException("Target is not set");
            }
            searcher.setTarget(new MoleculeGraphWrapper(target), excludedTargetAtoms);
            targetInitialized = true;
        }
        // The pre-match is replayed in full each time, since the searcher may be new or may still
        // hold pairs from an earlier call.
        if (!preMatchInitialized) {
            searcher.clearMatch();
            for (Map.Entry<Integer, Integer> entry : preMatchMap.entrySet()) {
                searcher.addMatch(entry.getKey(), entry.getValue());
            }
            preMatchInitialized = true;
        }
    }

    /**
     * Builds the underlying searcher from a copy of the current search options.
     * An existing searcher is replaced and gets the current query and target again.
     * If a chemical terms filter is set, the searcher is wrapped with a filter decorator.
     *
     * @throws SearchException
     */
    protected void setParameters() throws SearchException {
        // The searcher gets its own copy, so later edits to searchOptions reach it only through
        // the dirty flag and a rebuild.
        MolSearchOptions sso = new MolSearchOptions(SUBSTRUCTURE);
        searchOptions.clonecopy(sso);
        ChemTermsFilterOption chemTermsFilterOption = sso.getChemTermsFilterOption();
        // The filter is cleared in the copy and applied by the decorator instead, so it is not
        // evaluated twice.
        sso.setChemTermsFilterOption(ChemTermsFilterOption.NULL);
        if (searcher == null) {
            searcher = new BaseMolSearch(sso);
        } else {
            // A replacement searcher keeps the current query and target, so the initialized flags
            // stay valid. Both must be non-null here or these calls receive null.
            searcher = new BaseMolSearch(transformer, sso);
            searcher.setQuery(query, excludedQueryAtoms);
            searcher.setTarget(new MoleculeGraphWrapper(target), excludedTargetAtoms);
        }
        searcher.setLicenseEnvironment(licenseEnvironment);
        searcher.setOrigTargetMayBeMarkush(isOrigTargetMayBeMarkush);

        // The decorator wraps the finished searcher, so license and Markush settings must be set
        // on the inner one before this point.
        if (!StringUtil.isNullOrEmpty(chemTermsFilterOption.getChemTermsFilter())) {
            searcher = new ChemTermsFilterDecorator(searcher, chemTermsFilterOption, sso.getSearchType());
        }
        parametersInitialized = true;
        // Clearing dirty after the rebuild keeps later initSearch calls from rebuilding again
        // until another option changes.
        searchOptions.setDirty(false);
    }

    protected final StructureMatcher getSearcher() {
        return searcher;
    }

    @Override
    public void addMatch(int queryAtomIndex, int targetAtomIndex) {
        // A second mapping for the same query atom replaces the first.
        preMatchMap.put(queryAtomIndex, targetAtomIndex);
        preMatchInitialized = false;
    }

    @Override
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        super.addMatch(queryAtoms, targetAtoms, length);
        preMatchInitialized = false;
    }

    @Override
    public void clearMatch() {
        super.clearMatch();
        preMatchInitialized = false;
    }

    /**
     * Utility method for checking a chemical terms filtering expression.
     * Calls jep compile.
     *
     * @param filteringExpression the jep expression
     * @throws ParseException if filteringExpression syntax error
     */
    public static void checkFilter(String filteringExpression) throws ParseException {
        checkFilter(filteringExpression, null);
    }

    /**
     * Utility method for checking a chemical terms filtering expression.
     * Calls jep compile.
     *
     * @param filteringExpression the jep expression
     * @param config              a file for user defined identifiers
     * @throws ParseException if filteringExpression syntax error
     */
    public static void checkFilter(String filteringExpression, File config) throws ParseException {
        new Evaluator(config).compile(filteringExpression, SearchContext.class);
    }

    /**
     * Indicates whether the original target may be a Markush structure. The default is true.
     * If it is false, the search target molecule is never considered as
     * a Markush structure (an 'R' atom matches only an 'R' atom).
     *
     * @param b false if the target should never be treated as a Markush structure, otherwise (default) true.
     */
    public void setOrigTargetMayBeMarkush(boolean b) {
        isOrigTargetMayBeMarkush = b;
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure Search", licenseEnvironment);
    }
}
