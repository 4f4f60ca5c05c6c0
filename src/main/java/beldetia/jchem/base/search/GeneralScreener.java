/*
 * Screens candidate structures before full matching. Each target index entry is checked by a
 * screen comparator; for non-reaction collections, when a screen handler is usable, entries are
 * also checked by comparing byte screen descriptors. Contexts that pass are put on a
 * ScreenedQueueHandler, and the handler's screened count is returned. Markush collections are
 * rejected with an exception. getIntersectionScreenedContexts applies only the comparator, and
 * only for molecule or any-type collections under substructure, full or full-fragment search.
 * After a structure run, both the context iterator and the queue handler are closed; after a
 * reaction run, only the iterator is closed.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.search.comparator.ScreenComparator;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.search.context.SearchContext;
import beldetia.jchem.base.search.util.LoggingUtil;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.ScreenHandlerCreator;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeneralScreener extends ScreenerBase<GeneralScreener.StructureWithFlags> {
	
	private static final Logger logger = Logger.getLogger(GeneralScreener.class.getName());

    /**
     * Type argument passed to ScreenerBase.
     */
    public interface StructureWithFlags {

        String getStructures();

        StructureFlagSet getFlagSet();
    }
	/**
	 * Stored and returned through its setter and getter; no screening code in this class reads it.
	 */
	private int cfpColumnCount;

	public GeneralScreener(StructureCollectionType collectionType, String collectionName, int initialCapacity) {
		super(collectionType, collectionName, initialCapacity);
	}

	private ScreenHandlerBytes createScreenHandlerBytes() {
		return ScreenHandlerCreator.constructScreenHandler().getBytesHandler();
	}

	@Override
	public List<SearchContext> getIntersectionScreenedContexts(
			JChemSearchOptions searchOptions,
			List<SearchContext> candidates,
			ScreenComparator<? super FullScreenDataDescriptor> comparator
	) throws PersistenceException {
		int searchType = searchOptions.getSearchType();
		// Filtering only happens when both the collection kind and the search type are listed
		// here.
		boolean isAllowed = (getCollectionType().isMolecule() || getCollectionType().isAny()) &&
				(searchType == SearchConstants.SUBSTRUCTURE ||
						searchType == SearchConstants.FULL ||
						searchType == SearchConstants.FULL_FRAGMENT);

		if (!isAllowed)
			return candidates;

		List<SearchContext> screened = new ArrayList<>();
		int size = candidates.size();
		for (int i = 0; i < size; i++) {
			SearchContext targetContext = candidates.get(i);
			// Only the comparator is applied here; no descriptor comparison takes place.
			boolean match = comparator.check(targetContext.getTargetIndexEntry());
			if (match)
				// First screen (CFP)
				screened.add(targetContext);
		}
		return screened;
	}

	private boolean getHandlerMatch(ScreenHandlerBytes shb, byte[] queryDescr,
									ScreenOptions screenOptions, byte[] targetDescr) {
		// A target without a stored descriptor counts as a match, so it is never rejected at this
		// stage.
		return targetDescr == null || shb.accept(queryDescr, targetDescr, screenOptions);
	}

	@Override
	protected final void putScreenedToQueue0(
			Molecule query,
			JChemSearchOptions searchOptions,
			ScreenedQueueHandler sqh,
			CloseableExIterator<SearchContext, PersistenceException> contexts,
			ScreenComparator<? super FullScreenDataDescriptor> comparator
	) throws DatabaseSearchException, PersistenceException, InterruptedException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Start screening structures");
		}

		// This check runs before any entry is read.
		if (getCollectionType().isMarkush()) {
			throw new DatabaseSearchException("Unable to handle markush tables with this cache implementation!");
		}
		int count;
		if (getCollectionType().isReaction()) {
			count = putScreenedReactionToQueue(sqh, contexts, comparator);
		} else {// structure
			count = putScreenedToQueueStructure(query, searchOptions, sqh, contexts, comparator);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(count + " structures passed the screening process");
			logger.finer("Finished screening structures");
		}
	}

	private final int putScreenedToQueueStructure(
			Molecule query,
			JChemSearchOptions searchOptions,
			ScreenedQueueHandler queueHandler,
			CloseableExIterator<SearchContext, PersistenceException> contexts,
			ScreenComparator<? super FullScreenDataDescriptor> comparator
	) throws PersistenceException, InterruptedException {
		boolean useHandler = isScreenHandlerUseable(searchOptions);
		ScreenHandlerBytes shb = useHandler ? createScreenHandlerBytes() : null;
		ScreenOptions screenOptions = null;
		byte[] queryDescr = null;

		if (useHandler) {
			try {
				screenOptions = new DefaultScreenOptions(searchOptions);
                // The query descriptor is generated from the general representation that
                // PolymerMatcher returns for the query.
                Molecule generalRepresentation = PolymerMatcher.getGeneralRepresentation(query);
                queryDescr = shb.generateQueryDescriptor(generalRepresentation, screenOptions);
				useHandler = true;
			} catch (Exception e) {
				// Ignore Exception and use only CFP screening
				useHandler = false;
				if (logger.isLoggable(Level.FINER)) {
					String screenName = shb != null ? shb.getClass().getCanonicalName() : "null";
					logger.log(Level.FINER, "Descriptor generation failed for query structure (screen method: " + screenName + ")");
				}
			}
		}

		try {
			int i = 0;
			// Reading stops as soon as the queue handler reports inactive or the iterator is
			// exhausted.
			while (queueHandler.isActive() && contexts.hasNext()) {
				SearchContext ctx = contexts.next();
				MolIndexEntry tSdm = ctx.getTargetIndexEntry();
				if (logger.isLoggable(Level.FINEST)) {
					String fp = tSdm.getFingerprint().toString();
					logger.finest(String.format("[%d]: fp=%s", i, fp));
				}
				boolean match;
				// The descriptor comparison runs only for entries that have already passed the
				// comparator.
				match = comparator.check(tSdm);
				if (match && useHandler) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest(String.format("[%d]: qeryDescr=%s, screenOptions=%s, tSdm.screenDescriptor=%s", i, LoggingUtil.bytesToHex(queryDescr), screenOptions.toString(), LoggingUtil.bytesToHex(tSdm.getScreenDescriptor())));
					}
					match = getHandlerMatch(shb, queryDescr, screenOptions, tSdm.getScreenDescriptor());
				}
				if (match) {
					queueHandler.put(ctx);
				}
				i++;
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("Processed %d target index entries", i));
			}
			// The returned count comes from the queue handler, not from the loop counter i.
			return queueHandler.getScreenedCount();
		} finally {
			// The iterator is closed before the queue handler, whether the loop ends normally or
			// by an exception.
			contexts.close();
			queueHandler.close();
		}
	}

	private final int putScreenedReactionToQueue(
			ScreenedQueueHandler queueHandler,
			CloseableExIterator<SearchContext, PersistenceException> contexts,
			ScreenComparator<? super FullScreenDataDescriptor> comparator
	) throws InterruptedException, PersistenceException {
		try {
			while (queueHandler.isActive() && contexts.hasNext()) {
				SearchContext ctx = contexts.next();
				MolIndexEntry tSdm = ctx.getTargetIndexEntry();
				// Reaction entries are screened only by the comparator.
				if (comparator.check(tSdm)) {
					queueHandler.put(ctx);
				}
			}
			return queueHandler.getScreenedCount();
		} finally {
			contexts.close();
		}
	}

	public void setCfpColumnCount(int cfpColumnCount)
	{
		this.cfpColumnCount = cfpColumnCount;
	}

	public int getCfpColumnCount()
	{
		return cfpColumnCount;
	}
}
