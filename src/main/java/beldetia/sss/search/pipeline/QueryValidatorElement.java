/*
 * Validates the top query of the stack against the settings before passing the stack on. An
 * IllegalArgumentException from validation becomes an UnsupportedQueryException carrying its
 * message, and the delegate is not called.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.util.QueryValidator;
import beldetia.struc.Molecule;

public class QueryValidatorElement extends AbstractDelegatorSearchElement {
    private SearchSettings settings;

    public QueryValidatorElement(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;

        // When assertions are enabled, this rejects settings whose search type is duplicate
        // search.
        assert settings.searchOptions.getSearchType() != SearchConstants.DUPLICATE;
    }

    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        Molecule queryMol = queryMolStack.peekMol().asMolecule();
        try {
            QueryValidator.validate(queryMol, settings);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedQueryException("Error with query: " + e.getMessage(), e);
        }
        // Reached only when validation did not throw.
        delegate.setQueryMolStack(queryMolStack);
    }
}
