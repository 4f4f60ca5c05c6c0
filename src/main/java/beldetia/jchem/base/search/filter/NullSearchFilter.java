/*
 * A filter that accepts every target with a plain HIT; factories return the shared INSTANCE when a
 * stage does not apply, and Filters.and drops it by identity.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

public class NullSearchFilter implements SearchFilter {

	public static final NullSearchFilter INSTANCE = new NullSearchFilter();

	@Override
	public SearchFilterResult accept(final int cdId, final Supplier<ChemicalStructure> target,
			MolIndexEntry targetMolIndexEntry) throws FilterException {
		return SearchFilterResult.HIT;
	}
}
