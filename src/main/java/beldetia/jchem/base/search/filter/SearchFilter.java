/*
 * Decides for one target, given its id, a lazily supplied structure and its index entry, whether
 * it is a hit.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

public interface SearchFilter {

	SearchFilterResult accept(final int targetId, final Supplier<ChemicalStructure> target,
			final MolIndexEntry targetMolIndexEntry) throws FilterException;
	
}
