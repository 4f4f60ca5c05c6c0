/*
 * Decides whether a cdId passes an optional include list and an optional exclude list, searching
 * each with a binary search.
 */
package beldetia.jchem.base.storage.impl.filtering;

import beldetia.common.util.IntVector;

/**
 * Can filter a cdId.
 */
public class CdIdAcceptor {

	
	/**
	 * When non-null, only ids found here pass; it must be sorted ascending for the binary search
	 * to find them.
	 */
	private IntVector sortedFilterIDList;
	/**
	 * When non-null, any id found here is rejected, even if the include list also holds it.
	 */
	private IntVector sortedFilterIDNotList;
	
	
	public CdIdAcceptor(IntVector sortedFilterIDList, IntVector sortedFilterIDNotList) {
		super();
		this.sortedFilterIDList = sortedFilterIDList;
		this.sortedFilterIDNotList = sortedFilterIDNotList;
	}


	/**
	 *  Returns true if the given cdId is accepted by this filter
	 */
	public boolean accept(int id) {
		return checkAgainstFilters(sortedFilterIDList, sortedFilterIDNotList, id);
	}
	
	
	/**
	 * False only when both lists are null, in which case accept returns true for every id.
	 */
	public boolean rejectsAny() {
		return sortedFilterIDList!=null || sortedFilterIDNotList!=null;
	}
	
	private static boolean checkAgainstFilters(IntVector sortedFilterIDList,
			IntVector sortedFilterIDNotList, int id) {

		if (sortedFilterIDList != null
				&& sortedFilterIDList.indexOfWithBinarySearch(id) < 0) {
			return false;
		}

		// Example: include [3,5,9] and exclude [5]: id 9 passes both checks, id 5 fails here, and
		// id 7 already failed the include check.
		if (sortedFilterIDNotList != null
				&& sortedFilterIDNotList.indexOfWithBinarySearch(id) >= 0) {
			return false;
		}

		return true;
	}

}
