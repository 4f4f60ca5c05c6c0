/*
 * Packages the arguments of one FilteringJChemSearch.filteredSearch call so that it can run as a
 * Callable, for example on an executor. The constructor only stores references, and call performs
 * the search. The AtomicBoolean is kept as given, so a stop flag set by another thread is seen by
 * the running search.
 */
package beldetia.jchem.db.filterquery;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.search.filter.FilteringDBParams;
import beldetia.jchem.db.FilteringJChemSearch;
import beldetia.jchem.db.distributed.DistributedSearchParameters;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract Callable class for internal use only
 */ 
abstract class AbstractFilteringCallable implements
		Callable<FilteringJChemSearch.FilteringJChemSearchResult> {

	private IntVector sortedFilterIDList;
	private IntVector sortedFilterIDNotList;
	private FilteringJChemSearch filteringJChemSearch;
	private FilteringDBParams filteringDBParams;
	private AtomicBoolean isStopRequested;
	private int runMode;
	private DistributedSearchParameters searchParameters;
	
	protected AbstractFilteringCallable(IntVector sortedFilterIDList,
			IntVector sortedFilterIDNotList,
			FilteringJChemSearch filteringJChemSearch,
			FilteringDBParams filteringDBParams,
			AtomicBoolean isStopRequested, int runMode, DistributedSearchParameters searchParameters) {
		this.sortedFilterIDList = sortedFilterIDList;
		this.sortedFilterIDNotList = sortedFilterIDNotList;
		this.filteringJChemSearch = filteringJChemSearch;
		this.filteringDBParams = filteringDBParams;
		this.isStopRequested = isStopRequested;
		this.runMode = runMode;
		this.searchParameters = searchParameters;
	}
	
	@Override
	public FilteringJChemSearch.FilteringJChemSearchResult call() throws Exception {
		// filteredSearch receives clones, never the stored vectors. A null list is passed on as
		// null rather than cloned, which would throw.
		final IntVector idListClone = sortedFilterIDList == null ? null : sortedFilterIDList.clone();
		final IntVector idNotListClone = sortedFilterIDNotList == null ? null : sortedFilterIDNotList.clone();
		return filteringJChemSearch.filteredSearch(filteringDBParams, isStopRequested, runMode, idListClone, idNotListClone, searchParameters);
	}

}
