/*
 * Before passing the query stack to the delegate, adds a converted layer only when the homology
 * narrow translation option is ALL and the top query has a convertible pseudo atom; otherwise the
 * stack goes on unchanged. The check first scans atomic numbers on the top structure. Only if some
 * atom has atomic number 136 does it build the molecule's graph union and examine its pseudo
 * atoms.
 */
package beldetia.sss.search.pipeline;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.model.ChemicalStructure;

/**
 * Homology atoms in the query are replaced with their converted counterparts
 * by adding the homology converted query as a new layer.<br />
 * Homology atoms are pseudo atoms whose alias is a {@link
 * beldetia.enumeration.homology.HomologyUtil#isConvertibleHomology(String) convertible homology}.
 */
public class HomologyConverterElement extends AbstractDelegatorSearchElement {
    /**
     * Read on each setQueryMolStack call to check the translation option.
     */
    private SearchSettings settings;

    public HomologyConverterElement(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;

        // When assertions are enabled, this rejects settings whose search type is duplicate
        // search.
        assert settings.searchOptions.getSearchType() != SearchConstants.DUPLICATE;
    }

    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        final ChemicalStructure queryMol = queryMolStack.peekMol();

        if (settings.searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL && containsConvertibleHomology(queryMol)) {
            final HomologyConversionUtil converter = new HomologyConversionUtil(queryMol.asMolecule(), false);
            final Molecule convertedQueryMol = converter.getConvertedMol();

            // The converted molecule becomes the new top layer, and the converter's map is stored
            // with it.
            queryMolStack.addLayer(convertedQueryMol, null, converter.getMap());
        }

        // The delegate gets the stack in both cases, with or without the added layer.
        delegate.setQueryMolStack(queryMolStack);
    }

    private boolean containsConvertibleHomology(final ChemicalStructure queryMol) {
        for (int atomInd = 0; atomInd < queryMol.getTotalNodeCount(); atomInd++) {
            // A query with no atom of atomic number 136 returns false without building the graph
            // union.
            if (queryMol.getAtomicNumber(atomInd) == 136) {
                return containsQueryConvertibleHomology(queryMol.asMolecule());
            }
        }
        return false;
    }

    /**
     * Returns true at the first pseudo atom in the graph union whose alias is a convertible
     * homology and that lacks the equal-translation property.
     */
    public static boolean containsQueryConvertibleHomology(final Molecule query) {
        final MoleculeGraph union = query.getGraphUnion();

        for (int i = 0, n = union.getAtomCount(); i < n; i++) {
            final MolAtom atom = union.getAtom(i);

            if (atom.isPseudo() && !HomologyConversionUtil.hasEqualTranslationProperty(atom) && HomologyUtil.isConvertibleHomology(atom.getAliasstr())) {
                return true;
            }
        }
        return false;
    }
}
