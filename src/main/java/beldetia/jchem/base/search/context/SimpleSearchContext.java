/*
 * Search context that keeps a direct reference to its target index entry; ContextFactory uses it
 * for entries not from a columnwise store, and its dissimilarity is always 0.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.util.sizeinfo.NoSize;

public class SimpleSearchContext implements SearchContext {

	@NoSize
	private final InputContext inputContext;
	private final MolIndexEntry tIndexEntry;
	SimpleSearchContext(InputContext inputContext, MolIndexEntry tIndexEntry) {
		this.inputContext = inputContext;
		this.tIndexEntry = tIndexEntry;
	}

	@Override
	public int getCdId() {
		return tIndexEntry.getCdId();
	}

	@Override
	public float getDissimiliraty() {
		return 0;
	}

	@Override
	public MolIndexEntry getTargetIndexEntry() {
		return tIndexEntry;
	}

	@Override
	public InputContext getInputContext() {
		return inputContext;
	}

	@Override
	public String toString() {
		// toString tolerates a null entry, while getCdId and getExtraInformation call the entry
		// directly.
		return "SSC#"+(tIndexEntry==null ? "null" : this.getCdId());
	}

	@Override
	public byte[] getExtraInformation() {
		return tIndexEntry.getExtraInformation();
	}

}
