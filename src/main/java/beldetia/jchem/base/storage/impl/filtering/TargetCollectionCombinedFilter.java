/*
 * Accepts an entry only when both the cdId filter and the rowid filter accept it, and consults
 * each of them only when it can reject something.
 */
package beldetia.jchem.base.storage.impl.filtering;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * A combination of {@link TargetCollectionCdIdFilter} and
 * {@link TargetCollectionRowidFilter}
 */
public class TargetCollectionCombinedFilter implements TargetCollectionFilter {

	private final TargetCollectionCdIdFilter targetCollectionCdIdFilter;

	private final TargetCollectionRowidFilter targetCollectionRowidFilter;

	public TargetCollectionCombinedFilter(
			TargetCollectionCdIdFilter targetCollectionCdIdFilter,
			TargetCollectionRowidFilter targetCollectionRowidFilter) {
		super();
		this.targetCollectionCdIdFilter = targetCollectionCdIdFilter;
		this.targetCollectionRowidFilter = targetCollectionRowidFilter;
	}

	@Override
	public boolean rejectsAny() {
		return targetCollectionCdIdFilter.rejectsAny() || targetCollectionRowidFilter.rejectsAny();
	}

	@Override
	public boolean isMolIndexEntryAccepted(MolIndexEntry molIndexEntry) {
		// Neither part can reject anything, so every entry passes without being examined.
		if(!rejectsAny()) {
			return true;
		}
		

		// Example: the cdId filter is inactive and the rowid filter is active. This check is
		// skipped, and the result rests on the rowid check alone.
		if (targetCollectionCdIdFilter.rejectsAny()
				&& !targetCollectionCdIdFilter.isMolIndexEntryAccepted(molIndexEntry)) {
			return false;
		}

		if (targetCollectionRowidFilter.rejectsAny() && !targetCollectionRowidFilter.isMolIndexEntryAccepted(molIndexEntry)) {
			return false;
		}

		return true;
	}

}
