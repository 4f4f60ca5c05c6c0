/*
 * Runs one structure search step in a pipeline: it takes query and target structure stacks, adds
 * prepared layers to them, picks a search mode from both structures and the options, builds the
 * matching searcher and returns hits mapped back to the input layers. Query and target layers are
 * built in createLayers, either by Markush aromatization or by the configured transformer plus an
 * optional generic tautomer layer. Three flags record whether the query, target and searcher are
 * current; the two stack setters clear them, and findNextHit calls initSearch, which rebuilds only
 * what is stale. Both stacks must be set before findNextHit is called. A change of search mode
 * creates a new searcher and forces both stacks to be passed to it again.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.matcher.AliphaticBondMatcherFactory;
import beldetia.sss.search.matcher.RegionalizedBondMatcherFactory;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.tautomer.AromaticTautomerExtender;
import beldetia.sss.search.tautomer.FragmentAwareGenericTautomerizator;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.sss.search.util.LocalReactionUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.EmptyArrays;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.ChemicalStructureUtil;
import com.beldetia.search.model.Feature;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.transformers.ChainedTransformer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search pipeline element that selects the concrete searcher for the given query, target and search options,
 * runs it and maps its hits back to the input structures.
 */
public class BaseMolSearchCore implements BaseMolSearchPipelineElement {

    /**
     * Written to only at FINER level, to list the ambiguous rings found during Markush
     * aromatization.
     */
    static final Logger LOGGER = Logger.getLogger(BaseMolSearch.class.getName());
    /**
     * One shared hit with an empty atom map, returned in MATCHING hit mode where only match or no
     * match counts; getTransformedSearchHit passes it through without mapping.
     */
    static final SearchHit SEARCH_HIT_INDICATOR = new SearchHit(EmptyArrays.INT2D);


    /**
     * The concrete searcher before it is wrapped in a PolymerTransformer.
     */
    private ExtendedSearcherBase wrappedSearcher;

    // ------------------------------------------------------------------------------
    // Search implementation state
    // ------------------------------------------------------------------------------
    private enum SearchMode {
        /**
         * selectSearchMode never returns this value, so it exists only as the initial mode;
         * createSearcher returns null for it, which makes findNextHit return null.
         */
        UNKNOWN_SEARCH_MODE,
        SUBSTRUCTURE_SEARCH_MODE,
        RGROUP_SEARCH_MODE,
        REACTION_SEARCH_MODE,
        MARKUSH_SEARCH_MODE,
        MARKUSH_DUPLICATE_SEARCH_MODE,
        MARKUSH_HOMOLOGY_SEARCH_MODE,
        HOMOLOGY_QUERY_SEARCH_MODE,
        UNDEFINED_RATOM_SEARCH_MODE,
    }

    /**
     * For optimization reasons its possible to keep some initialization state through reusing queries and targets.
     */
    private SearchMode searchMode = SearchMode.UNKNOWN_SEARCH_MODE;
    /**
     * Each flag that is false makes initSearch rebuild that part; initSearcher clears the query
     * and target flags so that a newly created searcher receives both stacks.
     */
    private boolean queryInitialized = false;
    private boolean targetInitialized = false;
    private boolean searcherInitialized = false;
    /**
     * True until the first raw hit is requested in non-MATCHING mode; it picks findFirstHit over
     * findNextHit, and reset sets it back to true.
     */
    private boolean firstSearchState = true;

    // ------------------------------------------------------------------------------
    // Search implementation members
    // ------------------------------------------------------------------------------

    /**
     * The target structure prepared for the searcher; reset whenever a new target is set.
     */
    private ChemicalStructure target;

    /**
     * The query structure; replaced by the prepared query when the search is initialized.
     */
    private ChemicalStructure query;

    /**
     * The current search implementation, created when the searcher is initialized.
     */
    public ExtendedSearcherBase searcher;

    /**
     * Created lazily by initStereoMatchers and kept for every later searcher; null means that kind
     * of stereo is not checked.
     */
    private TetrahedralMatcher tetrahedralMatcher;
    private DoubleBondMatcher doubleBondMatcher;

    // ------------------------------------------------------------------------------
    // Search input members
    // ------------------------------------------------------------------------------

    private MolStack targetMolStack;

    /**
     * Hits from the searcher refer to this stack's SEARCHER_ORIG_INPUT layer and are mapped back
     * to its BASEMOLSEARCH_CORE_INPUT layer.
     */
    private MolStack queryMolStack;

    /**
     * Attached to the outer searcher in initSearcher only when it is not empty.
     */
    private PreMatchMatcher preMatcher = new PreMatchMatcher();

    // ------------------------------------------------------------------------------
    // settings
    // ------------------------------------------------------------------------------

    /**
     * The source of the search settings.
     */
    private SearchSettings searchSettings;


    // searchOptions validate --------------------------------------------------------------

    private void validateSearchOptions(MolSearchOptions searchOptions) {
        // Only the NULL filter option is accepted; any other value fails with
        // IllegalArgumentException.
        if (!ChemTermsFilterOption.NULL.equals(searchOptions.getChemTermsFilterOption())) {
            throw new IllegalArgumentException("Chem Terms filtering is not supported.");
        }
    }

    // constructor ----------------------------------------------------------------------------------------

    public BaseMolSearchCore(SearchSettings settings) {
        // Options are checked once, at construction, so an unsupported filter fails before any
        // stack is set.
        searchSettings = settings;
        validateSearchOptions(searchSettings.searchOptions);
    }

    // query/target set setters------------------------------------------------------------------------------

    @Override
    public void setTargetMolStack(MolStack molStack) {
        targetMolStack = molStack;
        // Ensures the input layer exists, so the getMol call below and later hit mapping can refer
        // to it by name.
        targetMolStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        ChemicalStructure mol = targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        SearchUtil.checkNotNullTarget(mol);

        // An RgMolecule with no R-group definitions is replaced by a clone of its root, so the
        // node count assertion runs on the root structure.
        if (mol.canRepresent(Feature.MARKUSH)) {
            if (mol.asMolecule() instanceof RgMolecule) {
                RgMolecule rgMol = (RgMolecule) mol.asMolecule();
                if (rgMol.getRgroupCount() == 0) {
                    mol = new MoleculeGraphWrapper(rgMol.getRoot().clone());
                }
            }
        }
        assert mol.getNodeCount() != 0;

        // Dropping the prepared target and clearing the flag makes the next initSearch rebuild the
        // target layers and choose the search mode again.
        target = null;
        targetInitialized = false;
    }

    // query set logic ----------------------------------------------------------------

    private void resetPreconditions() {
        // trigger query reinitialization
        queryInitialized = false;
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        queryMolStack = molStack;
        queryMolStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        // Until initSearch runs, query holds the input layer; initSearch then replaces it with the
        // prepared top layer.
        query = queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        SearchUtil.checkNotNullQuery(query);
        assert query != null && query.getNodeCount() > 0;

        // Clears only queryInitialized; the next findNextHit rebuilds the query layers, picks the
        // mode again and passes the query to the searcher.
        resetPreconditions();
    }



    /**
     * Returns the query as given on the input layer, not the prepared one; getTransformedSearchHit
     * uses it to drop R-group atom mappings.
     */
    public Molecule getQuery() {
        return queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT).asMolecule();
    }

    @Override
    public Molecule getMatchingQuery() {
        // After initialization this is the prepared query that the searcher matches against, not
        // the input structure.
        return ChemicalStructureUtil.chemicalStructure2Molecule(query);
    }

    @Override
    public Molecule getMatchingTarget() {
        // target is null from setTargetMolStack until the next initSearch stores the prepared
        // target.
        return ChemicalStructureUtil.chemicalStructure2Molecule(target);
    }

    /**
     * Finds the next hit (match) of the query inside the target.
     *
     * @return the next hit or null if no more hits are present
     * @throws SearchException
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        // initSearch returns false only when no searcher could be created for the current mode,
        // and then there are no hits.
        if (!initSearch()) {
            return null;
        }
        // The raw hit uses the searcher's atom indices; the next step maps them to the input
        // layers.
        SearchHit hit = findNextRawHit();
        return getTransformedSearchHit(hit);
    }


    @Override
    public void stop() {
        // searcher is null until the first successful initSearch, so stop before that does
        // nothing.
        if (searcher != null) {
            searcher.stop();
        }
    }

    /**
     * Pre-processes the query and target objects.
     *
     * @param molStack the structure stack to add the layers to
     */
    private void createLayers(MolStack molStack, boolean isQuery) throws SearchException {
        molStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        // Removing every layer above the input lets repeated initialization start again from the
        // input structure instead of stacking new layers on old transformed or tautomer layers.
        molStack.deleteLayersAbove(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);

        ChemicalStructure mol = molStack.peekMol();
        // When Markush aromatization applies, it replaces the normal transformation, and no
        // generic tautomer layer is added.
        boolean markushAromatizationRequired = mol.canRepresent(Feature.MARKUSH) && isMarkushAromatizationRequired(isQuery, mol.asMolecule());

        if (markushAromatizationRequired) {
            addMarkushTransformedLayer(molStack);
        } else {
            addNormalTransformedLayer(molStack, isQuery);
            addGenericTautomerSearchRepresentations(molStack, isQuery);
        }

        // Registers the SEARCHER_ORIG_INPUT layer on the target stack after its transformations;
        // the query's matching layer is added in setSubSearcherQuery, and hits are mapped from
        // these layers.
        if (!isQuery) {
            molStack.amendLayer(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        }
    }

    private void addGenericTautomerSearchRepresentations(MolStack molStack, boolean isQuery) {
        // The layer is added to the target when target tautomers are on, and to both query and
        // target when query tautomers are on; for example, with only the query flag set, a target
        // still gets the layer, and with only the target flag set, a query does not.
        if ((!isQuery && searchSettings.isGenericTautomerUsedForTarget()) || searchSettings.isGenericTautomerUsedForQuery()) {
            if (searchSettings.isRegionalizedElectronMatching()) {
                // The current top layer is optionally decorated with generic tautomer regions and
                // then any-bondized; the result is extended below in place.
                Molecule genericTautomerDecoratedMol = searchSettings.isTargetGenericTautomerDecorationNeeded() ? TautomerUtil.decorateGenericTautomerRegions(molStack.peekMol(), 100).asMolecule() : molStack.peekMol().asMolecule();
                Molecule genericTautomer = TautomerUtil.anyBondize(genericTautomerDecoratedMol);

                // Three separate extender passes run on the same tautomer molecule in a fixed
                // order, each against the current top layer; this layer is added without atom
                // maps, unlike the one from addGenericTautomerLayer.
                new AromaticTautomerExtender(genericTautomer, molStack.peekMol().asMolecule()).fuseIntersectingAromaticRegionsToTautomerRegion();
                new AromaticTautomerExtender(genericTautomer, molStack.peekMol().asMolecule()).fuseDoubleBondsNextToAromaticTautomerRegion();
                new AromaticTautomerExtender(genericTautomer, molStack.peekMol().asMolecule()).fuseIntersectingTautomerRegions();


                molStack.addLayer(MolStack.LayerName.TAUTOMER_REPRESENTATION, genericTautomer);
            } else {
                addGenericTautomerLayer(molStack);
            }
        }
    }

    private void addNormalTransformedLayer(MolStack molStack, boolean isQuery) throws SearchException {
        Molecule preTransformed = molStack.peekMol().asMolecule();
        // A reaction mapping is computed for targets, and for queries only in duplicate search.
        if ((!isQuery || searchSettings.searchOptions.getSearchType() == SearchConstants.DUPLICATE) && preTransformed.isReaction()) {
            preTransformed = calculateReactionMapping(preTransformed);
        }
        // Queries use the sub transformer and targets use the super transformer.
        ChainedTransformer transformer = isQuery ? searchSettings.getSubTransformer() : searchSettings.getSuperTransformer();
        if (transformer != null && !transformer.isEmptyAromatizer()) {
            // The transformer works on a clone, so the layer below keeps the untransformed
            // molecule, and the old-to-new and new-to-old maps are stored so that hits can be
            // mapped back.
            Molecule transformedMolecule = preTransformed.clone();
            try {
                AtomIndexMapper aim = transformer.transform(transformedMolecule);
                molStack.addLayer(MolStack.LayerName.TRANSFORMED, transformedMolecule, aim.getOldToNew().getMap(), aim.getNewToOld().getMap());
            } catch (TransformationException e) {
                throw new SearchException(e);
            }
        } else {
            // With no transformer, or one that is only an empty aromatizer, the same molecule
            // becomes the TRANSFORMED layer without atom maps.
            molStack.addLayer(MolStack.LayerName.TRANSFORMED, preTransformed);
        }
    }

    private Molecule calculateReactionMapping(Molecule preTransformed) {
        RxnMolecule reactionPartOfPreTransformed = null;

        // Only a reaction that is not fully mapped is cloned and mapped, so the molecule on the
        // lower layer is not changed; any other input is returned as it is.
        if (preTransformed instanceof RxnMolecule && !LocalReactionUtil.areAllComponentsFullyMapped((RxnMolecule) preTransformed)) {
            preTransformed = preTransformed.clone();
            reactionPartOfPreTransformed = (RxnMolecule) preTransformed;
        }

        if (reactionPartOfPreTransformed != null) {
            SearchUtil.calculateReactionMapping(reactionPartOfPreTransformed);
        }
        return preTransformed;
    }

    private void addMarkushTransformedLayer(MolStack molStack) {
        Molecule molecule = molStack.peekMol().asMolecule();
        // A Supergraph is used as it is; any other Markush molecule is aromatized on a clone.
        if (!(molecule instanceof Supergraph)) {
            molecule = markushAromatize(molecule);
        }
        molStack.addLayer(MolStack.LayerName.TRANSFORMED, molecule);
    }

    private Molecule markushAromatize(Molecule molecule) {
        // for markush search aromatization
        Molecule aromatizedMolecule = molecule.clone();
        MarkushAromata ma = new MarkushAromata();
        // aromatize changes the clone in place; the returned ambiguous ring lists are used only
        // for logging.
        int[][] ambigRings = ma.aromatize(aromatizedMolecule);

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Markush aromatization: ambiguous rings: ");
            for (int[] vector : ambigRings) {
                LOGGER.finer(Arrays.toString(vector));
            }
        }
        return aromatizedMolecule;
    }

    /**
     * Only targets, or queries in duplicate search, qualify; for example, a substructure query
     * always returns false, while a Markush target with Markush search enabled returns true.
     */
    private boolean isMarkushAromatizationRequired(boolean isQuery, Molecule molecule) {
        // for markush structures aromatization must be performed
        return (!isQuery || searchSettings.searchOptions.getSearchType() == SearchConstants.DUPLICATE) && searchSettings.searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(molecule);
    }

    private void addGenericTautomerLayer(MolStack molStack) {

        FragmentAwareGenericTautomerizator gt = new FragmentAwareGenericTautomerizator(molStack.peekMol().asMolecule(), 2, 4);
        molStack.addLayer(MolStack.LayerName.TAUTOMER_REPRESENTATION, gt.getTautomer(), gt.getFwdMap(), gt.getBwdMap());
    }


    /**
     * Lazily creates the stereo matchers required by the stereo search options.
     */
    private void initStereoMatchers() {

        // With STEREO_IGNORE no matcher is created; otherwise each matcher is created once and
        // only if its kind of stereo is not ignored in the options.
        if (searchSettings.searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE) {
            if (tetrahedralMatcher == null && !searchSettings.searchOptions.isIgnoreTetrahedralStereo()) {
                tetrahedralMatcher = new TetrahedralMatcher();
            }

            if (doubleBondMatcher == null && !searchSettings.searchOptions.isIgnoreDoubleBondStereo()) {
                doubleBondMatcher = new DoubleBondMatcher();

            }
        }
    }

    private SearchHit findNextRawHit() throws SearchException {
        SearchHit hit;
        // In MATCHING mode every call asks isMatching again, and firstSearchState is left
        // unchanged.
        if (searchSettings.searchHitMode == SearchSettings.SearchHitMode.MATCHING) {
            hit = searcher.isMatching() ? SEARCH_HIT_INDICATOR : null;
        } else {
            // The first call after reset uses findFirstHit and later calls use findNextHit.
            hit = firstSearchState ? searcher.findFirstHit() : searcher.findNextHit();
            firstSearchState = false;
        }
        return hit;
    }

    private SearchHit getTransformedSearchHit(SearchHit hit) {
        // if match mode then hits are indefinite anyway
        if (searchSettings.searchHitMode != SearchSettings.SearchHitMode.MATCHING && hit != null) {

            // but if its not, hits must be mapped back to their molstack
            MolStackMapper queryMapper = queryMolStack.getMapper(MolStack.LayerName.SEARCHER_ORIG_INPUT, MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
            MolStackMapper targetMapper;
            // For Markush SG search the target indices are kept as they are; the unwrapped
            // searcher is checked because the outer one is a PolymerTransformer.
            if (wrappedSearcher instanceof MarkushSGSearch || searcher instanceof MarkushSGSearch) {
                // TODO: this special case should be eliminated
                targetMapper = targetMolStack.getIdentityMapper();
            } else {
                targetMapper = targetMolStack.getMapper(MolStack.LayerName.SEARCHER_ORIG_INPUT, MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
            }

            SearchHit transformedHit = SearchHitUtils.transformHit(hit, queryMapper, targetMapper);

            // Duplicate search returns the mapped hit whole; other search types drop the mappings
            // of atoms that lie in the original query's R-group definitions.
            if (searchSettings.searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                return transformedHit;
            }
            return SearchHitUtils.removeMappingOfAtomsInRGroup(transformedHit, getQuery());
        } else {
            return hit;
        }
    }

    private void setSubSearcherQuery() throws SearchException {
        SearchUtil.checkNotNullQuery(query);
        // Any earlier SEARCHER_ORIG_INPUT layer is removed, so the stack has exactly one such
        // layer, holding the prepared query, before it goes to the searcher.
        queryMolStack.deleteLayers(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        queryMolStack.addChemicalStructureLayer(MolStack.LayerName.SEARCHER_ORIG_INPUT, query, null, null);
        searcher.setQueryMolStack(queryMolStack);

        // In verbose mode the prepared query is printed as cxsmarts; if that export fails, as mrv;
        // if both fail, the stack trace is printed.
        if (searchSettings.searchOptions.verbose) {
            try {
                System.err.println("Next enumerated: " + MolExporter.exportToFormat(query.asMolecule(), "cxsmarts"));
            } catch (IOException e) {
                try {
                    System.err.println("Next enumerated: " + MolExporter.exportToFormat(query.asMolecule(), "mrv"));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void setSubSearcherTarget() {
        // The target stack already has its SEARCHER_ORIG_INPUT layer from createLayers.
        searcher.setTargetMolStack(targetMolStack);
    }


    /**
     * Checks in this order: undefined R-atom group matching, then a Markush target in
     * substructure, full or full-fragment search, then Markush duplicate search, and otherwise
     * R-group, reaction, homology query or plain substructure mode. It may rewrite the options'
     * undefined R-atom setting to UNDEF_R_MATCHING_ALL, so callers that must keep their options
     * pass a copy.
     */
    private static SearchMode selectSearchMode(final ChemicalStructure queryParam, final ChemicalStructure targetParam, final MolSearchOptions searchOptionsParam, final boolean isOrigTargetMayBeMarkush) throws SearchException {
        final int searchType = searchOptionsParam.getSearchType();
        final int undefRAtom = searchOptionsParam.getUndefinedRAtom();
        final Molecule q = queryParam.asMolecule().getSimplifiedMolecule();
        final boolean markushEnabled = searchOptionsParam.isMarkushEnabled();
        // Example: a substructure search with group matching and a query holding an undefined
        // R-atom, without exact query atom matching, selects UNDEFINED_RATOM_SEARCH_MODE; in
        // duplicate or exact matching the option is switched to ALL, or an exception is thrown if
        // it is not plain group matching.
        if (searchOptionsParam.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(q)) {
            // supported cases
            // 1) Markush target option must be disabled
            // 2) SearchConstants.DUPLICATE search option must be disabled
            if (markushEnabled && isMarkushTarget(targetParam)) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not supported for Markush search. Please choose any atom option for undefined R-atom matching.");
            }
            if (searchType != SearchConstants.DUPLICATE && !searchOptionsParam.isExactQueryAtomMatching()) {
                return SearchMode.UNDEFINED_RATOM_SEARCH_MODE;
            }
            if (undefRAtom != SearchConstants.UNDEF_R_MATCHING_GROUP) {
                if (searchType == SearchConstants.DUPLICATE) {
                    throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent with duplicate search.");
                } else {
                    throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent with exact query atom matching.");
                }
            } else {
                searchOptionsParam.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
            }
        }
        // All four conditions must hold; if neither side contains homology, plain Markush search
        // is chosen.
        if (markushEnabled && isOrigTargetMayBeMarkush && (searchType == SearchConstants.SUBSTRUCTURE || searchType == SearchConstants.FULL || searchType == SearchConstants.FULL_FRAGMENT) && isMarkushTarget(targetParam)) {
            final boolean qHasHomology = HomologyUtil.containsHomology(q);
            final boolean tHasHomology = HomologyUtil.containsHomology(targetParam.asMolecule());
            if (!tHasHomology && !qHasHomology) {
                return SearchMode.MARKUSH_SEARCH_MODE;
            } else {
                // Group-with-H options cannot be used with homology, and plain group matching is
                // switched to ALL before the mode is chosen.
                if (undefRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP_H || undefRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY) {
                    throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for Markush homology search.");
                }
                if (undefRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP) {
                    searchOptionsParam.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
                }
                // A query with R-groups against a target whose only Markush features are homology
                // uses R-group search.
                if (isRgSearchMode(q) && !isMarkushMoleculeExceptHomology(targetParam.asMolecule())) {
                    return SearchMode.RGROUP_SEARCH_MODE;
                } else {
                    return SearchMode.MARKUSH_HOMOLOGY_SEARCH_MODE;
                }
            }
        } else if (searchType == SearchConstants.DUPLICATE && isOrigTargetMayBeMarkush && (isMarkush(targetParam) || isMarkush(queryParam))) {
            // Markush duplicate search rejects group-with-H options and switches plain group
            // matching to ALL.
            if (undefRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP_H || undefRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for Markush SearchConstants.DUPLICATE search.");
            } else if (undefRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP) {
                searchOptionsParam.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
            }
            return SearchMode.MARKUSH_DUPLICATE_SEARCH_MODE;
        } else {
            // Query homology is handled only when narrow translation is set to ALL.
            final boolean handleQHomology = searchOptionsParam.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
            // The order matters: an R-group query is never checked as a reaction or as a homology
            // query.
            if (isRgSearchMode(q)) {
                return SearchMode.RGROUP_SEARCH_MODE;
            }
            if (q instanceof RxnMolecule) {
                return SearchMode.REACTION_SEARCH_MODE;
            }
            if (handleQHomology && HomologyUtil.containsHomology(q)) {
                return SearchMode.HOMOLOGY_QUERY_SEARCH_MODE;
            } else if (MulticenterTransform.hasTransformableMulticenters(targetParam.asMolecule())) {
                return SearchMode.SUBSTRUCTURE_SEARCH_MODE;
            }
            return SearchMode.SUBSTRUCTURE_SEARCH_MODE;
        }
    }

    private static boolean isMarkush(ChemicalStructure targetParam) {
        // Applied to both query and target in the duplicate search check.
        return targetParam.canRepresent(Feature.MARKUSH) && Supergraph.isMarkushMolecule(targetParam.asMolecule());
    }

    private static boolean isMarkushTarget(ChemicalStructure target) {
        return target.canRepresent(Feature.MARKUSH) && Supergraph.isMarkushMolecule(target.asMolecule());
    }

    private static boolean isMarkushMoleculeExceptHomology(Molecule target) {
        // A Supergraph answers from its expanded Markush features; any other molecule is checked
        // by ExpansionUtilHelper.
        if (target instanceof Supergraph) {
            return ((Supergraph) target).hasExpandedMarkushFeature(true);
        }
        return ExpansionUtilHelper.isMarkushMoleculeExceptHomology(target);
    }

    private static boolean isRgSearchMode(Molecule q) {
        // An RgMolecule with zero R-groups does not count, so it falls through to the other mode
        // checks.
        return q instanceof RgMolecule && ((RgMolecule) q).getRgroupCount() > 0;
    }

    private void setSearchMode(SearchMode mode) {
        // Reselecting the same mode keeps the existing searcher; only a change forces a new one.
        if (searchMode != mode) {
            searchMode = mode;
            // going to initialize if search mode has changed
            searcherInitialized = false;
        }
    }

    // init search and reinit basemolsearch if previous search existed-----------------------------------------------

    private boolean initSearch() throws SearchException {
        // Matchers are created before the searcher, so createSearcher can attach them.
        initStereoMatchers();

        // Superstructure search is rejected on every call, before any layers are built.
        if (searchSettings.searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
            throw new UnsupportedOperationException();
        }
        // Any stale part restarts hit enumeration from the first hit.
        if (!searcherInitialized || !queryInitialized || !targetInitialized) {
            reset();
        }

        // This changes the shared settings object, so the Markush target path is skipped in
        // selectSearchMode for this and any later search that uses these settings.
        if (searchSettings.isGenericTautomerUsedForTarget()) {
            searchSettings.isOrigTargetMayBeMarkush = false;
        }


        // UnsupportedQueryException passes through as it is; any other failure during query
        // preparation is wrapped in one, with the original message.
        if (!queryInitialized) {
            try {
                createLayers(queryMolStack, true);
                query = queryMolStack.peekMol();
            } catch (UnsupportedQueryException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsupportedQueryException("Error during query initialization: " + e.getMessage(), e);
            }
        }
        if (!targetInitialized) {
            createLayers(targetMolStack, false);
            target = targetMolStack.peekMol();
        }
        // The mode depends on both structures, so a change to either side makes initSearch choose
        // it again.
        if (!queryInitialized || !targetInitialized) {
            setSearchMode(selectSearchMode(query, target, searchSettings.searchOptions, searchSettings.isOrigTargetMayBeMarkush));
        }
        // A new searcher gets its parameters here, and initSearcher clears both data flags, so the
        // blocks below pass both stacks to it even if they did not change.
        if (!searcherInitialized) {
            if (!initSearcher()) {
                return false;
            }
            setParameters();
        }

        if (!queryInitialized) {
            setSubSearcherQuery();
            queryInitialized = true;
        }
        if (!targetInitialized) {
            setSubSearcherTarget();
            targetInitialized = true;
        }

        // Checked after setup: an expanded Supergraph target with Markush search disabled fails
        // with IllegalArgumentException.
        if (target.canRepresent(Feature.MARKUSH) && target.asMolecule() instanceof Supergraph && ((Supergraph) target.asMolecule()).hasExpandedMarkushFeature(true) && !searchSettings.searchOptions.isMarkushEnabled()) {
            throw new IllegalArgumentException("Target is Markush structure but markushEnabled is false!");
        }
        return true;
    }

    private boolean initSearcher() throws SearchException {
        // Null only for a mode without a searcher, which makes initSearch return false.
        ExtendedSearcherBase newSearcher = createSearcher();
        if (newSearcher == null) {
            return false;
        }

        // The unwrapped searcher is kept for the Markush check in getTransformedSearchHit; the
        // PolymerTransformer wrapper is the searcher that runs.
        wrappedSearcher = newSearcher;
        newSearcher = new PolymerTransformer(newSearcher);


        // The pre-match matcher is attached to the outer wrapper, not to the concrete searcher.
        if (!preMatcher.empty()) {
            newSearcher.addMatcher(preMatcher);
        }

        searcher = newSearcher;
        queryInitialized = false;
        targetInitialized = false; // force reset
        searcherInitialized = true;
        return true;
    }

    /**
     * Responsible for creating the specific concrete search object taylored to the search mode.
     *
     * @return the searcher instance to run the search, or null for an unknown search mode
     */
    private ExtendedSearcherBase createSearcher() throws SearchException {
        // Stereo matchers are attached only where the stereo options created them; the R-group,
        // Markush duplicate and undefined R-atom searchers get none, and only substructure search
        // gets tautomer bond matching.
        switch (searchMode) {
            case SUBSTRUCTURE_SEARCH_MODE: {
                StructureSearch structureSearch = new StructureSearch();
                addTetrahedralMatcher(structureSearch);
                addDoubleBondMatcher(structureSearch);
                addTautomerMatcher(structureSearch);
                return structureSearch;
            }
            case RGROUP_SEARCH_MODE: {
                RgSearch rgSearch = new RgSearch();
                rgSearch.setLicenseEnvironment(searchSettings.licenseEnvironment);
                return rgSearch;
            }
            case REACTION_SEARCH_MODE: {
                // The reaction searcher comes from SearchPortal and gets only the double bond
                // stereo matcher.
                ExtendedSearcherBase reactionSearch = SearchPortal.getReactionSearch();
                addDoubleBondMatcher(reactionSearch);
                return reactionSearch;
            }
            case MARKUSH_SEARCH_MODE: {
                MarkushSGSearch markushSearch = new MarkushSGSearch();
                addDoubleBondMatcher(markushSearch);
                markushSearch.setLicenseEnvironment(searchSettings.licenseEnvironment);
                return markushSearch;
            }
            case MARKUSH_DUPLICATE_SEARCH_MODE: {
                return new MarkushDuplicateSearch();
            }
            case MARKUSH_HOMOLOGY_SEARCH_MODE: {
                HomologySGSearch homologySGSearch = new HomologySGSearch();
                addDoubleBondMatcher(homologySGSearch);
                return homologySGSearch;
            }
            case HOMOLOGY_QUERY_SEARCH_MODE: {
                HomologySGSearch homologySGSearch = new HomologySGSearch(true);
                addTetrahedralMatcher(homologySGSearch);
                addDoubleBondMatcher(homologySGSearch);
                return homologySGSearch;
            }
            case UNDEFINED_RATOM_SEARCH_MODE: {
                UndefinedRAtomSearch undefinedRAtomSearch = new UndefinedRAtomSearch();
                undefinedRAtomSearch.setKeepGroupOrder(searchSettings.keepUndefRgroupOrder);
                return undefinedRAtomSearch;
            }
            default: {
                return null;
            }
        }
    }

    private void addTautomerMatcher(StructureSearch structureSearch) {
        // Regionalized electron matching adds both bond matcher factories, regionalized first and
        // then aliphatic.
        if (searchSettings.isRegionalizedElectronMatching()) {
            structureSearch.addBondMatcherFactory(new RegionalizedBondMatcherFactory());
            structureSearch.addBondMatcherFactory(new AliphaticBondMatcherFactory());
        }
    }

    /**
     * Adds the tetrahedral stereo matcher to a searcher, if one is used.
     */
    private void addTetrahedralMatcher(ExtendedSearcherBase searcher) {
        if (tetrahedralMatcher != null) {
            searcher.addMatcher(tetrahedralMatcher);
        }
    }

    private void addDoubleBondMatcher(ExtendedSearcherBase searcher) {
        if (doubleBondMatcher != null) {
            searcher.addMatcher(doubleBondMatcher);
        }
    }


    private void forceImpliedSettings(MolSearchOptions sso) {
        // Only exact charge matching in duplicate search sets implicit H matching to 3, and only
        // on the searcher's copy of the options.
        if (searchSettings.searchOptions.getChargeMatching() == SearchConstants.CHARGE_MATCHING_EXACT &&
                searchSettings.searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
            sso.setImplicitHMatching(3);
        }
    }

    private void setParameters() throws SearchException {
        int st = searchSettings.searchOptions.getSearchType();

        // Accepted types include 0 and SUPERSTRUCTURE; any other value fails with
        // IllegalArgumentException.
        if (st != SearchConstants.SUBSTRUCTURE && st != SearchConstants.SUPERSTRUCTURE && st != SearchConstants.FULL && st != SearchConstants.FULL_FRAGMENT && st != SearchConstants.DUPLICATE && st != 0)
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);

        // The copy is created with the same search type and then filled from the user options.
        MolSearchOptions subSearcherOptions = new MolSearchOptions(searchSettings.searchOptions.getSearchType());
        // we will work with a search options copy so problems will not be destructive to the original user settings.
        searchSettings.searchOptions.clonecopy(subSearcherOptions);

        forceImpliedSettings(subSearcherOptions);

        // The tautomer region comparator is added only for generic tautomer search with a full
        // search type, and it uses the original options' isotope matching.
        if (searchSettings.isGenericTautomerUsed()) {
            if (searchSettings.isFullSearchType()) {
                subSearcherOptions.addUserComparator(new TautomerRegionComparator(searchSettings.searchOptions.getIsotopeMatching()));
            }
        }

        // The searcher gets the shared semantics factory and time limit, but only the copied
        // options.
        searcher.setSearchSemanticsFactory(searchSettings.searchSemanticsFactory);
        searcher.setSearchOptions(subSearcherOptions);
        searcher.setTimeLimit(searchSettings.timeLimit);
    }


    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        // Delegates to the current searcher, so a search must have been initialized first.
        return searcher.getStereoMatchingDirections(hit);
    }

    /**
     * Works on a copy because selectSearchMode can rewrite the undefined R-atom option; any
     * SearchException, including an unsupported query, gives false.
     */
    public static boolean isMarkushSearchMode(Molecule queryParam, Molecule targetParam, MolSearchOptions searchOptionsParam, boolean isOrigTargetMayBeMarkush) {
        try {
            MolSearchOptions copy = new MolSearchOptions(searchOptionsParam.getSearchType());
            searchOptionsParam.clonecopy(copy);
            SearchMode searchModeToSelect = selectSearchMode(new MoleculeGraphWrapper(queryParam), new MoleculeGraphWrapper(targetParam), copy, isOrigTargetMayBeMarkush);
            return searchModeToSelect == SearchMode.MARKUSH_SEARCH_MODE;
        } catch (SearchException e) {
            // eat exception
            return false;
        }
    }

    // ------------------------------------------------------------------------------
    //
    //                              Setters/Getters
    //
    // ------------------------------------------------------------------------------

    public Molecule getTarget() {
        // Returns the target as given on the input layer, not the prepared target.
        return targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT).asMolecule();
    }

    @Override
    @Deprecated
    public void setPreMatcher(PreMatchMatcher preMatcher) {
        // The new matcher is used only when initSearcher next builds a searcher.
        this.preMatcher = preMatcher;
    }

    @Override
    public void reset() {
        // Restarts hit enumeration only; layers, mode and searcher are kept.
        firstSearchState = true;
    }

}
