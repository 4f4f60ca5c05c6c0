/*
 * Abstract base for screener caches. It holds the collection type, the collection name, the
 * initial buffer capacity and the fingerprint column count for subclasses. It supplies the
 * accept-all path, which forwards every context to the queue handler and then closes both, and it
 * delegates filtered screening to putScreenedToQueue0. Helper methods decide from the search
 * options whether a screen handler or Markush atomstat or fingerprint screening applies. Unless a
 * subclass overrides them, stop does nothing and getScreenHandler returns null.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.ScreenerCache;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common base class for screener caches.
 */
public abstract class ScreenerBase<T>
        implements ScreenerCache<T> {

	private static final Logger logger = Logger.getLogger(ScreenerBase.class.getName());

	private int initialCapacity;
	private final StructureCollectionType collectionType;
	private final String collectionName;

	/**
	 * Set through setFpColumnCount after construction; it stays 0 until then.
	 */
	private int fpColumnCount;

	/**
	 * Create a new screener of the given structure collection.
	 * @param initialCapacity initial capacity of the buffer
	 */
	public ScreenerBase(
	        StructureCollectionType collectionType, String collectionName, int initialCapacity) {
		this.collectionType = collectionType;
		this.collectionName = collectionName;
		this.initialCapacity = initialCapacity;
	}

	protected int getInitialCapacity() {
		return initialCapacity;
	}

	@Override
	public void setFpColumnCount(int fpColumnCount) {
		this.fpColumnCount = fpColumnCount;
	}

	protected int getFpColumnCount() {
		return fpColumnCount;
	}

	@Override
	public void acceptAllScreenCandidates(ScreenedQueueHandler screenedQueueHandler,
			final CloseableExIterator<SearchContext, PersistenceException> screenContexts)
			throws InterruptedException, PersistenceException {
		if (logger.isLoggable(Level.FINE))
			logger.fine("Cache " + this.getName() + " screening accepts all candidates ...");
		try {
            // Each context goes to put, which may block while the queue is full or drop the
            // context once the handler is aborted.
            while (screenContexts.hasNext()) {
                screenedQueueHandler.put(screenContexts.next());
            }
        } finally {
            // The nested finally closes the queue handler, which flushes and poisons, even if
            // closing the contexts throws, so consumer threads still receive their poison packets.
            try {
                screenContexts.close();
            } finally {
                screenedQueueHandler.close();
            }
        }
		if (logger.isLoggable(Level.FINE))
			logger.fine("Cache " + this.getName() + " all candidates accepted");
	}

    @Override
    public ScreenHandler getScreenHandler() {
        return null;
    }

	@Override
    public void putScreenedToQueue(
			Molecule query, JChemSearchOptions searchOptions,
			ScreenedQueueHandler queueHandler,
			final CloseableExIterator<SearchContext, PersistenceException> contexts,
			ScreenComparator<? super FullScreenDataDescriptor> comparator
	) throws DatabaseSearchException, PersistenceException, InterruptedException {
        // Delegates unchanged; subclasses supply the actual filtering.
        putScreenedToQueue0(query, searchOptions, queueHandler, contexts, comparator);
    }

    protected abstract void putScreenedToQueue0(
            Molecule query, JChemSearchOptions searchOptions, ScreenedQueueHandler queueHandler,
            CloseableExIterator<SearchContext, PersistenceException> contexts,
            ScreenComparator<? super FullScreenDataDescriptor> comparator)
        throws DatabaseSearchException, PersistenceException, InterruptedException;

	protected StructureCollectionType getCollectionType() throws PersistenceException {
		return this.collectionType;
	}

	protected String getName() {
		return this.collectionName;
	}

    protected boolean isScreenHandlerUseable(JChemSearchOptions searchOptions) throws PersistenceException {
        // A screen handler applies only to molecule collections under substructure search.
        return this.getCollectionType().isMolecule()
               && searchOptions.getSearchType() == SearchConstants.SUBSTRUCTURE;
    }

    protected boolean isAtomstatUsedForMarkushScreening(JChemSearchOptions searchOptions) {
        return searchOptions.getMarkushScreeningType(MarkushScreeningType.ATOMSTAT);
    }

    protected boolean isFingerprintUsedForMarkushScreening(JChemSearchOptions searchOptions) {
        // Fingerprints are used only when both broad and narrow homology translation are NONE and
        // fingerprint screening is enabled in the options.
        boolean useFingerprints = (searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE
                && searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE);
        useFingerprints &= searchOptions.getMarkushScreeningType(MarkushScreeningType.FINGERPRINT);
        return useFingerprints;
    }

    @Override
    public void stop() {
        // nothing to stop
    }

    public static boolean isEffective(Molecule queryMol) {
        // True when getFragCount(1) reports at most one fragment; for example, a query with two
        // fragments gives false.
        return queryMol.getFragCount(1) <= 1;
    }
}
