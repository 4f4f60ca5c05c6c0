/*
 * Adapts a RowIdAcceptor to TargetCollectionFilter by looking up each entry's extra information
 * among the allowed rowids.
 */
package beldetia.jchem.base.storage.impl.filtering;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * A filter for TargetCollections that filters entries by their rowid.
 */
public class TargetCollectionRowidFilter implements TargetCollectionFilter {

	private final RowIdAcceptor acceptor;

	
	public TargetCollectionRowidFilter(RowIdAcceptor acceptor) {
		super();
		this.acceptor = acceptor;
	}

	@Override
	public boolean rejectsAny() {
		return acceptor.rejectsAny();
	}

	@Override
	public boolean isMolIndexEntryAccepted(MolIndexEntry entry) {
		// accept is called only when the acceptor holds a list, because it binary-searches that
		// list with ROWID_COMPARATOR.
		if(acceptor.rejectsAny()) {
			return acceptor.accept(entry.getExtraInformation());
		}
		return true;
	}

}
