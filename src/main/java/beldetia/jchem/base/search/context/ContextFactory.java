/*
 * Builds search and result contexts. For targets from a columnwise store it binds that store into
 * the configuration context on first use and returns a columnwise context that keeps only the
 * cache index. Other entries get simple contexts wrapping the entry itself. Result contexts are
 * chosen by dissimilarity: exactly 0f gives a DefaultResultContext, any other value a
 * SimilarityResultContext.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MutableMolIndexEntry;
import beldetia.jchem.db.index.columnwise.ColumnwiseStoreIndexEntry;
import beldetia.jchem.db.index.columnwise.MolIndexColumnwiseStore;

import java.util.logging.Logger;

public class ContextFactory {
	private static final Logger LOGGER = Logger.getLogger(ContextFactory.class.getName());

	public static SearchContext createSearchContext(ConfigurationContext configContext, MolIndexEntry tIndexEntry) {
		int index = handleColumnwiseStore(configContext, tIndexEntry);
		if ( index >= 0) {
			return new ColumnwiseSearchContext(configContext, index);
		} 
		return new SimpleSearchContext(configContext, tIndexEntry);
	}
	public static SearchContext createSimilaritySearchContext(ConfigurationContext configContext, MolIndexEntry tIndexEntry, float dissimilarity) {
		int index = handleColumnwiseStore(configContext, tIndexEntry);
		if ( index >= 0) {
			return new ColumnwiseSimilaritySearchContext(configContext, index, dissimilarity);
		} 
		return new SimpleSimilaritySearchContext(configContext, tIndexEntry, dissimilarity);
	}
	public static ResultContext createResultContext(ResultContext context) {
		return createResultContext(context.getCdId(), context.getDissimiliraty(), context.getExtraInformation());
	}
	public static ResultContext createResultContext(int cdId, float dissimilarity, byte[] extraInformation) {
		// For example 0.25f yields a SimilarityResultContext, while 0f and -0.0f, which compare
		// equal to 0f, yield a DefaultResultContext.
		if(dissimilarity==0f) return new DefaultResultContext(cdId, extraInformation);
		return new SimilarityResultContext(cdId, dissimilarity, extraInformation);
	}

	/**
	 * Shared entry constructed with -1.
	 */
	public static final MolIndexEntry POISON = new MutableMolIndexEntry(-1);

	/**
	 * Returns the entry's cache index for columnwise entries and -1 otherwise; callers treat any
	 * negative value as not columnwise and fall back to the simple contexts.
	 */
	private static int handleColumnwiseStore(ConfigurationContext configContext, MolIndexEntry entry) {

		if ( entry instanceof ColumnwiseStoreIndexEntry ) {
			ColumnwiseStoreIndexEntry cwEntry = (ColumnwiseStoreIndexEntry) entry;
			MolIndexColumnwiseStore store = cwEntry.getCorrespondingStore();

			if(configContext.getMolIndexStore()==null) {
				configContext.setMolIndexStore(store);
			} else if ( configContext.getMolIndexStore() != store ) {
				LOGGER.severe("The config context's store: " + configContext.getMolIndexStore());
				LOGGER.severe("The mol index entry's store: " + store);
				throw new IllegalArgumentException("Only one index store is supported at a time.");
			}

			return cwEntry.getCacheIndex();
		}
		return -1;
	}
	/**
	 * @return a new {@link ResultContext} providing information on an existing {@link MolIndexEntry}.
	 */
	public static ResultContext createResultContext(final MolIndexEntry ctx) {
		// The anonymous view reads ctx on every call instead of copying its values, and always
		// reports dissimilarity 0f.
		return new ResultContext() {
			@Override
			public byte[] getExtraInformation() {
				return ctx.getExtraInformation();
			}
			@Override
			public int getCdId() {
				return ctx.getCdId();
			}
			@Override
			public float getDissimiliraty() {
				return 0f;
			}
		};
	}
}
