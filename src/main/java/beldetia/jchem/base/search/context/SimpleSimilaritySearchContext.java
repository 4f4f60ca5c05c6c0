/*
 * Simple search context that reports a fixed dissimilarity instead of the parent's 0;
 * ContextFactory creates it for similarity hits whose entry is not from a columnwise store.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;

public class SimpleSimilaritySearchContext extends SimpleSearchContext {

	private final float dissimilarity;

	SimpleSimilaritySearchContext(InputContext inputContext, MolIndexEntry tIndexEntry, float dissimilarity) {
		super(inputContext, tIndexEntry);
		this.dissimilarity = dissimilarity;
	}

	@Override
	public float getDissimiliraty() {
		return this.dissimilarity;
	}
	@Override
	public String toString() {
		return "SSSC#"+this.getCdId()+":"+this.getDissimiliraty();
	}
}
