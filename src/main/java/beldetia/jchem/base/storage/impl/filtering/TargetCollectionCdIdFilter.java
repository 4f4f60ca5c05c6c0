/*
 * Adapts a CdIdAcceptor to TargetCollectionFilter by testing each entry's cdId against the
 * acceptor's lists.
 */
package beldetia.jchem.base.storage.impl.filtering;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * TargetCollectionFilter that can filter by cdIds.
 */
public class TargetCollectionCdIdFilter implements TargetCollectionFilter {

	private final CdIdAcceptor acceptor;
	
	
	public TargetCollectionCdIdFilter(CdIdAcceptor acceptor) {
		super();
		this.acceptor = acceptor;
	}


	@Override
	public boolean rejectsAny() {
		return acceptor.rejectsAny();
	}


	@Override
	public boolean isMolIndexEntryAccepted(MolIndexEntry entry) {
		
		// When the acceptor has no lists, every entry passes without its cdId being read.
		if(acceptor.rejectsAny()) {
			return acceptor.accept(entry.getCdId());
		}
		return true;
	}

}
