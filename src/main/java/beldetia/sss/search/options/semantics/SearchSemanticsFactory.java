package beldetia.sss.search.options.semantics;

import com.beldetia.search.model.ChemicalStructure;

/**
 * Chooses the semantics of a search from its query.
 */
public abstract class SearchSemanticsFactory {

    /** Returns the semantics for searching with the given query. */
    public abstract SearchSemantics getSemantics(ChemicalStructure query);
}
