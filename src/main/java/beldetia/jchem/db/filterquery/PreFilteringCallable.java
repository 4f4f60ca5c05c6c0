/*
 * Pre-filtering variant of the filtering Callable. Construction and execution come entirely from
 * AbstractFilteringCallable, so the class type is its only difference from PostFilteringCallable.
 */
package beldetia.jchem.db.filterquery;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.FilteringJChemSearch;
import beldetia.jchem.db.distributed.DistributedSearchParameters;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreFilteringCallable extends AbstractFilteringCallable{
	
	/**
	 * Forwards every argument unchanged; the superclass constructor stores them.
	 */
	public PreFilteringCallable(IntVector sortedFilterIDList,
			IntVector sortedFilterIDNotList,
			FilteringJChemSearch filteringJChemSearch,
			FilteringDBParams filteringDBParams, AtomicBoolean isStopRequested, int runMode, DistributedSearchParameters searchParameters) {
		super(sortedFilterIDList, sortedFilterIDNotList, filteringJChemSearch,
				filteringDBParams, isStopRequested, runMode, searchParameters);
	}

	/**
	 * Adds no behaviour: the result and any exception come straight from the inherited
	 * clone-and-search call.
	 */
	@Override
	public FilteringJChemSearch.FilteringJChemSearchResult call() throws Exception{
		return super.call();
	}

}
