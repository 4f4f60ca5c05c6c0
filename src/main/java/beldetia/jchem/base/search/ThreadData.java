/*
 * Bundles everything one search worker thread needs, built once per thread from the shared
 * initialized search data. The constructor makes thread-local objects: a copied standardizer, a
 * new molecule search, an optional formula search, a cloned query and a caching matcher on that
 * clone. It then assembles the filter chain from them. A failure during filter assembly is logged
 * and turned into DatabaseSearchException, so no half-built instance is returned. Afterwards the
 * getters expose the parts without further changes.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.FilterLineAssembler;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.search.BaseMolSearch;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadData {

    private final static Logger LOG = Logger.getLogger(ThreadData.class.getName());

    /**
     * Filter chain assembled for this thread from the cloned query and its own matcher.
     */
    private final SearchFilter theFilter;
    /**
     * Null when formula search is disabled, so callers must check it before use.
     */
    private final FormulaSearch formulaSearch;

    private final BaseMolSearch molSearch;
    private final int threadId;
    private final TargetCollection targetCollection;
    private final MolSetSearchTimeRelated timeRelated;
    private final MolSetSearchInitializedData initializedData;
    private final QueryTargetStandardizer qtStandardizer;

    private final ConfigurationContext configContext;

    private final int threadCount;

    public ThreadData(TargetCollection targetCollection, MolSetSearchTimeRelated timeRelated,
            int threadId, MolSetSearchInitializedData initializedData, Molecule queryMol,
            ConfigurationContext configContext, int threadCount) throws DatabaseSearchException {
        this.targetCollection = targetCollection;
        this.threadId = threadId;
        this.timeRelated = timeRelated;
        this.initializedData = initializedData;
        this.threadCount = threadCount;

        //standardizer is not synchronized! therefore separate local copy is needed
        this.qtStandardizer = new QueryTargetStandardizer(initializedData.getQueryTargetStandardizer());

        if (initializedData.isFormulaSearchEnabled()) {
            this.formulaSearch = new FormulaSearch();
            this.formulaSearch.setQuery(initializedData.getFormulaSearchQuery());
            this.formulaSearch.setSearchType(initializedData.getFormulaSearchType());
        } else {
            this.formulaSearch = null;
        }

        this.molSearch = new BaseMolSearch(initializedData.getMolSearchOptions());

        // A null query is replaced by an empty molecule so the clone, matcher and filter assembly
        // always get a molecule.
        if (queryMol == null) {
            queryMol = new Molecule();
        }

        // The same cloned instance goes to both the matcher and the filter assembly, so they share
        // this thread's copy rather than the caller's query.
        Molecule queryMolecule = queryMol.clone();

        // separate matcher for this thread, built on the cloned query
        CachingStructureMatcher matcher = new CachingStructureMatcher(queryMolecule,
                molSearch, initializedData.isGenericTautomerSearch());

        // FilterChain construction. Reuse the already present local copies
        try {
            // Any exception during assembly, including runtime ones, is logged at SEVERE and
            // rethrown with the message "Invalid filter configuration".
            this.theFilter = FilterLineAssembler.assemble(targetCollection, initializedData.getJchemSearchOptions(),
                    queryMolecule, matcher, configContext, initializedData);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            throw new DatabaseSearchException("Invalid filter configuration", e);
        }

        // Assembly uses the constructor parameter directly, so the field is only set once the
        // filter chain has been built.
        this.configContext = configContext;
    }

    public TargetCollection getTargetCollection() {
        return targetCollection;
    }

    public BaseMolSearch getMolSearch() {
        return molSearch;
    }

    public int getThreadId() {
        return threadId;
    }

    public MolSetSearchTimeRelated getTimeRelated() {
        return timeRelated;
    }

    public MolSetSearchInitializedData getInitializedData() {
        return initializedData;
    }

    public QueryTargetStandardizer getQtStandardizer() {
        return qtStandardizer;
    }


    public SearchFilter getTheFilter() {
        return theFilter;
    }

    public FormulaSearch getFormulaSearch() {
        return formulaSearch;
    }

    public ConfigurationContext getConfigContext() {
        return configContext;
    }

    public int getThreadCount() {
        return threadCount;
    }

}
