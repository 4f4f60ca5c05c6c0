package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.matcher.StructureCarrier;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.HitFilterElement;
import beldetia.sss.search.pipeline.HomologyConverterElement;
import beldetia.sss.search.pipeline.QueryEnumeratorElement;
import beldetia.sss.search.pipeline.QueryTargetSwapper;
import beldetia.sss.search.pipeline.QueryValidatorElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.pipeline.SgroupExpander;
import beldetia.sss.search.pipeline.TimeoutHandler;
import beldetia.sss.search.pipeline.TrivialSearchCaseFilter;
import beldetia.sss.search.timeout.CountDownTimer;
import beldetia.sss.search.timeout.TimeLimits;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.ChemicalStructureUtil;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.transformation.Transformer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base class for molecule - molecule search objects. <e>For internal use only.</e>
 */
public class BaseMolSearch implements Licensable, StructureMatcher, SimpleSearcher {

    /**
     * Lazily built search pipeline; null means it must be rebuilt from the settings and stacks on
     * the next search call.
     */
    private BaseMolSearchPipelineElement core;
    private MolStack queryMolStack;
    /**
     * Set by setTarget and cleared by ensureCore once the pipeline has been given the new target
     * stack.
     */
    private boolean targetChanged;
    private MolStack targetMolStack;
    /**
     * Set by setQuery; ensureCore then clones the query and hands the new stack to the pipeline.
     */
    private boolean queryChanged;

    SearchSettings settings;

    /**
     * Constructs an instance with the given search options and transformer.
     * @param transformer
     * @param searchOptions
     * @see #BaseMolSearch(MolSearchOptions)
     */
    public BaseMolSearch(Transformer transformer, MolSearchOptions searchOptions) {
        this(new SearchSettings(transformer, searchOptions));
    }

    /**
     * Constructs an instance with the given search options and no transformers.
     * @param searchOptions
     * @see #BaseMolSearch(Transformer, MolSearchOptions)
     */
    public BaseMolSearch(MolSearchOptions searchOptions) {
        this(new SearchSettings(searchOptions));
    }

    /**
     * Constructs an instance with the given parameters.
     *
     * @param originalSearch an original search to copy search params from
     * @param searchOptions
     */
    public BaseMolSearch(BaseMolSearch originalSearch, MolSearchOptions searchOptions) {
        // The settings are copied, so changing the options here leaves the original search's
        // settings untouched.
        this.settings = new SearchSettings(originalSearch.settings);
        settings.setSearchOptions(searchOptions);

        // The new stacks are rebuilt from the original's BASEMOLSEARCH_INPUT layer and exclude
        // list, so no layers above the input are shared.
        this.queryMolStack = createMolStack(originalSearch.queryMolStack);

        this.targetMolStack = createMolStack(originalSearch.targetMolStack);
    }

    /**
     * Creates an empty molecule search pipeline with empty settings.
     */
    public BaseMolSearch() {
        settings = new SearchSettings();
    }

    /**
     * Constructs an instance with the given search settings. Usually transformer should be set through the settings.
     * @param settings containing search options and a transformer
     * @see #setTransformer(Transformer)
     * @see SearchSettings#setCommonTransformer(Transformer)
     */
    public BaseMolSearch(SearchSettings settings) {
        this.settings = settings;
    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public void setQuery(Molecule query) {
        setQuery(query, null);
    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public void setTarget(Molecule target) {
        setTarget(target, null);
    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public Molecule getMatchingQuery() {
        return core.getMatchingQuery();
    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public Molecule getMatchingTarget() {
        return core.getMatchingTarget();
    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public boolean isMatching() throws SearchException {
        // Matching and hit modes build different pipelines; switching mode ejects the core.
        ensureCore(SearchSettings.SearchHitMode.MATCHING);
        return findNextCoreHit() != null;
    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public SearchHit findFirstHit() throws SearchException {
        ensureCore(SearchSettings.SearchHitMode.HITS);
        // The core is reset so the hits restart from the first one, even after an earlier
        // findNextHit.
        core.reset();
        return findNextCoreHit();
    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public SearchHit findNextHit() throws SearchException {
        ensureCore(SearchSettings.SearchHitMode.HITS);
        // No reset here, so the iteration continues where the last call stopped.
        return findNextCoreHit();
    }

    private SearchHit findNextCoreHit() throws SearchException {
        Callable<SearchHit> search = new Callable<SearchHit>() {
            @Override
            public SearchHit call() throws Exception {
                return core.findNextHit();
            }
        };
        // Exceptions thrown by the core are wrapped by SearchUtil together with the query, target
        // and settings.
        return SearchUtil.invokeSearchWithExceptionWrapping(search, queryMolStack, targetMolStack, settings);
    }

    /**
     * Prepares the pipeline for a search: it validates the input, ejects the core on a mode
     * change, and passes on only the stacks that changed. The order matters because the query
     * clone must exist before it is handed to a new or existing core.
     */
    private void ensureCore(SearchSettings.SearchHitMode searchMode) throws SearchException {
        checkInput();

        // The hit mode lives in the shared settings, so a stale core built for the other mode must
        // be dropped.
        if (settings.searchHitMode != searchMode) {
            settings.searchHitMode = searchMode;
            ejectCore();
        }

        if (queryChanged) {
            // The query is cloned so that later pipeline stages cannot alter the molecule the
            // caller passed in.
            createClonedQueryMolStack();
        }

        if (core == null) {
            core = constructPipeline(settings);
            // The license is checked only when a pipeline is built, so reusing a core skips the
            // check.
            checkLicense();

            core.setQueryMolStack(queryMolStack);
            core.setTargetMolStack(targetMolStack);
            core.setPreMatcher(settings.preMatcher);

        } else {
            if (queryChanged) {
                core.setQueryMolStack(queryMolStack);
            }
            if (targetChanged) {
                core.setTargetMolStack(targetMolStack);
            }
            // A reset is needed so the next hit search starts over on the new inputs.
            if (queryChanged || targetChanged) {
                core.reset();
            }
        }

        // The flags are cleared only after the core has taken the new stacks; a failed license
        // check leaves them set, so the work is retried on the next call.
        targetChanged = false;
        queryChanged = false;
        
    }

    private void createClonedQueryMolStack() {
        // Only the top molecule of the current stack is cloned, and the exclude list is carried
        // over unchanged.
        final MoleculeGraphWrapper clonedQuery = new MoleculeGraphWrapper(queryMolStack.peekMol().asMolecule().clone());
        final int[] excludedAtoms = (int[]) queryMolStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        queryMolStack = createMolStack(clonedQuery, excludedAtoms);
    }

    private void checkInput() throws SearchException {
        if (queryMolStack == null) {
            throw new SearchException("Query is not set");
        } else if (targetMolStack == null) {
            throw new SearchException("Target is not set");
        }
    }

    /**
     * Builds the chain of decorators from the inside out: the core first, the timeout handler
     * outermost. Each wrapper sees the results of the elements it wraps.
     */
    private BaseMolSearchPipelineElement constructPipeline(SearchSettings settings) {
        final int searchType = settings.searchOptions.getSearchType();
        // search type 6: superstructure search
        final boolean isSuperstructureSearch = searchType == SearchConstants.SUPERSTRUCTURE;
        // A new timer is started for each pipeline build, and it is also stored in the shared
        // settings.
        final CountDownTimer countDownTimer = TimeLimits.countDownFrom(settings.searchOptions.getTimeoutLimitMilliseconds());
        settings.timeLimit = countDownTimer;
        SearchSettings internalSettings = isSuperstructureSearch
                ? getConvertedSettingsForSuperstructureSearch(settings)
                : settings;
        BaseMolSearchPipelineElement result = new BaseMolSearchCore(internalSettings);
        // Search type 5 skips query enumeration, validation and homology conversion.
        if (searchType != SearchConstants.DUPLICATE) {
            result = new QueryEnumeratorElement(internalSettings, result);
            result = new QueryValidatorElement(internalSettings, result);
            result = new HomologyConverterElement(internalSettings, result);
        }
        if (isSuperstructureSearch) {
            // In a superstructure search the query and target are swapped, so the inner elements
            // run a type 2 search on swapped inputs.
            result = new QueryTargetSwapper(result);
        }
        // The outer elements get the caller's settings, not the converted ones.
        result = new HitFilterElement(settings, result);
        result = new SgroupExpander(settings, result);
        result = new TrivialSearchCaseFilter(settings, result);
        result = new TimeoutHandler(countDownTimer, result);
        return result;
    }

    private static SearchSettings getConvertedSettingsForSuperstructureSearch(SearchSettings settings) {
        // The converted options start as type 2, and the other options are then copied in; the
        // query and target absolute-stereo flags are swapped to match the swapped roles.
        MolSearchOptions convertedOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        settings.searchOptions.clonecopyOptions(convertedOptions);

        if (settings.searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
            convertedOptions.setQueryAbsoluteStereo(settings.searchOptions.isTargetAbsoluteStereo());
            convertedOptions.setTargetAbsoluteStereo(settings.searchOptions.isQueryAbsoluteStereo());
        }
        SearchSettings resultSettings = new SearchSettings(settings);
        resultSettings.searchOptions = convertedOptions;
        return resultSettings;

    }

    /* For JavaDoc refer to interface StructureMatcher */
    @Override
    public void stop() {
        // Does nothing when no pipeline exists yet.
        if (core != null) {
            core.stop();
        }
    }

    /**
     * Sets a transformer for this search
     * @param transformer
     * @see SearchSettings#setCommonTransformer(Transformer)
     */
    @Override
    public void setTransformer(Transformer transformer) {
        settings.setCommonTransformer(transformer);
        ejectCore();
    }


    /**
     * Sets the query and the atoms that won't be treated as atoms in the query structure.
     *
     * @param query
     * @param excludedQueryAtoms atoms to be excluded.
     */
    @Override
    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        SearchUtil.checkNotNullQuery(query);
        // The exclude list is stored on the stack as a hauled item, and a null list is stored as
        // given.
        queryMolStack = createMolStack(new MoleculeGraphWrapper(query), excludedQueryAtoms);
        queryChanged = true;
        // Forced atom pairs refer to the old query's atoms, so they are discarded.
        settings.preMatcher.clearMatch();
    }

    /**
     * Sets the target and the atoms that won't be treated as atoms in the target structure.
     *
     * @param target
     * @param excludedTargetAtoms atoms to be excluded.
     */
    @Override
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        setTarget(new MoleculeGraphWrapper(target), excludedTargetAtoms);
    }

    /**
     * Sets the target structure and the atoms that won't be treated as atoms in the target structure.
     *
     * @param target Structure represented by a ChemicalStructure
     * @param excludedTargetAtoms atoms to be excluded.
     */
    @Override
    public void setTarget(ChemicalStructure target, int[] excludedTargetAtoms) {

        targetMolStack = createMolStack(target, excludedTargetAtoms);

        // clearMatch ejects the core only when forced pairs exist; otherwise the existing core is
        // reused with the new target.
        clearMatch();

        settings.preMatcher.clearMatch();
        targetChanged = true;
    }

    /**
     * Sets the target structure and the atoms that won't be treated as atoms in the target structure.
     *
     * @param structureCarrier Structure as StructureCarrier
     * @param excludedTargetAtoms atoms to be excluded.
     */
    public void setTarget(StructureCarrier structureCarrier, int[] excludedTargetAtoms) {
        assert structureCarrier.getStructure() != null;
        assert structureCarrier.getNonTautomerizedStructure() != null;
        // The non-tautomerized structure is used as the target; the asserts run only when
        // assertions are enabled.
        setTarget(structureCarrier.getNonTautomerizedStructure(), excludedTargetAtoms);
    }

    /**
     * Clears all matches set by {@link #addMatch(int[], int[], int)} previously.
     */
    @Override
    public void clearMatch() {
        if (!settings.preMatcher.empty()) {
            settings.preMatcher.clearMatch();
            ejectCore();
        }
    }

    /**
     * Ejects core if any, deletes all layers above BaseMolSearch level.
     */

    private void ejectCore() {
        core = null;
        if (queryMolStack != null) {
            // Layers above the input were built by the old pipeline and would be stale for a new
            // one.
            queryMolStack.deleteLayersAbove(MolStack.LayerName.BASEMOLSEARCH_INPUT);
        }
        if (targetMolStack != null) {
            targetMolStack.deleteLayersAbove(MolStack.LayerName.BASEMOLSEARCH_INPUT);
        }
    }

    /**
     * Adds a match pair: forces the matching of the specified query and target atoms.
     *
     * @param queryAtomIndex
     * @param targetAtomIndex
     */
    @Override
    public void addMatch(int queryAtomIndex, int targetAtomIndex) {
        settings.preMatcher.addMatch(queryAtomIndex, targetAtomIndex);
        ejectCore();
    }

    /**
     * Do we suspect the target of that search can be and/or contains transformed Markush atom?
     * @param isOrigTargetMayBeMarkush
     */
    @Override
    public void setOrigTargetMayBeMarkush(boolean isOrigTargetMayBeMarkush) {
        settings.isOrigTargetMayBeMarkush = isOrigTargetMayBeMarkush;
        ejectCore();
    }

    /**
     * <p>Controls whether the order of the undefined R-groups should be automatically set to 0 or not.
     * See the following code for example:</p>
     * <pre>
     *   printHits(new MolSearch(), "[R1][R2.1][R2][C]", "CC[R3][R3]");
     *   printHits(new MolSearch(), "[R1][R2.1][R2][C]", "CC[R3]O[R3]");
     * </pre>
     * <p>The first molecule has undefined order while the second has order 2 defined on the R3 atoms.</p>
     *
     * @param keepUndefRgroupOrder controls whether undefined R-groups order should be automatically set to 0 or not.
     * @see beldetia.struc.RgMolecule#rearrangeRgroupOrders()
     */
    @Override
    public void setKeepUndefRgroupOrder(boolean keepUndefRgroupOrder) {
        settings.keepUndefRgroupOrder = keepUndefRgroupOrder;
        ejectCore();
    }

    /**
     * <p>Returns all stereo descriptors computed of matching atoms and bonds of a <b>target molecule</b> (atoms and bonds determine by atom and bond pairs described in array <code>hit</code>).</p>
     *
     * <p>The presence of a descriptor indicates the corresponding stereo relationship needed for matching (one of the six: r, s, e, z, +, -)</p>
     *
     * @param hit - has a format as of {@link #findFirst()} methods
     * @return {@link java.util.Hashtable} describing the stereo relationship
     */
    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return core.getStereoMatchingDirections(hit);
    }

    /* For JavaDoc refer to interface Licensable */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure Search", settings.licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure Search", settings.licenseEnvironment);
    }

    /**
     * Set a license environment for license check.
     * @param licenseEnvironment
     */
    @Override
    public void setLicenseEnvironment(String licenseEnvironment) {
        settings.licenseEnvironment = licenseEnvironment;
        ejectCore();
    }

    /**
     * <p>A class shouldn't need to call this method in order to use its functions.
     * The structure (target) being searched for has to be set beforehand with some of the {@link #setTarget} method,
     * which class should use to achieve MolSearch functionality.</p>
     *
     * Adds match pairs: forces the matching of the specified query and target atoms.
     *
     * @param queryAtoms  forced query atoms
     * @param targetAtoms forced target atoms
     * @param length number of matching pairs (array length)
     */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        settings.preMatcher.addMatch(queryAtoms, targetAtoms, length);
        ejectCore();
    }

    /**
     * Starts search. Finds all hits of previously set target for entered query molecule.
     * <br> If there is no any hit found, null is returned.
     *
     * @return all of the found hits in an array.
     * @throws SearchException
     */
    public SearchHit[] findAllHits() throws SearchException {
        SearchHit hit = findFirstHit();
        // Returns null rather than an empty array when there are no hits.
        if (null == hit) return null;
        List<SearchHit> hitList = new ArrayList<>();
        for (SearchHit nextHit = hit;nextHit != null; nextHit = findNextHit()) {
            hitList.add(nextHit);
        }
        return hitList.toArray(new SearchHit[hitList.size()]);
    }

    /**
     * Simplification of {@link #findFirstHit()}. The first hit (atom list) is calculated and returned.
     * If no matches exist then null is returned.
     *
     * @return the first hit in an array of ints.
     *         <br> The index of the array is the index of the atom of the query structure.
     *         <br> The value of the array is the index of the atom in the target structure that the given query atom is matched to.
     * @throws SearchException
     */
    public final int[] findFirst() throws SearchException {
        final SearchHit hit = findFirstHit();
        return hit != null ? hit.getSingleHit() : null;
    }

    /**
     * Gets the query structure for successful, substructure searches.
     *
     * @return the matching query structure for match
     */
    public Molecule getQuery() {
        return queryMolStack == null ? null
                : ChemicalStructureUtil.chemicalStructure2Molecule(queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT));
    }

    /**
     * Gets the target structure for successful, substructure searches.
     *
     * @return the matching (extended form?) target for match
     */
    public Molecule getTarget() {
        return targetMolStack == null ? null
                : ChemicalStructureUtil.chemicalStructure2Molecule(targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT));
    }

    /**
     * Returns all atom-indices in query.searchData that the input query atom maps to. The resulting bitset
     * is relative to the <code>getTarget()</code>'s atom indices. For N atoms in mol N+1, N+2, ... bits are set.
     *
     * @param queryAtomNo the index of the queried atom.
     * @return the atom-indices that input queryAtomNo matches.
     */
    final BitSet getMatchingAtoms(int queryAtomNo) throws SearchException {
        int[] hit;
        // Bits at or above the atom count mark implicit-hydrogen matches. A negative entry -k sets
        // bit atomCount+k, and MIN_VALUE maps to atomCount+0.
        BitSet appears = new BitSet(getTarget().getAtomCount());
        SearchHit searchHit;
        // Loops over every hit; searchHit is always assigned before the update expression runs,
        // because the loop body finishes with findNextHit.
        for (hit = findFirst(); hit != null; hit = searchHit == null ? null : searchHit.getSingleHit()) {
            if (hit[queryAtomNo] >= 0) {
                appears.set(hit[queryAtomNo]);
            } else {
                int heavyNeighbour = (hit[queryAtomNo] != Integer.MIN_VALUE ? -hit[queryAtomNo] : 0);
                appears.set(heavyNeighbour + getTarget().getAtomCount());
            }
            searchHit = findNextHit();
        }
        return appears;
    }

    private MolStack createMolStack(MolStack ms) {
        if (ms == null) {
            return null;
        }
        return createMolStack(ms.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT),
                (int[]) ms.getJunk(MolStack.HauledLabel.EXCLUDE_LIST));
    }

    private MolStack createMolStack(ChemicalStructure molecule, int[] excludedQueryAtoms) {
        MolStack ms = new MolStack(molecule, MolStack.LayerName.BASEMOLSEARCH_INPUT);
        ms.addJunk(MolStack.HauledLabel.EXCLUDE_LIST, excludedQueryAtoms);
        return ms;
    }

}
