/*
 * Runs a lazy loop over query enumerants. On the first findNextHit it may add an H-matching layer,
 * tags the query with an aromatization method, builds an enumerator and pushes the first enumerant
 * as the top layer before passing the stack to the delegate. Each later call asks the delegate for
 * a hit; when the delegate has none left, it swaps in the next enumerant and asks again, returning
 * null once all are used. Unless the hit mode is MATCHING, hits are mapped back from the enumerant
 * layer to the input query layer. setQueryMolStack must come before the first findNextHit, and
 * calling it again restarts enumeration.
 */
package beldetia.sss.search.pipeline;

import beldetia.enumeration.EnumeratedMol;
import beldetia.enumeration.HydrogenMatchingQueryAtomTransformer;
import beldetia.enumeration.SearchEnumeratorFactory;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.molstack.LayerReference;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.tautomer.FragmentAwareGenericTautomerizator;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.util.rgmol.RgMolChecker;

import java.util.Iterator;

/**
 * <p>Enumerates the query molecule on top of the {@link MolStack} and passes each enumerant to the delegate.
 * For generic tautomer substructure search the query atoms are first transformed by {@link HydrogenMatchingQueryAtomTransformer#transform(beldetia.struc.Molecule) H-matching Query Atom Transformation}.</p>
 */
public class QueryEnumeratorElement extends AbstractDelegatorSearchElement {

    private MolStack queryMolStack;
    private MolStack targetMolStack;
    private SearchSettings settings;
    /**
     * Null until enumeration is first initialized.
     */
    private Iterator<? extends EnumeratedMol> enumerator;
    /**
     * Cleared by setQueryMolStack, and by reset once more than one enumerant has been pulled, so
     * the next findNextHit builds the enumerator again.
     */
    private boolean enumerationInitialized = false;
    /**
     * Counts enumerants pulled since the last initialization; it is 1 right after the first one.
     */
    private int enumPosition = 0;
    /**
     * Together with myQueryInputLayer, records the top of the stack as it was handed in, before
     * this element added layers; hits are mapped back to these.
     */
    private Molecule myInputQuery;
    private LayerReference myQueryInputLayer;
    /**
     * Layer of the current enumerant; it is deleted and replaced on each step.
     */
    private LayerReference myQueryOutputLayer;

    public QueryEnumeratorElement(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
        assert settings.searchOptions.getSearchType() != SearchConstants.DUPLICATE;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // On the first call this pushes the first enumerant and passes the stack to the delegate.
        initSearch();

        // The current enumerant is searched first; a null from the delegate moves on to the next
        // enumerant. For example, with three enumerants and hits only in the third, the delegate
        // returns null twice before the third's first hit is returned.
        do {
            SearchHit hit = delegate.findNextHit();
            if (hit != null) {
                return getTransformedSearchHit(hit);
            }
        } while (initNextEnumerant());

        return null;
    }

    private void initSearch() {
        if (!enumerationInitialized) {
            try {
                inititalizeEnumeration();
            } catch (UnsupportedQueryException e) {
                throw e;
            } catch (Exception e) {
                throw new UnsupportedQueryException("Error during query initialization: " + e.getMessage(), e);
            }
            // Set only after success, so a failed initialization is tried again on the next call.
            enumerationInitialized = true;
        }
    }

    private boolean initNextEnumerant() throws SearchException {
        final EnumeratedMol nextResult;
        try {
            if (!enumerator.hasNext()) {
                return false;
            }
            nextResult = enumerator.next();
            enumPosition++;
        } catch (IllegalArgumentException e) {
            throw new UnsupportedQueryException("Error enumerating query molecule", e);
        }

        final Molecule nextEnumerant = nextResult.getMol();
        // Removes the previous enumerant's layer before this enumerant's layers are added.
        queryMolStack.deleteLayers(myQueryOutputLayer);

        // Runs before the enumerant layer is added, so any Markush-enumerated layer sits beneath
        // the new top.
        cacheMarkushEnumerated(nextEnumerant);

        // The enumerant-to-root index map stored here is what getMapper later uses to map hits
        // back to the input layer.
        myQueryOutputLayer = queryMolStack.addLayer(nextEnumerant, null, nextResult.getEnumToOrigRootIndexMap());
        // The delegate sees the query only through this call; this element's setQueryMolStack does
        // not pass the stack on.
        delegate.setQueryMolStack(queryMolStack);
        return true;
    }

    private SearchHit getTransformedSearchHit(final SearchHit hit) {
        // searchHitMode defaults to null, which counts as not MATCHING here. In that case query
        // atoms are mapped back to the input layer, target atoms map to themselves, and mappings
        // of the input query's R-group atoms are then removed.
        if (settings.searchHitMode != SearchSettings.SearchHitMode.MATCHING && hit != null) {
            final MolStackMapper queryMapper = queryMolStack.getMapper(myQueryOutputLayer, myQueryInputLayer);
            final MolStackMapper targetMapper = targetMolStack.getIdentityMapper();
            final SearchHit transformedHit = SearchHitUtils.transformHit(hit, queryMapper, targetMapper);
            return SearchHitUtils.removeMappingOfAtomsInRGroup(transformedHit, myInputQuery);
        }
        return hit;
    }

    private void cacheMarkushEnumerated(Molecule query) throws SearchException {
        // An enumerant carrying a nonEnumeratedMol property has that molecule processed by
        // replaceNonMarkush. The result replaces the property and is also pushed as the
        // Markush-enumerated layer.
        if (query.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule) query.getPropertyObject("nonEnumeratedMol");
            nonEnum = replaceNonMarkush(nonEnum);
            query.setPropertyObject("nonEnumeratedMol", nonEnum);
            queryMolStack.addLayer(MolStack.LayerName.MARKUSH_ENUMERATED, nonEnum);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Enumeration restarts only after more than one enumerant was pulled; with one or none,
        // the stack and enumerator stay as they are.
        if (enumPosition > 1) {
            queryMolStack.deleteLayers(myQueryOutputLayer);
            enumerationInitialized = false;
        }
    }


    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        this.queryMolStack = queryMolStack;
        // Captured before this element adds any layer, so they mark the outer query that hits are
        // mapped back to.
        myInputQuery = queryMolStack.peekMol().asMolecule();
        myQueryInputLayer = queryMolStack.peekLayer();
        enumerationInitialized = false;
    }

    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        super.setTargetMolStack(targetMolStack);
        // Kept to build the identity mapper used when transforming hits.
        this.targetMolStack = targetMolStack;
    }

    private void inititalizeEnumeration() throws SearchException {
        // The H-matching layer, if any, must be on top before the query is read, so the
        // aromatization data and the enumerator use the transformed molecule.
        transformHMatchingQueryAtoms();
        Molecule query = queryMolStack.peekMol().asMolecule();
        setAromatizationData(settings.getSubTransformer(), query);
        final int enumOption = getEnumerationOption(query);
        enumerator = SearchEnumeratorFactory.create(query, enumOption, settings.searchOptions);

        // The counter is reset before the first enumerant is pulled, which makes it 1 if the
        // enumerator yields anything.
        enumPosition = 0;
        initNextEnumerant();
        // setAromatizationData keeps any existing value, so clearing it lets a later
        // initialization compute it again from the current sub transformer.
        query.setPropertyObject("AROMATIZATION_METHOD", null);
    }

    private void transformHMatchingQueryAtoms() {
        // The transformed molecule is simplified and pushed with its index map as the new top
        // layer.
        if (settings.isGenericTautomerSubstructureSearch()) {
            final Molecule query = queryMolStack.peekMol().asMolecule();
            final EnumeratedMol transformed = HydrogenMatchingQueryAtomTransformer.transform(query);
            queryMolStack.addLayer(transformed.getMol().getSimplifiedMolecule(), null, transformed.getEnumToOrigRootIndexMap());
        }
    }

    private static void setAromatizationData(Transformer transformer, final Molecule queryMol) {
        // An existing value wins. Otherwise the transformer's own method is used if it provides
        // one, or NONE if it does not, and that method's code is stored.
        if (queryMol.getPropertyObject("AROMATIZATION_METHOD") == null) {
            AromatizationMethod method;
            if (transformer instanceof AromatizationDataProvider) {
                method = ((AromatizationDataProvider) transformer).getAromatizationMethod();
            } else {
                method = AromatizationMethod.NONE;
            }
            queryMol.setPropertyObject("AROMATIZATION_METHOD", method.getCode());
        }
    }


    /**
     * @return enumeration option value
     */
    private int getEnumerationOption(Molecule queryMol) {
        final SearchOptions searchOptions = settings.getSearchOptions();

        boolean isTautomerSearchSwitchedON = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON || searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        // Tautomer enumeration is asked for only when tautomer search is on and generic tautomers
        // are not in use.
        boolean tautomerEnumerationNeeded = !settings.isGenericTautomerUsed() && isTautomerSearchSwitchedON;
        // The vague bond level is forced to 0 for full search types with tautomer search on.
        int vagueBondLevel = !isGenericTautomerNeeded() ? searchOptions.getVagueBondLevel() : 0;

        int result = SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(), searchOptions.isExactBondMatching(), tautomerEnumerationNeeded,
                vagueBondLevel);
        boolean isUndefMatching = searchOptions.isUndefinedRAtomMatchingGroup()
                && SearchUtil.hasUndefinedRAtom(queryMol);
        // Bit 8 is also withheld when an undefined R atom is present and undefined R-atom matching
        // is on, and for duplicate search; e.g. a base value of 3 becomes 11.
        if (!isUndefMatching && searchOptions.getSearchType() != SearchConstants.DUPLICATE && !RgMolChecker.isComplexQuery(queryMol)) {
            // extra enumeration flag for queries that are not complex
            result |= 8;
        }

        return result;
    }

    /**
     * Treats the search type codes 4, 5 and 7 as full types, the same set
     * SearchSettings.isFullSearchType uses.
     */
    private static boolean isFullSearchType(int type) {
        switch (type) {
            case 4:
            case 5:
            case 7:
                return true;
            default:
                return false;
        }

    }

    private boolean isGenericTautomerNeeded() {
        final SearchOptions searchOptions = settings.getSearchOptions();
        boolean tautomerSearch = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON
                || searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        // Unlike settings.isGenericTautomerUsed, this ignores the strategy for substructure
        // search.
        return isFullSearchType(searchOptions.getSearchType()) && tautomerSearch;
    }

    private Molecule replaceNonMarkush(Molecule molecule) throws SearchException {
        Molecule newMolecule = molecule;

        if (settings.getSubTransformer() != null) {
            // The clone is transformed in place, so the molecule taken from the property is left
            // unchanged.
            newMolecule = newMolecule.clone();
            try {
                settings.getSubTransformer().transform(newMolecule);
            } catch (TransformationException e) {
                // A transformation failure surfaces as a SearchException from initNextEnumerant.
                throw new SearchException(e);
            }
        }


        if (settings.isGenericTautomerUsedForQuery()) {
            // Applied only for full search types with tautomer search on.
            newMolecule = addGenericTautomer(newMolecule);
        }

        return newMolecule;
    }

    private Molecule addGenericTautomer(Molecule newMolecule) {
        final FragmentAwareGenericTautomerizator gt = new FragmentAwareGenericTautomerizator(newMolecule, 2, 4);

        // The tautomerizator's result replaces the input molecule.
        newMolecule = gt.getTautomer();
        return newMolecule;
    }
}
