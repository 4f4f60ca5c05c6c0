/*
 * Builds the chain of search filters for one search by taking filters from the factories and
 * joining them with Filters.and. An empty or null query, or a similarity search, gets the two
 * similarity filters, an empty-query short circuit and the chemical-terms pre-filter. Any other
 * search gets a non-empty-query short circuit, the chemical-terms pre- and post-filters and the
 * structure filter built on the shared matcher. A factory may return NullSearchFilter, which
 * Filters.and drops.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.chemterm.ChemTermFilterFactory;
import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.jchem.base.search.filter.match.StructureFilterFactory;
import beldetia.jchem.base.search.filter.shortcircuit.ShortCircuitFilters;
import beldetia.jchem.base.search.filter.similarity.SimilarityFilterFactory;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

public class FilterLineAssembler {

	/**
	 * The private constructor keeps the class static-only, so callers use assemble directly.
	 */
	private FilterLineAssembler() {}
	
	public static SearchFilter assemble(TargetCollection targetCollection, JChemSearchOptions searchOptions,
			Molecule query, CachingStructureMatcher matcher, ConfigurationContext configContext,
			MolSetSearchInitializedData initializedData) throws PersistenceException {
		if (isEmpty(query) || searchOptions.getSearchType() == SearchConstants.SIMILARITY) {
			return Filters.and(SimilarityFilterFactory.createCfpSimilarityFilter(configContext, initializedData), 
					SimilarityFilterFactory.createDescriptorSimilarityFilter(configContext,  initializedData, query),
					ShortCircuitFilters.createEmptyQueryNonEmptyTarget(searchOptions),
					ChemTermFilterFactory.createPreFilter(targetCollection, query, searchOptions));
		}
		else {
			return Filters.and(ShortCircuitFilters.createNonEmptyQueryEmptyTarget(searchOptions),
					ChemTermFilterFactory.createPreFilter(targetCollection, query, searchOptions),
					StructureFilterFactory.createFilter(matcher, searchOptions),
					ChemTermFilterFactory.createPostFilter(targetCollection, query, searchOptions, matcher));
		}

	}

	/**
	 * A query counts as empty when it is null or has no atoms, so both cases take the similarity
	 * branch.
	 */
	private static boolean isEmpty(Molecule query) {
		return query == null || query.getAtomCount() == 0;
	}
	
	

}
